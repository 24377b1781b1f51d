package com.garsazo.apps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioService to the episode screen and brings the screen up to date for the
 * track it shows.
 */
public class AudioServiceConnection implements ServiceConnection {
	final Podcast13876_Episode episode;

	public AudioServiceConnection(Podcast13876_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder around an AudioService, or the casts throw
		// ClassCastException.
		episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
		episode.audioConnected = true;
		// Sets the seek bar and the play/pause buttons.
		episode.updateSeekBar();
		showTrack(episode);
		episode.updateDownloadMenu();
		episode.updateGotoCurrentTrackItem();
	}

	/**
	 * The player state is shown only when the service has the track on screen. Otherwise the status
	 * and resume position come from the cache. Both connections call this, in whichever order they
	 * arrive.
	 */
	static void showTrack(Podcast13876_Episode episode) {
		// There is nothing to show without a playlist or with an index outside it.
		if (episode.playlist == null || !episode.playlist.isValidIndex(episode.currentTrackIndex)) return;
		final AudioService service = episode.audioService;
		// The service counts only if it is bound, holds the same playlist and sits at the same
		// index. A service busy with another track leads to the cache branch.
		if (service != null && episode.playlist.isSamePlaylist(service.getPlaylist()) && service.getTrackIndex() == episode.currentTrackIndex) {
			Podcast13876_Episode.applyPlayerState(episode, service.getState());
		} else {
			final String uri = episode.getCurrentUri();
			episode.refreshStatus(uri);
			episode.refreshPosition(uri);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.audioService = null;
		episode.audioConnected = false;
	}
}
