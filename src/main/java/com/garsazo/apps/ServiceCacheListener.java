package com.garsazo.apps;

/** Broadcasts the status changes of the service's own map. */
public class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		// Every status change of the service's own map becomes a broadcast.
		service.broadcastStatusChange(uri, status);
	}
}
