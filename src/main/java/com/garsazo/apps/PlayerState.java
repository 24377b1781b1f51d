package com.garsazo.apps;

/**
 * States of the audio service's player. The name travels as the STATE extra.
 */
public enum PlayerState {
	/**
	 * Receivers parse the STATE extra with valueOf, so renaming a constant makes that parse throw.
	 */
	Playing, Paused, Stopped, Preparing
}
