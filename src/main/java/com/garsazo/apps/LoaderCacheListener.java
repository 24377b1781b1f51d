package com.garsazo.apps;

/** Broadcasts the status changes of a map the loader swapped into the service. */
public class LoaderCacheListener implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		// Status changes of a loaded map go out through the same service broadcast as the
		// service's own map.
		receiver.service.broadcastStatusChange(uri, status);
	}
}
