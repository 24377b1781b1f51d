/*
 * An IntentService that downloads one URL per queued intent into a file or folder and reports each
 * stage as a broadcast intent: DOWNLOADING, PROGRESS, ERROR, CANCELLED and DOWNLOADED.
 * onStartCommand runs on the main thread and acts on CANCEL requests at once. onHandleIntent runs
 * the queued jobs one at a time on the worker thread. The volatile fields cancelled and sourceUri,
 * and the reporter, carry state between those threads.
 */
package com.garsazo.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * Written on the main thread by a cancel or onDestroy and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the job now running, matched against the FROM_URI extra of cancel requests.
	 */
	private volatile String sourceUri;
	ProgressReporter reporter;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file after a download, or the existing file when overwrite is false.
	 * Returns null for null arguments, or after an IOException once the error is broadcast. Throws
	 * IllegalArgumentException when a folder is given and no file name can be guessed.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;
		File file = new File(toPath);
		if (file.isDirectory()) {
			// Name the file after the source URL when only a folder is given
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		if (!overwrite && file.exists()) {
			return file;
		}
		// Holds Wi-Fi on for the download; with reference counting off, one release frees the lock
		// however often it was acquired.
		WifiManager.WifiLock lock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
		try {
			if (lock != null) {
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (java.lang.UnsupportedOperationException e) {
					// A lock that cannot be acquired is only logged, and the download goes on
					// without it.
					e.printStackTrace();
				}
			}
			String toFilename = file.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("com.garsazo.apps.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.garsazo.apps.extra.TO_PATH", toFilename);
			sendBroadcast(broadcast);
			
			// Kept in a field so onStartCommand and onDestroy can flag the running download.
			reporter = new ProgressReporter(this, fromUri);
			// A cancel that came before this reporter existed still stops the download
			reporter.cancelled = cancelled;
			ProgressReporter currentReporter = reporter;
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection con = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (con != null) {
				// The FileNotFoundException is an IOException, so the catch below broadcasts it as
				// an ERROR and returns null.
				if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(con, unacceptableMimeTypes)) {
					con.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpHelper.download(con, file, currentReporter);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		}
		finally {
			// Runs on every exit path, including the thrown IllegalArgumentException, so the lock
			// is not left held.
			if (lock != null && lock.isHeld())
				lock.release();
		}
		return file;
	}
	
	private void broadcastCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garsazo.apps.FileDownloader.broadcast.CANCELLED");
		broadcast.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
	
	private void broadcastError(String fromUri, String message) {
		// Broadcast error
		Intent broadcast = new Intent();
		broadcast.setAction("com.garsazo.apps.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.garsazo.apps.extra.ERROR_MESSAGE", message);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Package-visible and final, for other code in this package to report byte counts for a URI.
	 */
	final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		// Broadcast progress
		Intent broadcast = new Intent();
		broadcast.setAction("com.garsazo.apps.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.garsazo.apps.extra.PROGRESS_BYTES", progressBytes);
		broadcast.putExtra("com.garsazo.apps.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and any running reporter so a download in progress stops when the
		// service is torn down.
		cancelled = true;
		if (reporter != null)
			reporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand and is no download job
		if ("com.garsazo.apps.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		sourceUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
		String destFilePath = intent.getStringExtra("com.garsazo.apps.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.garsazo.apps.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garsazo.apps.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.garsazo.apps.extra.OVERWRITE", true);
		
		if (sourceUri == null || destFilePath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}
		
		File file = downloadFile(sourceUri, destFilePath, acceptHeader, unacceptableMimeTypes, overwrite);
		
		// Cancellation is checked before the result, so a cancelled job never sends DOWNLOADED
		// even if a file came back.
		if (cancelled) {
			broadcastCancelled(sourceUri);
			return;
		}
		// A null file means an ERROR was already broadcast, or the arguments were null.
		if (file != null) {
			boolean autoplay = intent.getBooleanExtra("com.garsazo.apps.extra.AUTOPLAY", false);
			String toFilename = file.getAbsolutePath();
			
			// Broadcast complete event
			Intent broadcast = new Intent();
			broadcast.setAction("com.garsazo.apps.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.garsazo.apps.extra.FROM_URI", sourceUri);
			broadcast.putExtra("com.garsazo.apps.extra.TO_PATH", toFilename);
			broadcast.putExtra("com.garsazo.apps.extra.AUTOPLAY", autoplay);
			sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.garsazo.apps.FileDownloader.action.CANCEL")) {
				String filename = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
				// The && binds first. A null URI cancels whatever is running, a non-empty URI
				// cancels only a matching job, and an empty string cancels nothing.
				if (filename == null || filename.length() > 0 && filename.equals(sourceUri)) {
					cancelled = true;
					if (reporter != null)
						reporter.cancelled = true;
					broadcastCancelled(sourceUri);
					stopSelf();
				}
			}
		}
		// The superclass queues every intent, cancels included, which is why onHandleIntent skips
		// the CANCEL action.
		return super.onStartCommand(intent, flags, startId);
	}
}
