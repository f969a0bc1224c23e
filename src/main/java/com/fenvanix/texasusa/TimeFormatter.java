/*
 * Turns milliseconds into a clock-style string, using Locale.US so the digits stay ASCII.
 */
package com.fenvanix.texasusa;

import java.util.Locale;

/** Formats a playback position. */
public class TimeFormatter {
	/** "m:ss", or "h:mm:ss" from one hour on. */
	public static String format(int millis) {
		// Negative input counts as 0, and fractions of a second are dropped. For example, 3725000
		// ms gives 3725 s, formatted "1:02:05", while 65000 ms gives "1:05".
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
