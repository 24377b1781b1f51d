package com.garsazo.apps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses a feed's date: RFC 822 with or without the weekday, or ISO 8601. */
public final class DateParser {
	private static final String[] PATTERNS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd"
	};

	private DateParser() {
	}

	/** Returns the date, or null when no pattern parses it. */
	public static Date parse(String date) {
		// Patterns are tried in order, and the first that parses wins. SimpleDateFormat is not
		// thread-safe, so each attempt makes its own.
		for (String pattern : PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(date);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}
}
