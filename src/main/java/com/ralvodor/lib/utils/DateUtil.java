package com.ralvodor.lib.utils;

import android.content.Context;

import com.ralvodor.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Utilities concerned with dates */
public class DateUtil {
	private static final String TAG = DateUtil.class.getSimpleName();

	// date format string for a purely numerical date - ex.: 2009-01-02
	private static final String YMD_DATE_FORMAT_STRING = "yyyy-MM-dd";
	// date format string for Rails standard DateTime format - ex.: 2009-01-02T18:02:15Z (the Z at the end means UTC)
	private static final String FULL_DATE_TIME_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	// Rails DateTime format followed by an explicit zone offset - ex.: 2009-01-02T18:02:15Z-0000
	private static final String JSON_DATE_TIME_FORMAT_STRING = FULL_DATE_TIME_FORMAT_STRING + "Z";
	private static final String SIMPLE_TIME_FORMAT_STRING = "h:mm a";
	private static final String SIMPLE_FULL_DAY_OF_WEEK_FORMAT_STRING = "EEEE";
	private static final String SIMPLE_DAY_OF_WEEK_FORMAT_STRING = "E";
	private static final String MONTH_DAY_FORMAT_STRING = "MMM d";
	private static final String MONTH_DAY_YEAR_FORMAT_STRING = "MMM dd yyyy";

	/* DateFormat objects are thread-compatible, but not thread safe, so all methods should be synchronized on the objects */

	private static final SimpleDateFormat sGmtDateTimeFormatter = new SimpleDateFormat(FULL_DATE_TIME_FORMAT_STRING, Locale.US);
	private static final SimpleDateFormat sFullDateTimeFormatter = new SimpleDateFormat(FULL_DATE_TIME_FORMAT_STRING, Locale.US);
    private static final SimpleDateFormat sJSONDateTimeFormatter = new SimpleDateFormat(JSON_DATE_TIME_FORMAT_STRING, Locale.US);
	private static final SimpleDateFormat sYMDDateFormatter = new SimpleDateFormat(YMD_DATE_FORMAT_STRING, Locale.US);
	private static final SimpleDateFormat sTimeOnlyFormatter = new SimpleDateFormat(SIMPLE_TIME_FORMAT_STRING, Locale.US);
	private static final SimpleDateFormat sDayOfWeekOnlyFormatter = new SimpleDateFormat(SIMPLE_DAY_OF_WEEK_FORMAT_STRING, Locale.US);
	private static final SimpleDateFormat sFullDayOfWeekOnlyFormatter = new SimpleDateFormat(SIMPLE_FULL_DAY_OF_WEEK_FORMAT_STRING, Locale.US);
	private static final SimpleDateFormat sMonthDayFormatter = new SimpleDateFormat(MONTH_DAY_FORMAT_STRING, Locale.US);
	private static final SimpleDateFormat sMonthDayYearFormatter = new SimpleDateFormat(MONTH_DAY_YEAR_FORMAT_STRING, Locale.US);

	/**
	 * Any remainder counts as a whole day. Mon 10:00 to Tue 10:00 gives 1, and Mon 10:00 to Tue
	 * 11:00 gives 2. Equal dates give 0, and a start after the end gives -1.
	 */
	public static int computeDaysBetween(Calendar startDate, Calendar endDate) {
		if(startDate.after(endDate)) {
			return -1;
		}
		int daysBetween = 0;
		Calendar curr = (Calendar) startDate.clone();
		while(curr.before(endDate)) {
			curr.add(Calendar.DATE, 1);
			daysBetween++;
		}
		return daysBetween;
	}

    public static int computeYearsBetween(Calendar startDate, Calendar endDate) {
        if(startDate.after(endDate)) {
            return -1;
        }
        Log.verbose(TAG, "Computing years between: %s / %s", startDate.getTime().toString(), endDate.getTime().toString());
        int yearsBetween = 0;
        Calendar curr = (Calendar) startDate.clone();
        while(!curr.after(endDate)) {
            curr.add(Calendar.YEAR, 1);
            yearsBetween++;
        }
        Log.verbose(TAG, "Computed years between as: %d", yearsBetween);
        // The loop counts each anniversary reached, including the start itself, then subtracts one.
        // 2000-05-01 to 2010-05-01 or 2010-06-01 loops 11 times and returns 10, and equal dates
        // return 0.
        return yearsBetween-1;
    }

	public static Date parseFullDateTime(String dateStr) throws ParseException {
		// The shared formatters are not thread safe, so every use locks the instance. The Z means
		// UTC, so the text is read in GMT.
		synchronized (sFullDateTimeFormatter) {
            sFullDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sFullDateTimeFormatter.parse(dateStr);		
		}
	}

	public static String formatFullDateTime(Date date) {
		synchronized (sFullDateTimeFormatter) {
            sFullDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sFullDateTimeFormatter.format(date);

        }
	}
	
	public static String formatGmtDateTime(Date date) {
		synchronized (sGmtDateTimeFormatter) {
            sGmtDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sGmtDateTimeFormatter.format(date);

        }
	}

    public static Date parseJSONTimestamp(String dateStr) throws ParseException {
        // timestamps ending in Z are given an explicit UTC offset
        if (dateStr.endsWith("Z")) {
            dateStr += "-0000";
        }
        synchronized (sJSONDateTimeFormatter) {
            return sJSONDateTimeFormatter.parse(dateStr.trim());

        }
    }	
	
	public static Date parseJSONDate(String dateStr) throws ParseException {
		synchronized (sYMDDateFormatter) {
            return sYMDDateFormatter.parse(dateStr.trim());

        }
	}
	
	/** create a new UTC string using the static US locale */
	public static String formattedFullDateWithUSLocale() {
		// The locale only affects calendar rules; the formatter writes the time in GMT.
		Calendar cal = Calendar.getInstance(Locale.US);
		return formatFullDateTime(cal.getTime());
	}
	
	/** create a new GMT string using the static US locale */
	public static String formattedFullDateWithUSLocale(Date date) {
		Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
		// The Calendar round-trip keeps the same instant, and the output is in GMT.
		return formatGmtDateTime(cal.getTime());
	}

	/** returns a string like Today, Tomorrow, or the day of week plus number
	 * 
	 * @param c
	 * @param initialDay
	 * @param dayOffset
	 * @param capitalizeFirst capitalize the first letter
	 * @return
	 */
	public static String getRelativeDayName(Context c, Date initialDay, int dayOffset, boolean capitalizeFirst) {
		
		Calendar startDateCal = Calendar.getInstance();
		startDateCal.setTime(initialDay);
		// create an empty calendar instance with the initial time set to now
		// use it to determine what dates today, tomorrow, yesterday, etc. occur
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);	
        
		Date today = cal.getTime();
		// Net offsets from today: tomorrow +1, yesterday -1, lastWeek -6, nextWeek +6, and then
		// back to today.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		
		Date tomorrow = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, -1);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		
		Date yesterday = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		cal.add(Calendar.DAY_OF_YEAR, -6);
		
		Date lastWeek = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, 6);
		cal.add(Calendar.DAY_OF_YEAR, 6);
		
		Date nextWeek = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, -6);
		
		// Only the date fields are copied from initialDay. The time fields keep the truncated
		// values, so finalDay can be compared by equals with today, tomorrow and yesterday.
		cal.set(Calendar.YEAR, startDateCal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, startDateCal.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_YEAR, startDateCal.get(Calendar.DAY_OF_YEAR));
		
		cal.add(Calendar.DAY_OF_YEAR, dayOffset);
		
		Date finalDay = cal.getTime();
		
		String rtn = null;
		// Today, tomorrow and yesterday need an exact match. The other days up to six back or
		// ahead use the weekday name, and anything farther returns month-day directly, skipping
		// capitalization.
		if (today.equals(finalDay)) {
			rtn = c.getString(R.string.today);
		}
		else if (tomorrow.equals(finalDay)) {
			rtn = c.getString(R.string.tomorrow);
		}
		else if (yesterday.equals(finalDay)) {
			rtn = c.getString(R.string.yesterday);
		}
		else if (finalDay.before(today)) {
			if(finalDay.before(lastWeek)) {
				// more than a week ago - just list as month and date
				return formatMonthDay(finalDay);
			}
			else {
				rtn = String.format(c.getString(R.string.day_in_last_week), formatFullDayName(finalDay));
			}
		}
		else {
			if(finalDay.after(nextWeek)) {
				// more than a week away - just list as month and date
				return formatMonthDay(finalDay);
			}
			else {
				rtn = String.format(c.getString(R.string.day_in_this_week), formatFullDayName(finalDay));
			}
		}
		
		// Only strings longer than two characters get their first letter lowercased.
		if(capitalizeFirst == false && rtn.length() > 2) {
			rtn = rtn.substring(0,1).toLowerCase() + rtn.substring(1);
		}
		
		return rtn;
	}
	 
 	/*
  	 * Gets a relative time format based on the date passed
        * If the date is within the last day, output will be the time (or "Today" if hasTime is false)
        * If the date is within the five days before that, output will be day of the week
        * If the date is older than that, but in this current year, output will be month and day
        * If the date is not in the current year, output will be month, day and year
        */
 	public static String getRelativeDateTimestamp(Context c, Date date, boolean hasTime) {
 		Calendar cal = Calendar.getInstance();
 		Date now = cal.getTime();
 			
 		// These are offsets from now, not midnight: "oneDayAgo" is 24 hours ago and
 		// fiveDaysAgo is 6×24 hours ago. At Tue 09:00, Mon 10:00 still shows as a time.
 		cal.add(Calendar.DATE, -1);
 		Date oneDayAgo = cal.getTime();
 			
 		cal.add(Calendar.DATE, -5);
 		Date fiveDaysAgo = cal.getTime();
 			
 		if (date.compareTo(oneDayAgo) >= 0) { // after oneDayAgo or equal
 		 	if(hasTime) {
                // These formatters are not reset to the default zone here; they use whatever zone
                // they were created with or last set to.
                synchronized(sTimeOnlyFormatter) {
                    return sTimeOnlyFormatter.format(date);
                }
            }
 		 	else {
 		 		return c.getString(R.string.today);
 		 	}
 		}
 		else if (date.compareTo(fiveDaysAgo) >= 0) { // after fiveDaysAgo or equal
 			synchronized (sDayOfWeekOnlyFormatter) {
 				return sDayOfWeekOnlyFormatter.format(date);	
            }
 		}
        else if (now.getYear() == date.getYear()) {
        	synchronized (sMonthDayFormatter) {
				return sMonthDayFormatter.format(date);	
             
 			}
 		}
 		else {
 			synchronized (sMonthDayYearFormatter) {
            	return sMonthDayYearFormatter.format(date);
 			}
 		}
 	}

 	public static String formatTimeOnly(Date date) {
 		synchronized (sTimeOnlyFormatter) {
 			// The default zone is re-read on every call, so a change to the device zone takes
 			// effect.
 			sTimeOnlyFormatter.setTimeZone(TimeZone.getDefault());
        	return sTimeOnlyFormatter.format(date);
		}
 	}

 	public static String formatMonthDay(Date date) {
 		synchronized (sMonthDayFormatter) {
 			sMonthDayFormatter.setTimeZone(TimeZone.getDefault());
        	return sMonthDayFormatter.format(date);
		}
 	}
 	
 	public static String formatMonthDateYear(Date date) {
 		synchronized (sMonthDayYearFormatter) {
 			sMonthDayYearFormatter.setTimeZone(TimeZone.getDefault());
        	return sMonthDayYearFormatter.format(date);
		}
 	} 	
 	
 	public static String formatFullDayName(Date date) {
 		synchronized (sFullDayOfWeekOnlyFormatter) {
 			sFullDayOfWeekOnlyFormatter.setTimeZone(TimeZone.getDefault());
        	return sFullDayOfWeekOnlyFormatter.format(date);
		}
 	}

    /** Extract a Date object from a parsed JSON object, or return null if not parsable */
    public static Date parseDateFromJson(JSONObject input, String fieldName) {
        Date date = null;
        try {
            // A missing or malformed field yields null and a log entry rather than an exception.
            date = parseJSONTimestamp(input.optString(fieldName));
        } catch (ParseException e) {
            Log.warning(TAG, "Parsing Exception: %s", e.getMessage());
        }
        return date;
    }

}
