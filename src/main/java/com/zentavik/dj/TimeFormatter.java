package com.zentavik.dj;

import java.util.Locale;

final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * "m:ss" (minutes are not wrapped into hours); negative seconds give "0:00".
	 */
	static String format(int seconds)
	{
		int secs = Math.max(seconds, 0);
		return (String.format(Locale.US, "%d:%02d", secs / 60, secs % 60));
	}
}
