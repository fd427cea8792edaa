package com.zalrelix.commonutil.lang.date;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil
{
	private DateUtil() {}

	/**
	 * The calendar uses the JVM default time zone and locale, so field boundaries here can differ
	 * from the GMT output of DateFormatUtil. A null date throws NullPointerException.
	 */
	public static final Calendar getCalendar(final Date date) {
		if (null == date)
			throw new NullPointerException("date");
		
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
	
	/**
	 * Retrieves the value of the given field.
	 * 
	 * @param date the date from which to derive
	 * @param nField the field of the date value
	 * @return value of date on Date.Calendar <code>field</code>
	 * @throws NullPointerException if date is <tt>null</tt>
	 * @throws ArrayIndexOutOfBoundsException if field is out of the allowed range
	 */
	public static final int getDateField(final Date date, final int nField) throws NullPointerException, ArrayIndexOutOfBoundsException
	 {
		return getCalendar(date).get(nField);
	 }

	 /**
	  *
	  * @param date
	  * @param date2
	  * @param granularity
	  * @throws IllegalArgumentException if <code>granularity</code> is not a valid declaration for this implementation.
	  * @return the result of comparing both dates after the fields finer than <code>granularity</code> have been reset.
	  */
	 public static int compareDates(Date date, Date date2, int granularity)
		throws IllegalArgumentException
	 {
		// Each case clears the next finer field and falls through, so every field finer than
		// granularity is reset. Example: with DAY_OF_MONTH, 10:15 and 23:59 on the same day
		// compare as 0.
		Calendar cal1 = getCalendar(date);
		Calendar cal2 = getCalendar(date2);
		
		//zero-out irrelevant fields by granularity
		
	 	switch (granularity) {
			case Calendar.YEAR:
		    	cal1.set(Calendar.MONTH, cal1.getMinimum(Calendar.MONTH));
		    	cal2.set(Calendar.MONTH, cal2.getMinimum(Calendar.MONTH));
			case Calendar.MONTH:
		    	cal1.set(Calendar.DAY_OF_MONTH, cal1.getMinimum(Calendar.DAY_OF_MONTH));
		    	cal2.set(Calendar.DAY_OF_MONTH, cal2.getMinimum(Calendar.DAY_OF_MONTH));
			case Calendar.DAY_OF_MONTH:
		    	cal1.set(Calendar.HOUR_OF_DAY, cal1.getMinimum(Calendar.HOUR_OF_DAY));
		    	cal2.set(Calendar.HOUR_OF_DAY, cal2.getMinimum(Calendar.HOUR_OF_DAY));
			case Calendar.HOUR_OF_DAY:
				cal1.set(Calendar.MINUTE, cal1.getMinimum(Calendar.MINUTE));
				cal2.set(Calendar.MINUTE, cal2.getMinimum(Calendar.MINUTE));
			case Calendar.MINUTE:
				cal1.set(Calendar.SECOND, cal1.getMinimum(Calendar.SECOND));
				 cal2.set(Calendar.SECOND, cal2.getMinimum(Calendar.SECOND));
			case Calendar.SECOND:
				cal1.set(Calendar.MILLISECOND, cal1.getMinimum(Calendar.MILLISECOND));
				cal2.set(Calendar.MILLISECOND, cal2.getMinimum(Calendar.MILLISECOND));
				break;
			// Only YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND are accepted. Other
			// Calendar fields, such as WEEK_OF_YEAR, throw.
			default:
				throw new IllegalArgumentException("Wrong value for granularity("+granularity+").");
		}
		// Compares the resulting instants: negative, zero or positive.
		return cal1.compareTo(cal2);
	}
	
}
