package com.zalrelix.commonutil.lang.date;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DateFormatUtil
{
	private DateFormatUtil() {}

	/**### RFC1123 Date Format ###
	 * 
	 * Sun, 06 Nov 1994 08:49:37 GMT  ; RFC 822, updated by RFC 1123
	 */
	public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss z";
	
	/**### RFC1036 Date Format ###
	 * 
	 * Sunday, 06-Nov-94 08:49:37 GMT ; RFC 850, obsoleted by RFC 1036
	 */
	public static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss z";
	
	/**### day.month.year hours:minutes:seconds:milliseconds time-zone pattern ###
	 * 
	 * <b>notes:</b> milliseconds must be "SSS" (three-digits) to be formatted correctly
	 */
	public static final String PATTERN_DMYHMSS_TZ = "dd.MM.yyyy HH:mm:ss:SSS z";
	
	/**### day.month.year pattern ###
	 */
	public static final String PATTERN_DMY = "dd.MM.yyyy";
	
	/**### pattern for generation of (time-)based identifiers and other metadata... ###
	 */
	public static final String PATTERN_YMDHMSS = "yyyyMMdd_HHmmssSSS";
	
	/**
	 * Formats a date (time) using a given pattern.<br />
	 * Uses the GMT (+00:00) time-zone.
	 * 
	 * @param millis long the {@link Date#getTime()} - data that should be formatted
	 * @param pattern String the pattern against which <code>millis</code> is to be converted
	 * @return String the string that results for this <code>millis</code> value and <code>pattern</code>.
	 * @throws IllegalArgumentException if pattern has illegal characters
	 */
	public static final String formatDate (final long millis, final String pattern) {
		// The value is milliseconds since the epoch. With PATTERN_RFC1123, 0 gives "Thu, 01 Jan
		// 1970 00:00:00 GMT".
		return formatDate(new Date(millis), pattern);
	}
	
	/**
	 * Formats a date (time) using a given pattern.<br />
	 * Uses the GMT (+00:00) time-zone.
	 * 
	 * @param date Date the date that should be formatted
	 * @param pattern String the pattern against which <code>date</code> is to be converted
	 * @return String the string that results for this <code>date</code> object and <code>pattern</code>.
	 * @throws NullPointerException if <code>date</code> or <code>pattern == null</code>
	 * @throws IllegalArgumentException if <code>pattern</code> has illegal characters
	 */
	public static final String formatDate (final Date date, final String pattern) throws NullPointerException, IllegalArgumentException {
		if (null == date)
			throw new NullPointerException("date");
		if (null == pattern)
			throw new NullPointerException("pattern");
		
		// An illegal pattern throws IllegalArgumentException from the SimpleDateFormat
		// constructor, before anything is put into the cache. The shared formatter is used under
		// the cache lock.
		synchronized (DateFormatUtil.formatCache) {
			return DateFormatUtil.getFormat(pattern).format(date);
		}
	}
	
	/**
	 * Formats a {@link Date} generating a format that may be put into HTTP - header.
	 * Uses GMT (+00:00) time-zone.
	 * 
	 * @param week Date
	 * @return String formatted as a HTTP-date (RFC2616)
	 */
	public static String formatDateHttp(final java.util.Date week)
	  { return formatDate(week, PATTERN_RFC1123/* EEE, dd MMM yyyy HH:mm:ss z */); }
	
	/**### additional data and methods ###
	 */
	private static final Map<String, SoftReference<SimpleDateFormat>> formatCache = new HashMap<String, SoftReference<SimpleDateFormat>>(4);
	
	/**
	 * One formatter is cached per pattern string. Soft references let the garbage collector drop
	 * it under memory pressure; it is rebuilt on the next call. Locale.US keeps day and month
	 * names in English, as HTTP dates need, and every formatter uses GMT regardless of the JVM's
	 * zone.
	 */
	private static final SimpleDateFormat getFormat(String pattern) {
		SimpleDateFormat sdf = null;
		synchronized (DateFormatUtil.formatCache) {
			// A cleared reference gives null, which is handled the same as a missing entry.
			SoftReference<SimpleDateFormat> ref = DateFormatUtil.formatCache.get(pattern);
			if (null != ref)
				 sdf = ref.get();
			if (null == sdf) {
				//put new SimpleDateFormat into cache
				sdf = new SimpleDateFormat(pattern, Locale.US);
				//set to UTC (agnostic) standard time
        		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));//GMT == UTC
				//and add it to the cache
				ref = new SoftReference<SimpleDateFormat>(sdf);
				DateFormatUtil.formatCache.put(pattern, ref);
			}
		}
		return sdf;
	}
	
}
