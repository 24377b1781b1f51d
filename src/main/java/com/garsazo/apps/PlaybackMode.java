package com.garsazo.apps;

/**
 * How a remote episode that is not cached is played: streamed, or downloaded first.
 */
public enum PlaybackMode {
	/**
	 * The names are stored in the playback_mode preference and parsed back with valueOf. Renaming
	 * a constant makes stored values throw.
	 */
	STREAM, DOWNLOAD
}
