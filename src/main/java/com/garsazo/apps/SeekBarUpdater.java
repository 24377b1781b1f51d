package com.garsazo.apps;

/**
 * Refreshes the episode's seek bar; updateSeekBar posts it again every second while playing.
 */
public class SeekBarUpdater implements Runnable {
	final Podcast13876_Episode episode;

	public SeekBarUpdater(Podcast13876_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		// All the work and the re-posting happen in updateSeekBar.
		episode.updateSeekBar();
	}
}
