package com.garsazo.apps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats play times and download sizes for the episode screen. */
public final class TimeFormat {

	private TimeFormat() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatMillis(int ms) {
		// Milliseconds are truncated to whole seconds. For example, 1999 ms gives "0:01".
		return formatSeconds(ms / 1000);
	}

	/** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatSeconds(int s) {
		int hours = s / 3600;
		// For example, 3725 s gives 1 hour, 2 minutes and 5 seconds, so "1:02:05".
		int minutes = (s / 60) % 60;
		int seconds = s % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		// Minutes are not padded. For example, 65 s gives "1:05".
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/** Puts the sizes of bytes and total into format (two %s). */
	public static String formatByteProgress(Context context, long bytes, long total, String format) {
		// format must take exactly two %s, for the part and for the total.
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
	}

	/** Puts the size of bytes into format (one %s). */
	public static String formatByteCount(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** Bytes as the int units of a progress bar (KiB), the same scale for progress and total. */
	public static int toProgressUnits(long bytes) {
		// The remainder is dropped. For example, 204800 bytes gives 200 and 1023 bytes gives 0.
		return (int) (bytes / 1024);
	}
}
