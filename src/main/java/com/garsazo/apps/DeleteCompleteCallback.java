/*
 * Called from FileDeleteTask's onPostExecute. Success marks the entry not cached and READY and
 * broadcasts the deletion; failure only broadcasts an error, leaving the entry as it was.
 */
package com.garsazo.apps;

/** Finishes a cache entry once FileDeleteTask has tried to remove its file. */
public class DeleteCompleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String toPath;

	public DeleteCompleteCallback(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	public void onDeleteComplete(boolean deleted) {
		if (deleted) {
			service.setCached(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, toPath);
		} else {
			service.broadcastErrorFile(fromUri);
		}
	}
}
