package com.garsazo.apps;

/**
 * Hands download progress for one URI to its FileDownloader. Setting cancelled stops the download.
 */
public class ProgressReporter {
	
	private final FileDownloader downloader;
	private final String fromUri;
	/**
	 * The field is volatile because it is set from another thread while the download loop reads it
	 * once per buffer.
	 */
	volatile boolean cancelled;
	
	public ProgressReporter(FileDownloader downloader, String fromUri) {
		this.downloader = downloader;
		this.fromUri = fromUri;
	}

	/**
	 * Reports the bytes written so far and the total (0 or less when unknown).
	 */
	public void report(long progressBytes, long totalBytes) {
		// Progress is always reported under the URI given at construction.
		downloader.broadcastProgress(fromUri, progressBytes, totalBytes);
	}
}
