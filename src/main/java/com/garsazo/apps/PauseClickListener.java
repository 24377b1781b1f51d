package com.garsazo.apps;

import android.view.View;

/**
 * Pauses the episode on screen.
 */
public class PauseClickListener implements View.OnClickListener {
	final Podcast13876_Episode episode;

	/**
	 * The byte argument is unused; the screen's constructor calls pass it.
	 */
	public PauseClickListener(Podcast13876_Episode episode, byte unused) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.pausePlayback();
	}
}
