package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.WeakHashMap;

/**
 * Global date operations class.
 * 
 */
public final class EIMManagerDate {
	
	/**
	 * This default pattern is used by formatDate(Date) and formatDate(). It includes milliseconds
	 * and the zone offset.
	 */
	private static final String DATE_PATTERN="dd.MM.yyyy HH:mm:ss:S Z";
	
	/** Date format dd.MM.yyyy */
	public static final String FORMAT_DAY_MONTH_YEAR="dd.MM.yyyy";
	
	private static final EIMManagerDate INSTANCE=new EIMManagerDate();
	
	/**
	 * Entries are keyed by pattern string. The weak map may drop an entry once its key is no
	 * longer referenced, and getCachedFormat then builds a new formatter.
	 */
	private final WeakHashMap formatCache=new WeakHashMap();

	private EIMManagerDate() {
	}
	
	/**
	 * Get global date manager.
	 * @return date manager
	 */
	public static final EIMManagerDate getInstance() {
		return INSTANCE;
	}
	
	/*
	 * creates simple date to cache, and reuse it when need
	 */
	private SimpleDateFormat getCachedFormat(String pattern) {
		SimpleDateFormat fmt;
		// Lookup and insert happen under one lock, so concurrent first calls for a pattern store
		// only one formatter.
		synchronized(formatCache) {
			fmt=(SimpleDateFormat)formatCache.get(pattern);
			if(null==fmt) {
				fmt=new SimpleDateFormat(pattern);
				formatCache.put(pattern,fmt);
			}
		}
		return fmt;
	}
	
	/**
	 * Returns date now.
	 * 
	 * @return date now
	 */
	public Date getNow() {
		return new Date();
	}

	/**
	 * Returns the given date unchanged.
	 * @param date date from protocol
	 * @return local date
	 */
	public Date getLocal(Date date) {
		// Returns the same instance with no conversion.
		return date;
	}
	
	/**
	 * Get delta of time in feature and now.
	 * Invarian: getDeltaFromNow(getDateWithDeltaFromNow(delta))==delta.
	 * 
	 * @param dateInFeature time in feature (away from now)
	 * @return delta away from now
	 */
	public long getDeltaFromNow(Date dateInFeature) {
		Date now=getNow();
		// Positive for past dates. A date after now is logged and reported as 0.
		long diff=now.getTime()-dateInFeature.getTime();
		if(diff<0) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,"Time in feature: "+formatDate(dateInFeature)+"; now: "+formatDate(now));
			return 0;
		}
		return diff;
	}
	
	/**
	 * Get date that is given delta time away from now.
	 * Invarian: getDeltaFromNow(getDateWithDeltaFromNow(delta))==delta.
	 * 
	 * @param delta delta of time
	 * @return date that is given delta time away from now
	 */
	public Date getDateWithDeltaFromNow(long delta) {
		// The result lies in the past. A delta of 5000 gives a date five seconds before now, and
		// getDeltaFromNow on it returns 5000 plus the time elapsed between the two calls.
		Date now=getNow();
		// A negative delta is logged and treated as 0.
		if(delta<0) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,"Negative delta: "+delta+"; now: "+formatDate(now));
			return now;
		}
		if(delta==0)
			return now;
		return new Date(now.getTime()-delta);
	}
	
	/**
	 * Format date to standart format dd.MM.yyyy HH:mm:ss:S Z.
	 * @param date source date
	 * @return formated date string
	 * @throws NullPointerException if date not given
	 */
	public String formatDate(Date date) throws NullPointerException {
		return formatDate(date,DATE_PATTERN);
	}

	/**
	 * Format date to given format.
	 * @param date source date
	 * @param format format of result date
	 * @return formated date string
	 * @throws NullPointerException if date or format not given
	 * @throws IllegalArgumentException occured if given pattern is invalid
	 */
	public final String formatDate(Date date,String format) throws NullPointerException,IllegalArgumentException {
		if(date==null)
			throw new NullPointerException("date");
		if(format==null)
			throw new NullPointerException("pattern");
		SimpleDateFormat fmt=getCachedFormat(format);
		synchronized(fmt) {
			return fmt.format(date);
		}
	}

	/**
	 * Format date to standart format.
	 * 
	 * dd.MM.yyyy HH:mm:ss:S Z
	 * 
	 * @return formatted date
	 */
	public String formatDate() {
		return formatDate(getNow(), DATE_PATTERN);
	}
	
	/**
	 * Format now date to given format.
	 * @param format format of result date
	 * @return formatted date string
	 * @throws IllegalArgumentException occured if given pattern is invalid
	 */
	public String formatDate(String format) {
		return formatDate(getNow(),format);
	}

	/**
	 * Format date in format dd.MM.yyyy
	 * @param date
	 * @return formatted date string
	 */
	public String formatDayMonthYear(Date date) {
		return formatDate(date, FORMAT_DAY_MONTH_YEAR);
	}
	
	/**
	 * Parse day month year date with format dd.MM.yyyy
	 * @param source date string
	 * @return date
	 * @throws ParseException if format not match it.
	 */
	public Date parseDayMonthYear(String source) throws ParseException {
		SimpleDateFormat fmt=getCachedFormat(FORMAT_DAY_MONTH_YEAR);
		// Lenient parsing plus the round-trip check rejects input the pattern would rewrite.
		// "31.02.2020" parses to 02.03.2020, and "1.1.2020" formats back as "01.01.2020", so both
		// throw.
		synchronized(fmt) {
			fmt.setLenient(true);
			Date d=fmt.parse(source);
			if(false==fmt.format(d).equals(source))
				throw new ParseException("Invalid format date: "+source,0);
			return d;
		}
	}
	
	/**
	 * Create and initialize calendar from date.
	 * @param date for initialize calendar
	 * @return initialized calendar
	 */
	public final Calendar getCalendar(Date date) {
		if(null==date)
			throw new NullPointerException("date");
		// Uses the default time zone and locale, so field values depend on them.
		Calendar cl=Calendar.getInstance();
		cl.setTime(date);
		return cl;
	}
	
	/**
	 * Extract calendar field from date.
	 * @param date source date
	 * @param field field name from Calendar class
	 * @return field integer value
	 */
	public final int getDateField(Date date,int field) {
		return getCalendar(date).get(field);
	}
	
	/**
	 * Extract calendar field from date.
	 * @param date source date
	 * @param field field name from Calendar class
	 * @return field string value
	 */
	public final String getDateFieldAsString(Date date,int field) {
		return String.valueOf(getDateField(date, field));
	}
}
