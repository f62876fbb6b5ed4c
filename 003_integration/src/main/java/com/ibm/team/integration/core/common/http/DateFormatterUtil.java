package com.ibm.team.integration.core.common.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting for messages and logs.
 */
public final class DateFormatterUtil {

	private DateFormatterUtil() {
	}

	/**
	 * @return the date in ISO 8601 form in UTC, such as 2024-05-01T12:30:00.000Z
	 */
	public static String formatTimeISO8601(Date date) {
		// SimpleDateFormat is not thread-safe, so each call has its own.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
