package com.ralvodor.fitnessflow.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.app.FitnessSelectionActivity;
import com.ralvodor.fitnessflow.tasks.RemindersReceiver;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.NotificationUtil;
import com.ralvodor.lib.utils.RalvodorDataUtil;

import java.util.Calendar;

/** static methods for posting reminder alarms, notifications, etc. and scheduling */
public class RemindersUtil {
	private static final String TAG = RemindersUtil.class.getSimpleName();
	
	/**
	 * Minutes since midnight: 18 * 60 = 1080, which is 18:00.
	 */
	public static final int DEFAULT_REMINDER_TIME_OF_DAY_IN_MINS = Constants.MINUTES_PER_HOUR * 18; // 6PM default
	
	public static final int REMINDER_BUFFER = 15;
	
	/** private constructor to prevent instantiation*/
	private RemindersUtil() { throw new UnsupportedOperationException("Cannot instantiate utility class."); }
	
	/** Clear any existing reminders and then create new reminders based on the user's saved reminder preferences.
	 * @param context the android app / activity context */
	public static void rescheduleReminders(Context context) {
		Log.verbose(TAG, "rescheduleReminders()");
		// Clear first so that days removed from the schedule lose their alarms. This also runs
		// when reminders are switched off.
		clearExistingReminders(context);	

		if (!RalvodorDataUtil.getFFRemindersScheduled(context)) {
			return;
		}
		
		final int schedule = RalvodorDataUtil.getFFReminderDays(context);
		final int reminderTime = RalvodorDataUtil.getFFReminderTime(context, DEFAULT_REMINDER_TIME_OF_DAY_IN_MINS);
		Log.verbose(TAG, "Reminder preferences have been read as: schedule: %d, time: %d", schedule, reminderTime);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	
		final Calendar cal = Calendar.getInstance();
	
		final int nowInMinutes = getTimeOfDayInMins(cal);
		// reminderTime is in minutes since midnight, so 1110 gives hour 18, minute 30. Seconds and
		// milliseconds keep their current values.
		cal.set(Calendar.HOUR_OF_DAY, reminderTime / Constants.MINUTES_PER_HOUR);
		cal.set(Calendar.MINUTE, reminderTime % Constants.MINUTES_PER_HOUR);
		
		// if we're past the reminder time today, start with tomorrow
		if (reminderTime <= nowInMinutes) {
			Log.verbose(TAG, "We're past reminders for today. Starting with tomorrow.");
			cal.add(Calendar.DAY_OF_YEAR, 1); 
		}
		
		// Walk seven consecutive days from the first candidate, so each weekday is seen exactly
		// once. Each alarm fires only once, so later weeks need another call.
		for (int i = 0; i < 7; i++) {			
			final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // returns 1-day of week (Sun-Sat)
			if (scheduleHasDayOfWeek(schedule, dayOfWeek)) {
				final Intent intent = RemindersReceiver.getShowReminderIntent(context.getApplicationContext(), dayOfWeek); 
				// Cancel matches on an equal intent, so clearExistingReminders must build the same
				// intent for each day with request code 0.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
				Log.verbose(TAG, "Scheduling alarm for: Day of week: %d. Day of month: %d. Time: %d", 
						dayOfWeek, cal.get(Calendar.DAY_OF_MONTH), reminderTime);
				// RTC does not wake the device. The alarm is delivered when the device next wakes.
				mgr.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
	}
	
	/** clear any existing reminders that might be scheduled 
	 * @param context the android app / activity context  */
	public static void clearExistingReminders(Context context) {
		Log.verbose(TAG, "Clearing existing reminders.");
		final AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// iterate through the 7 days of the week and try to cancel any existing reminders
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {					
			final Intent intent = RemindersReceiver.getShowReminderIntent(context.getApplicationContext(), i);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, 
			                                                         intent, 0);
			mgr.cancel(pendingIntent);
		}
	}
	
	/** since only a single reminder notification should be posted at any single point in time, we can re-use this id */
	public static final int notif_id = R.string.settings_key_reminders; 
	
	/** post a notification instructing the user to train
	 * @param context the android app / activity context   */
	public static void postReminderNotification(Context context) {
		Intent notificationIntent = new Intent(context, FitnessSelectionActivity.class);
		notificationIntent.putExtra("notification_source", "scheduled_reminder"); // track source of notification
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				          Intent.FLAG_ACTIVITY_CLEAR_TOP |
				          Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
		
		String contentTitle = FitnessFlowApplication.getApplicationName();
		String contentText = context.getString(R.string.reminder_notification_text);
		
	    Notification notif = new Notification(R.drawable.ic_fitness_flow,
	    		                          contentTitle,
	    		                          System.currentTimeMillis());		    			
	    
		notif.contentView = NotificationUtil.createCustomView(context, 
				                                              R.drawable.ic_fitness_flow, 
				                                              contentTitle, 
				                                              contentText);
	    notif.contentIntent = contentIntent; // intent to launch if notification is clicked		
        notif.flags |= Notification.FLAG_AUTO_CANCEL; // this will auto-cancel
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notif_id, notif);
	}
	
	public static void cancelReminderNotification(Context context) {
		NotificationManager nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notif_id);
	}
	
	/** static utility method for getting back a bitmap-ed value used to track days of the week
	 * @param schedule the current schedule
	 * @param day the day to add as a day of the week in the schedule. This follows the values 
	 * in the {@link Calendar} class (i.e. Calendar.SUNDAY, etc.)
	 * @return the schedule encoded as a bitmap value to account for the requested day
	 */
	public static int addDayOfWeekToSchedule(final int schedule, final int day) {
		// Bit mask with Sunday as 1, Monday as 2, up to Saturday as 64. Sunday plus Wednesday is 1
		// | 8 = 9. An out-of-range day leaves the schedule unchanged, and adding a day twice only
		// logs.
		int ret = schedule;
		final int bitDay = getDayOfWeekAsBit(day);
		if (bitDay != 0) {
			Log.verbose(TAG, "Day: %d, Bit day: %d", day, bitDay);
			if ((bitDay & ret) != 0) { 
				Log.error(TAG, "Day already scheduled: %d", day); // already added
			} else {
				ret |= bitDay;
			}
		}
		
		return ret;
	}
	
	/** static utility method for determining whether a particular day of the week is present in a schedule
	 * @param schedule the schedule, represented as a bit mask
	 * @param day the day to check. This follows the values in the {@link Calendar} class 
	 * (i.e. Calendar.SUNDAY, etc.)
	 * @return true if the specified day is in the schedule, else false */
	public static boolean scheduleHasDayOfWeek(final int schedule, final int day) {
		int bitDay = getDayOfWeekAsBit(day);
		// Out-of-range days map to bit 0, so they always give false.
		return (day != 0) && ((bitDay & schedule) != 0);
	}
	
	/** static utility method for getting the current time of day, represented as a int number
	 * of minutes 
	 * @param cal the {@link Calendar} to represent as an int number of minutes
	 * @return an representation of the time of day in minutes */
	public static int getTimeOfDayInMins(final Calendar cal) {
		final int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		final int mins = cal.get(Calendar.MINUTE);
		final int minutesInHours = hourOfDay * Constants.MINUTES_PER_HOUR;
		// For example, 18:45 gives 18 * 60 + 45 = 1125.
		return minutesInHours + mins;
	}
	
	private static int getDayOfWeekAsBit(final int day) {
		int ret = 0;
		if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
			Log.error(TAG, "Unrecognized day: %d", day);
		} else {
		// SUNDAY (1) gives 1 << 0 = 1 and SATURDAY (7) gives 1 << 6 = 64. All seven days together
		// give 127.
		ret = 1 << (day - 1);	// need day as a bit mask to encode w/ multiple days
		}
		
		return ret;
	}
}
