package com.garsazo.apps;

/** Told when the status of a URI in a cache changes. */
public interface CacheListener {
	/**
	 * AudioCacheMap calls this only when the new status differs from the stored one.
	 */
	void onStatusChanged(String uri, CacheStatus status);
}
