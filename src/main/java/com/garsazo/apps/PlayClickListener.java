package com.garsazo.apps;

import android.view.View;

/**
 * Plays the episode on screen in the episode's playback mode.
 */
public class PlayClickListener implements View.OnClickListener {
	final Podcast13876_Episode episode;

	public PlayClickListener(Podcast13876_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		// playbackMode is read at click time, so a change takes effect on the next click.
		Podcast13876_Episode.play(episode, episode.playbackMode);
	}
}
