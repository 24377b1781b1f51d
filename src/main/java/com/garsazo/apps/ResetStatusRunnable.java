package com.garsazo.apps;

/** Puts the status line back to the current episode's cache status. */
public class ResetStatusRunnable implements Runnable {
	private final EpisodeAudioCacheServiceReceiver receiver;

	public ResetStatusRunnable(EpisodeAudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		// The URI is read when the runnable runs, so a track change after posting resets the
		// status of the new track.
		receiver.episode.refreshStatus(receiver.episode.getCurrentUri());
	}
}
