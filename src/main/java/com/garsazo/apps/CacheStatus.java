package com.garsazo.apps;

import android.content.Context;

/** State of one cache entry; the label is what the episode screen's status line shows. */
public enum CacheStatus {
	NONE(R.string.status_none),
	READY(R.string.status_ready),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	PLAYING(R.string.status_playing),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped),
	STREAMING(R.string.status_streaming),
	CANCELLED(R.string.status_cancelled),
	/**
	 * Constant names are saved by AudioCacheMap.writeTo and read back with valueOf, so renaming
	 * one makes files saved before the rename fail to load.
	 */
	ERROR(R.string.status_error);

	private final int labelId;

	CacheStatus(int labelId) {
		this.labelId = labelId;
	}

	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
