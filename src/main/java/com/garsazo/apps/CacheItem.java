package com.garsazo.apps;

/** One cache entry; AudioCacheMap changes its fields in place. */
public class CacheItem {
	/**
	 * Starts as "" rather than null, because writeTo stores it with writeUTF, which rejects null.
	 */
	String path = "";
	boolean cached;
	CacheStatus status = CacheStatus.NONE;
	int position;

	/** A new entry as given for a URI the map does not hold: "", false, NONE, 0. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public String getPath() {
		return path;
	}

	public boolean isCached() {
		return cached;
	}

	public CacheStatus getStatus() {
		return status;
	}

	public int getPosition() {
		return position;
	}
}
