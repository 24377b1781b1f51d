package com.garsazo.apps;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HttpURLConnection helpers for FileDownloader.
 */
public final class HttpHelper {
	
	private static final int BUFFER_SIZE = 8192;
	private static final long REPORT_INTERVAL_MS = 100;

	/**
	 * Opens a connection that follows redirects. acceptHeader and userAgent are set when not null.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
		if (acceptHeader != null)
			con.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			con.setRequestProperty("User-Agent", userAgent);
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		con.setInstanceFollowRedirects(true);
		return con;
	}

	/**
	 * Returns true when the response's content type, without its parameters, is one of types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection con, Collection types) {
		String contentType = con.getContentType();
		if (contentType == null)
			return false;
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0)
			contentType = contentType.substring(0, semicolon);
		return types.contains(contentType.trim().toLowerCase(Locale.US));
	}

	/**
	 * Streams the response body into file, reporting progress as it goes. When the reporter is
	 * cancelled the partial file is deleted and the method returns normally. An HTTP error (before
	 * the file is opened) or a broken stream (partial file deleted) throws an IOException.
	 */
	public static void download(HttpURLConnection con, File file, ProgressReporter reporter) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		boolean opened = false, complete = false;
		try {
			int code = con.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + con.getResponseMessage());
			long total = con.getContentLength();
			in = con.getInputStream();
			out = new FileOutputStream(file);
			opened = true;
			byte[] buffer = new byte[BUFFER_SIZE];
			long progress = 0;
			// The first buffer is always reported
			long lastReport = SystemClock.elapsedRealtime() - REPORT_INTERVAL_MS;
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (reporter.cancelled)
					return;
				out.write(buffer, 0, count);
				progress += count;
				long now = SystemClock.elapsedRealtime();
				if (now - lastReport >= REPORT_INTERVAL_MS) {
					lastReport = now;
					reporter.report(progress, total);
				}
			}
			out.close();
			out = null;
			complete = !reporter.cancelled;
			if (complete)
				reporter.report(progress, total);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// the body is already read or abandoned
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the partial file is deleted below
				}
			}
			con.disconnect();
			if (opened && !complete)
				file.delete();
		}
	}
}
