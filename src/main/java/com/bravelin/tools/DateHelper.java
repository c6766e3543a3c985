package com.bravelin.tools;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateHelper {

    public static String[] getWeekdays() {
        String [] days = new DateFormatSymbols().getWeekdays();
        // DateFormatSymbols puts Sunday at index 1 and Saturday at 7, with index 0 empty. This
        // reorders them to run Monday through Sunday.
        return new String[]{days[2],days[3],days[4],days[5],days[6],days[7],days[1]};

    }

    public static String getCurrentWeekday() {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
    	Calendar c = Calendar.getInstance();
    	return dateFormat.format(c.getTime());
    }

    public static boolean isSameMinute(Calendar cal1, Calendar cal2) {
        // Fields are compared one by one, so both Calendars should use the same time zone. A null
        // argument throws.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE) &&
                cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY) &&
                cal1.get(Calendar.MINUTE) == cal2.get(Calendar.MINUTE);
    }

    /**
     * Returns <b>true</b> if the underlying dates are different but the dates are not null
     */
    public static boolean isDifferentDay(Calendar cal1, Calendar cal2) {
    	// Returns false when either Calendar is null.
    	if ( cal1 != null && cal2 != null ) {
	        return cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) ||
	                cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH) ||
	                cal1.get(Calendar.DATE) != cal2.get(Calendar.DATE);
    	}
    	return false;
    }

    public static boolean isCurrentDay(Calendar cal1, Calendar cal2) {
		// Returns false when either Calendar is null.
		return cal1 != null && cal2 != null &&
        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
        cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
        cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE);
    }

    public static String getWeekdayName(int day) {
		// Accepts only 1 (Calendar.SUNDAY) through 7 and returns "" otherwise.
		if ( day <= 7 && day >= Calendar.SUNDAY )
			return new DateFormatSymbols().getWeekdays()[day];
		return "";
	}

	public static String formatDateWithTh(Calendar date) {
        SimpleDateFormat spf = new SimpleDateFormat("d");
        String day = spf.format(date.getTime());
        // The suffix follows the last digit, except for 11, 12 and 13, which take "th". For
        // example, 21 gives "st", 22 gives "nd" and 12 gives "th".
        if ( day.endsWith("1") && !day.endsWith("11") )
            spf = new SimpleDateFormat("d'st' MMMM yyyy", Locale.ENGLISH);
        else if (day.endsWith("2") && !day.endsWith("12"))
            spf = new SimpleDateFormat("d'nd' MMMM yyyy", Locale.ENGLISH);
        else if (day.endsWith("3") && !day.endsWith("13"))
            spf = new SimpleDateFormat("d'rd' MMMM yyyy", Locale.ENGLISH);
        else
            spf = new SimpleDateFormat("d'th' MMMM yyyy", Locale.ENGLISH);
        return spf.format(date.getTime());
    }

	public static int getServerDifference(Calendar phoneTime, Calendar serverTime) {
		if ( phoneTime != null && serverTime != null )
			return - ((int) (serverTime.getTimeInMillis() - phoneTime.getTimeInMillis()));
		return 0;
	}

	public static Calendar getNowBasedOnServer(int difference) {

		Calendar now = Calendar.getInstance();
		// Shifts the current device time by difference ms; the caller chooses the sign.
		now.add(Calendar.MILLISECOND, difference);

		return now;
	}

	public static Calendar getTomorrow() {
		Calendar now = Calendar.getInstance();
		// The time fields are cleared before the day is added, so the result is midnight at the
		// start of the next local day.
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.add(Calendar.DATE, 1);
		return now;
	}

	public static Calendar getEndOfDay( Calendar calendar ) {
		if ( calendar == null ) return null;
		// Works on a clone so the caller's Calendar is left unchanged.
		Calendar endOfDay = (Calendar) calendar.clone();
		endOfDay.set(Calendar.HOUR_OF_DAY, 23);
		endOfDay.set(Calendar.MINUTE, 59);
		endOfDay.set(Calendar.SECOND, 59);
		endOfDay.set(Calendar.MILLISECOND, 999);
		return endOfDay;
	}

	public static Calendar getStartOfDay( Calendar calendar ) {
		if ( calendar == null ) return null;
		// Works on a clone so the caller's Calendar is left unchanged.
		Calendar startOfDay = (Calendar) calendar.clone();
		startOfDay.set(Calendar.HOUR_OF_DAY, 0);
		startOfDay.set(Calendar.MINUTE, 0);
		startOfDay.set(Calendar.SECOND, 0);
		startOfDay.set(Calendar.MILLISECOND, 0);
		return startOfDay;
	}

	public static boolean isYesterday(Date date) {
		if ( date == null ) return false;

		Calendar d = Calendar.getInstance();
		d.setTime(date);
		Calendar yesterday = Calendar.getInstance();
		// "Yesterday" is the local calendar date one day before now, not the last 24 hours.
		yesterday.add(Calendar.DATE, -1);

		return d.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH) &&
				d.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) &&
				d.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR);
	}

	public static String convertPastToRelative(Date pastDate, PastLanguage language) {

		Date now = new Date();

		long diff = now.getTime() - pastDate.getTime();
		long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
		long hours = TimeUnit.MILLISECONDS.toHours(diff);
		long days = TimeUnit.MILLISECONDS.toDays(diff);

		// Each step uses whole units truncated from the same difference. For example, 150 seconds
		// gives 2 minutes.
		if ( seconds < 60 ) {
			return language.getSeconds(seconds);
		} else
		if ( minutes < 60 ) {
			return language.getMinutes(minutes);
		} else
		if ( hours < 24 ) {
			return language.getHours(hours);
		} else
		if ( days < 7 ) {
			return language.getDays(days);
		} else
		if ( days >= 7 ) {

			// Years and months use fixed 360 and 30 day lengths. For example, 400 days gives 1
			// year, 45 days gives 1 month, and 20 days gives 2 weeks.
			if ( days > 360 ) {
				return language.getYears(days/360);
			} else {
				if ( days > 30 ) {
					return language.getMonths(days/30);
				} else {
					return language.getWeeks(days/7);
				}
			}
		}

		return null;
	}

	public static class PastLanguage {
		public String getSeconds( long seconds ) {
			return Tools.join("", new String[]{"" + seconds, second});
		}
		public String getMinutes( long minutes ) {
			return Tools.join("", new String[]{"" + minutes, minute});
		}
		public String getHours( long hours ) {
			return Tools.join("", new String[]{"" + hours, hour});
		}

		public String getDays( long days ) {
			return Tools.join("", new String[]{"" + days, day});
		}

		public String getWeeks( long weeks ) {
			return Tools.join("", new String[]{"" + weeks, week});
		}

		public String getMonths( long months ) {
			return Tools.join("", new String[]{"" + months, month});
		}

		public String getYears( long years ) {
			return Tools.join("", new String[]{"" + years, year});
		}

		public String second = "s";
		public String minute = " min";
		public String hour = "h";
		public String day = "d";
		public String week = "w";
		public String month = "m";
		public String year = "y";
	}

	/**
	 * Handles the Period format and exposes methods for getting values (used while formatting)
	 * <br />
	 * You can represent the Period as a string using its default long format, or use
	 * the short format
	 * <br /><br />
	 * Example of usage: <br />
	 * 1. Create Period object:
	 * <pre>
	 *     Period p = Period.get(start, end);
	 * </pre>
	 * 2. Format it
	 * <pre>
	 *     p.format(null, Period.Modes.Long);
	 * </pre>
	 * @see Period#format(StringBuilder, int)
	 */
	public static class Period {

		/**
		 * Holds the elapsed seconds. 0 <= seconds <= 59
		 */
		private long seconds;

		/**
		 * Holds the elapsed minutes. 0 <= minutes <= 59
		 */
		private long minutes;

		/**
		 * Holds the elapsed hours. 0 <= hours <= 23
		 */
		private long hours;

		/**
		 * Holds the elapsed days. 0 <= days
		 */
		private long days;

		private boolean is_negative;

		/**
		 * Format strings, loaded lazily from resource files
		 */
		private String FORMAT_S;
		private String FORMAT_M;
		private String FORMAT_H;
		private String FORMAT_D;

		/**
		 * Returns the whole number of elapsed seconds between the two Calendars
		 * @param c1 Must not be null
		 * @param c2 Must not be null
		 */
		private static long getDifferenceInSeconds( Calendar c1, Calendar c2 ) {

			long timestamp1 = c1.getTimeInMillis();
			long timestamp2 = c2.getTimeInMillis();

			// Return the difference of timestamp1 and timestamp2 in seconds
			return ( ( timestamp2 - timestamp1 ) / 1000L );
		}

		/**
		 * Creates Period object which holds the difference in seconds, days, minutes and hours between the two Calendar objects
		 * @return null if either Calendar is null
		 */
		public static Period get( Calendar start, Calendar end ) {

			// Argument order matters: end before start gives a negative period.
			return ( start != null && end != null ) ? get( getDifferenceInSeconds( start, end ) ) : null;
		}

		public static Period get( long seconds ) {
			/**
			 * There are 60 seconds in a minute, 60 minutes in an hour and 24 hours in a day
			 */
			final long SECONDS_IN_HOUR = 3600L;
			final long SECONDS_IN_DAY = 86400L;

			Period period = new Period();

			// The sign is kept apart and the fields hold the magnitude, so -3661 becomes 1 hour, 1
			// minute, 1 second with is_negative set.
			period.is_negative = ( seconds < 0 );
			if(period.is_negative){
				seconds *= -1;
			}
			/** Calculate the number of elapsed days */
			if ( seconds >= SECONDS_IN_DAY ) {
				period.days = ( seconds / SECONDS_IN_DAY );
				/** Update the 'seconds' to the remainder */
				seconds -= ( period.days * SECONDS_IN_DAY );
			}

			/** Calculate the number of elapsed hours */
			if ( seconds >= SECONDS_IN_HOUR ) {
				period.hours = ( seconds / SECONDS_IN_HOUR );
				/** Update the 'seconds' to the remainder */
				seconds -= ( period.hours * SECONDS_IN_HOUR );
			}

			/**
			 *  Calculate the number of elapsed minutes and the remaining seconds
			 */
			if ( seconds >= 60 ) {
				period.minutes = ( seconds / 60L );
				/** Update the 'seconds' to the remainder */
				seconds -= ( period.minutes * 60L );
			}

			period.seconds = seconds;

			return period;
		}

		public boolean isEmpty() {
			return ( days == 0 && hours == 0 && minutes == 0 && seconds == 0 );
		}

		public void setEmpty(){
			// Clearing the sign as well keeps an empty period from formatting as "-0".
			days = hours = minutes = seconds = 0;
			is_negative = false;
		}

		public String format() {
			return format( null, Modes.Long );
		}

		public String format( int mode ) {
			return format( null, mode );
		}

		/**
		 * Constructs a formatted string
		 * @param builder If null creates a new StringBuilder instance
		 * @param mode See Modes inner class
		 * @return The developed string, prefixed with "-" if the period is negative
		 */
		public String format( StringBuilder builder, int mode ) {
			/** Initialise the format strings */
			initResources( mode );

			if ( builder == null )
				builder = new StringBuilder();

			Formatter f = new Formatter( builder, Locale.getDefault() );
			String s;

			// In Short mode FORMAT_S is never used: under one minute still prints through FORMAT_M
			// with zero minutes.
			if ( mode == Modes.Short ) {

				/** Use the minutes format even if less than 1 minute has elapsed */
				if ( days > 0 ) {
					// Format strings receive their arguments in the order days, hours, minutes,
					// seconds, so the resources must consume them in that order.
					s = f.format( FORMAT_D, days, hours, minutes, seconds ).toString();
				}else if ( hours > 0 ) {
					s = f.format( FORMAT_H, hours, minutes, seconds ).toString();
				}else {
					s = f.format( FORMAT_M, minutes, seconds ).toString();
				}
			} else {
				/** Use the largest non-empty unit */
				if ( days > 0 ) {
					s = f.format( FORMAT_D, days, hours, minutes, seconds ).toString();
				} else if ( hours > 0 ) {
					s = f.format( FORMAT_H, hours, minutes, seconds ).toString();
				} else if ( minutes > 0 ) {
					s = f.format( FORMAT_M, minutes, seconds ).toString();
				} else {
					s = f.format( FORMAT_S, seconds ).toString();
				}
			}
			// Formatter.toString() returns the whole builder, so text already in a caller-supplied
			// builder is also part of the result; the sign goes before all of it.
			return (is_negative?"-":"")+s;
		}

		private void initResources( int mode ) {
			/**
			 * Skip if the format resources have already been loaded
			 */
			if ( !TextUtils.isEmpty( FORMAT_S ) ) {
				return;
			}

			Context c = BaseApplication.getAppContext();

			if ( mode == Modes.Short ) {

				FORMAT_S = c.getString( R.string.elapsed_time_short_format_s );
				FORMAT_M = c.getString( R.string.elapsed_time_short_format_m_ss );
				FORMAT_H = c.getString( R.string.elapsed_time_short_format_h_mm_ss );
				FORMAT_D = c.getString( R.string.elapsed_time_short_format_d_hh_mm_ss );
			}
			else {

				FORMAT_S = c.getString( R.string.elapsed_time_long_format_s );
				FORMAT_M = c.getString( R.string.elapsed_time_long_format_m_ss );
				FORMAT_H = c.getString( R.string.elapsed_time_long_format_h_mm_ss );
				FORMAT_D = c.getString( R.string.elapsed_time_long_format_d_hh_mm_ss );
			}
		}

		public boolean isNegative() {
			return is_negative;
		}

		public long getDays() {
			return days;
		}

		public long getHours() {
			return hours;
		}

		public long getMinutes() {
			return minutes;
		}

		public long getSeconds() {
			return seconds;
		}

		public static Character[] getDigitsReversed( long number ) {
			// Zero and negative numbers give an empty array. Otherwise, 1203 gives '3', '0', '2',
			// '1'.
			if ( number <= 0 ) {
				return new Character[ 0 ];
			}
			String str = String.valueOf( number );
			List<Character> output = new ArrayList<Character>();
			for ( char ch : str.toCharArray() ) {
				output.add( ch );
			}
			Collections.reverse( output );
			return output.toArray( new Character[ 0 ] );
		}

		public static class Modes {
			/**
			 * Short format contains short words s - seconds | m - minutes | h - hours | d - days
			 */
			public static final int Short = 1;
			/**
			 * Long format contains full words second - seconds | minute - minutes | hour - hours | day - days
			 */
			public static final int Long = 0;
		}
	}
}
