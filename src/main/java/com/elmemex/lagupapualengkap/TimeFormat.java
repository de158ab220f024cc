/*
 * Turns a millisecond count into minutes and seconds; minutes never roll over into hours, so
 * 3725000 gives "62:05".
 */
package com.elmemex.lagupapualengkap;

/**
 * Formats a play time.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/** Milliseconds as "m:ss", for example 75000 as "1:15". */
	public static String format(int milliseconds) {
		int seconds = milliseconds / 1000;
		int minutes = seconds / 60;
		seconds %= 60;
		return minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
