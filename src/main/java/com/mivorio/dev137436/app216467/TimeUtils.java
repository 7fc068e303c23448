package com.mivorio.dev137436.app216467;

import java.util.Locale;

public final class TimeUtils {
	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on. Example: 83000 gives "1:23".
	 */
	public static String formatTime(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
