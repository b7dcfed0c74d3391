/*
 * Handles two kinds of broadcasts: per-weekday reminder alarms, and system events that move or
 * reset the wall clock. getShowReminderIntent builds the intent for a given Calendar weekday, and
 * its action is the app string for that day's reminder key. isNotificationIntent recognizes those
 * same seven actions when they arrive in onReceive. A reminder alarm posts a notification only
 * when the workout service is neither initialized nor running, and the reminders are scheduled
 * again in both cases. Boot, clock and time-zone changes cancel the shown notification, clear the
 * stored reminders and reschedule them, in that order.
 */
package com.ralvodor.fitnessflow.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.app.FitnessFlowService;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil.FitnessFlowIntents;
import com.ralvodor.fitnessflow.utils.RemindersUtil;
import com.ralvodor.lib.utils.Log;

import java.util.Calendar;
import java.util.HashSet;

public class RemindersReceiver extends BroadcastReceiver {
	private static final String TAG = RemindersReceiver.class.getSimpleName();
	
	/**
	 * Set of intents which correspond to system changes.  Rescedule alarms when these occur.
	 */
	private static final HashSet<String> sSystemTimeChangeIntents = new HashSet<String>()
	{
		// The anonymous subclass is Serializable through HashSet, so it declares its own version
		// id.
		private static final long serialVersionUID = 8037625052437402285L;

		{
			this.add(Intent.ACTION_BOOT_COMPLETED);
			// fired when user changes dates or clock
			this.add(Intent.ACTION_TIME_CHANGED);
			// fired when user changes their time zone
			this.add(Intent.ACTION_TIMEZONE_CHANGED);
		} };
	
	/**
	 * day is a Calendar weekday constant, SUNDAY (1) through SATURDAY (7); any other value, for
	 * example 0, matches no case and returns the intent with only its target component set and no
	 * action.
	 */
	public static Intent getShowReminderIntent(Context context, int day) {
		Intent i = new Intent(context, RemindersReceiver.class);
		
		switch(day) {
		case Calendar.SUNDAY:
			i = i.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context, 
					FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_SUN));
			break;
		case Calendar.MONDAY:
			i = i.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
					FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_MON));
			break;
		case Calendar.TUESDAY:
			i = i.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
					FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_TUES));
			break;
		case Calendar.WEDNESDAY:
			i = i.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
					FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_WED));
			break;
		case Calendar.THURSDAY:
			i = i.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
					FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_THURS));
			break;
		case Calendar.FRIDAY:
			i = i.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
					FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_FRI));
			break;
		case Calendar.SATURDAY:
			i = i.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
					FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_SAT));
			break;
		}
		return i;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		FitnessFlowApplication.ensureContextIsValid(context);
		String action = intent.getAction();
		Log.verbose(TAG, "Received action: %s, context: %s", action, context.getClass().getSimpleName());
		
		if(isNotificationIntent(context, action)) {
			Log.verbose(TAG, "Show notification intent. Action: %s", intent.getAction());
			// Either flag suppresses the notification, but the reschedule below still runs.
			if(FitnessFlowService.isInitialized() || FitnessFlowService.isFitnessFlowing()) {
				// workout is in progress.  no need to show it.
				Log.verbose(TAG, "Service is active -- ignoring.");
			} else {
				RemindersUtil.postReminderNotification(context);
			}
			// each alarm fires once: set the coming week's again
			RemindersUtil.rescheduleReminders(context);
		
		} else if(sSystemTimeChangeIntents.contains(action)){
			// clock or time zone changed or device booted
			RemindersUtil.cancelReminderNotification(context);
			RemindersUtil.clearExistingReminders(context);
			RemindersUtil.rescheduleReminders(context);
		
		} else {
			// Unrecognized actions are only logged, and nothing is scheduled or cancelled.
			Log.warning(TAG, "unknown action: %s", action);
		}
	}
	
	private boolean isNotificationIntent(Context c, String action) {
		FitnessFlowIntents[] notifIntents = new FitnessFlowIntents[] {
				FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_SUN,
				FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_MON,
				FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_TUES,
				FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_WED,
				FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_THURS,
				FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_FRI,
				FitnessFlowIntents.ACTION_SHOW_REMINDER_NOTIF_SAT,
		};
		
		// Action strings are resolved through the context on each call and compared with equals,
		// so a null action matches none of them and yields false.
		boolean result = false;
		for(FitnessFlowIntents cur : notifIntents) {
			if(FitnessFlowIntentUtil.getStringForIntentKey(c, cur).equals(action)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
