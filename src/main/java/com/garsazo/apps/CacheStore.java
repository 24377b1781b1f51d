/*
 * Per-URI cache entries behind string keys, with helpers that turn a URI into a file name and
 * path. AudioCacheMap implements it.
 */
package com.garsazo.apps;

/** Per-URI cache entries: file path, cached flag, status and playback position. */
public interface CacheStore {
	void setCached(String fromUri, boolean cached);
	void setStatus(String fromUri, CacheStatus status);
	void setPath(String fromUri, String path);
	void setPosition(String fromUri, int position);
	boolean contains(String fromUri);
	boolean isCached(String fromUri);
	String getPath(String fromUri);
	String createPath(String fromUri);
	String getFileName(String fromUri);
	int getPosition(String fromUri);
	CacheStatus getStatus(String fromUri);
	/**
	 * AudioCacheMap stores the position first, then sets the status through setStatus.
	 */
	void setItemStatus(String fromUri, int position, CacheStatus status);
	CacheItem getItem(String fromUri);
	String getCacheDirPath();
	void setListener(CacheListener cacheListener);
}
