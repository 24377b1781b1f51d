/*
 * Click handler that sends any click on the view it is attached to to the episode screen's
 * pausePlayback.
 */
package com.garsazo.apps;

import android.view.View;

/**
 * Pauses the episode on screen.
 */
public class PauseClickListener implements View.OnClickListener {
	final Podcast13876_Episode episode;

	public PauseClickListener(Podcast13876_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.pausePlayback();
	}
}
