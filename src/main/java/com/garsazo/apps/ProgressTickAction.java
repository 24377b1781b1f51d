/*
 * Each run flips the current-time label between visible and invisible, so when it is run
 * repeatedly the label blinks.
 */
package com.garsazo.apps;

import android.view.View;

/** Blinks the episode's current time while paused. */
public class ProgressTickAction implements Runnable {
	private final Podcast13876_Episode episode;

	public ProgressTickAction(Podcast13876_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		// Does nothing until the screen has its label.
		if (episode.currentTimeText != null)
			episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}
}
