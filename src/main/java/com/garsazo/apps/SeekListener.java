package com.garsazo.apps;

import android.widget.SeekBar;

/**
 * Shows the time while the seek bar is dragged; on release seeks the service when it has this
 * track and stores the position in the cache.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
	final Podcast13876_Episode episode;

	public SeekListener(Podcast13876_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic progress changes are skipped, because the position broadcast sets the time
		// text itself.
		if (fromUser) episode.setCurrentTime(TimeFormat.formatMillis(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		final int progress = seekBar.getProgress();
		final AudioService service = episode.audioService;
		// The service is sought only when it holds the same playlist and this track. Otherwise the
		// seek would move another track.
		if (service != null && episode.playlist != null && episode.playlist.isSamePlaylist(service.getPlaylist()) && service.getTrackIndex() == episode.currentTrackIndex) {
			service.seekTo(progress);
		}
		// The dragged position is stored for this episode even when the service is not sought.
		if (episode.audioCacheService != null) {
			episode.audioCacheService.setPosition(episode.getCurrentUri(), progress);
		}
	}
}
