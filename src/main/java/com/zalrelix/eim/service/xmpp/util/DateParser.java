/*
 * Turns a timestamp string into a Date. A string without a dash is read as compact year, month and
 * day, then T, then a colon-separated time; any other string is split on dashes and the T. Both
 * paths set a local calendar with a zero-based month and add the default zone's offset before
 * building the Date.
 */
package com.zalrelix.eim.service.xmpp.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateParser {
	public static Date parse(String date) {
		String[] parts = date.split("-");
		if (parts.length == 1) {
			//the format of the date is 20070908T14:15:32
			return parseColonDateTime(date);
		} else {
			//dash separated date, the time follows the T
			return parseDashDateTime(date);
		}
	}

	private static Date parseDashDateTime(String date) {
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int min = 0;
		int sec = 0;
		String[] parts = date.split("-|T");
		if (parts[0] != null) {
			year = Integer.parseInt(parts[0]);
		}
		if (parts[1] != null) {
			// Calendar months are zero-based, so "09" becomes 8.
			month = Integer.parseInt(parts[1]) - 1;
		}
		if (parts[2] != null) {
			// The T ends the day. For example, "2007-09-08T14:15:32Z" gives day "08" and time
			// "14:15:32Z".
			day = Integer.parseInt(parts[2]);
		}
		if (parts[3] != null) {
			String[] times = parts[3].split(":");
			if (times[0] != null) {
				hour = Integer.parseInt(times[0]);
			}
			if (times[1] != null) {
				min = Integer.parseInt(times[1]);
			}
			if (times[2] != null) {
				// two digits; a fraction or the zone may follow
				sec = Integer.parseInt(times[2].substring(0, 2));
			}
		}
		Calendar cal = new GregorianCalendar();
		cal.set(year, month, day, hour, min, sec);
		// Adding the default zone's offset at that instant makes the Date's UTC reading match the
		// parsed fields: in a +2 hour zone, 14:15 local is 12:15 UTC, and adding 7,200,000 ms
		// gives 14:15 UTC.
		int timeZoneInMs = cal.getTimeZone().getOffset(cal.getTimeInMillis());
		long time = cal.getTimeInMillis() + (long) timeZoneInMs;
		return new Date(time);
	}

	private static Date parseColonDateTime(String date) {
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int min = 0;
		int sec = 0;
		String[] parts = date.split(":");
		if (parts[0] != null) {
			// The first part is decoded only when it is exactly 11 characters long, as in
			// 20070928T15; otherwise year, month, day and hour stay zero.
			if (parts[0].length() == "20070928T15".length()) {
				//the format of the date is 20070908T14
				year = Integer.parseInt(parts[0].substring(0, 4));
				month = Integer.parseInt(parts[0].substring(4, 6)) - 1;
				day = Integer.parseInt(parts[0].substring(6, 8));
				// The T sits at index 8, so characters 9 and 10 hold the hour.
				hour = Integer.parseInt(parts[0].substring(9, 11));
			}
			if (parts[1] != null) {
				min = Integer.parseInt(parts[1]);
			}
			if (parts[2] != null) {
				sec = Integer.parseInt(parts[2]);
			}
		}
		Calendar cal = new GregorianCalendar();
		cal.set(year, month, day, hour, min, sec);
		int timeZoneInMs = cal.getTimeZone().getOffset(cal.getTimeInMillis());
		long time = cal.getTimeInMillis() + (long) timeZoneInMs;
		return new Date(time);
	}
}
