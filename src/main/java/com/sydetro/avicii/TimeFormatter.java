/*
 * Formats a millisecond count as minutes and seconds of text.
 */
package com.sydetro.avicii;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * ms as minutes and seconds, "m:ss": 0 gives "0:00", 75000 gives "1:15".
	 */
	static String format(final int ms) {
		// Truncates, so 3500 gives 3 seconds; minutes never roll into hours, so 3600000 gives
		// "60:00". Locale.US keeps the digits ASCII.
		final int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
