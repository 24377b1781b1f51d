package com.garsazo.apps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioCacheService to the episode screen, loads the podcast's cache file and
 * refreshes the status, resume position, download menu and seek bar.
 */
public class AudioCacheServiceConnection implements ServiceConnection {
	final Podcast13876_Episode episode;

	public AudioCacheServiceConnection(Podcast13876_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder around an AudioCacheService, or the casts throw
		// ClassCastException.
		episode.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		episode.cacheConnected = true;
		episode.cacheReady = true;
		// The screen saves this file in onStop, so it is the one to load.
		episode.audioCacheService.queueFile("Podcast13876_cache.dat");
		// showTrack checks for the audio service itself, so this works before or after that
		// connection arrives.
		AudioServiceConnection.showTrack(episode);
		episode.updateDownloadMenu();
		episode.updateSeekBar();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.audioCacheService = null;
		episode.cacheConnected = false;
		episode.cacheReady = false;
	}
}
