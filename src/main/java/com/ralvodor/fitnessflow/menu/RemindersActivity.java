/*
 * Lets the user turn reminders on or off, pick weekdays and pick a time of day for them. onCreate
 * loads the stored flag, the day schedule and the time from RalvodorDataUtil into the checkboxes
 * and two time fields. The time picker only changes those fields and the button label. Nothing is
 * written back until onDestroy, which rebuilds the schedule from the checkboxes, stores all three
 * values and asks RemindersUtil to reschedule.
 */
package com.ralvodor.fitnessflow.menu;

import java.util.Calendar;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.RalvodorYouTubeBaseActivity;
import com.ralvodor.fitnessflow.utils.RemindersUtil;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.utils.RalvodorDataUtil;
import com.ralvodor.lib.utils.TimeUtil;

public class RemindersActivity extends RalvodorYouTubeBaseActivity {

	private CheckBox mRemindMeCheckBox;
	private CheckBox mSundayCheckBox;
	private CheckBox mMondayCheckBox;
	private CheckBox mTuesdayCheckBox;
	private CheckBox mWednesdayCheckBox;
	private CheckBox mThursdayCheckBox;
	private CheckBox mFridayCheckBox;
	private CheckBox mSaturdayCheckBox;
	private Button mHourOfDayButton;
	private int mReminderHour;
	private int mReminderMinutes;
	
	/**
	 * Builds the intent that opens this screen; SettingsActivity's reminders preference starts it
	 * through this method.
	 */
	public static Intent getStartIntent(Context context){
	    Intent i = new Intent(context, RemindersActivity.class);
	    // bring an already running instance of this activity to the front
	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.reminder_activity);

		// Stored values are read once here; later edits live only in the views and fields until
		// onDestroy.
		boolean remindersScheduled = RalvodorDataUtil.getFFRemindersScheduled(this);
		int schedule = RalvodorDataUtil.getFFReminderDays(this);		

		mRemindMeCheckBox = (CheckBox) findViewById(R.id.remind_me_checkbox);		
		mRemindMeCheckBox.setChecked(remindersScheduled);
		mRemindMeCheckBox.setOnCheckedChangeListener(mRemindMeCheckedChangeListener);
		
		mHourOfDayButton = (Button)findViewById(R.id.reminder_time_button);
		mHourOfDayButton.setOnClickListener(mHourOfDayClickListener);		
		
		mSundayCheckBox = (CheckBox) findViewById(R.id.sunday_checkbox);
		// Each day's checkbox is set by testing the stored schedule for that Calendar day
		// constant, the same constants readSchedule uses to rebuild it.
		mSundayCheckBox.setChecked(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.SUNDAY));
		mMondayCheckBox = (CheckBox) findViewById(R.id.monday_checkbox);
		mMondayCheckBox.setChecked(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.MONDAY));
		mTuesdayCheckBox = (CheckBox) findViewById(R.id.tuesday_checkbox);
		mTuesdayCheckBox.setChecked(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.TUESDAY));
		mWednesdayCheckBox = (CheckBox) findViewById(R.id.wednesday_checkbox);
		mWednesdayCheckBox.setChecked(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.WEDNESDAY));
		mThursdayCheckBox = (CheckBox) findViewById(R.id.thursday_checkbox);
		mThursdayCheckBox.setChecked(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.THURSDAY));		
		mFridayCheckBox = (CheckBox) findViewById(R.id.friday_checkbox);
		mFridayCheckBox.setChecked(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.FRIDAY));
		mSaturdayCheckBox = (CheckBox) findViewById(R.id.saturday_checkbox);
		mSaturdayCheckBox.setChecked(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.SATURDAY));

		// The time is stored as minutes since midnight. The default DEFAULT_REMINDER_TIME_OF_DAY_IN_MINS = 1080 gives 6:00 pm,
		// and a stored 1085 splits into hour 18, minutes 5.
		int reminderTimeInMins = RalvodorDataUtil.getFFReminderTime(this, RemindersUtil.DEFAULT_REMINDER_TIME_OF_DAY_IN_MINS); // default time is 6pm		
		mReminderHour = reminderTimeInMins / Constants.MINUTES_PER_HOUR;
		mReminderMinutes = reminderTimeInMins % Constants.MINUTES_PER_HOUR;		
		// Shows the loaded time on the button before the user can open the picker.
		updateReminderHour();
	}
	
	@Override
	protected void onDestroy() {
		// The whole screen is saved here in one step. The time is recombined from the two fields,
		// e.g. hour 18 and minutes 5 give 18 * 60 + 5 = 1085.
		int schedule = readSchedule();
		RalvodorDataUtil.setFFReminders(this, mRemindMeCheckBox.isChecked(), schedule, mReminderHour * Constants.MINUTES_PER_HOUR + mReminderMinutes);
		// Runs after the values are stored; the call receives only the context, not the new
		// schedule.
		RemindersUtil.rescheduleReminders(this);
		super.onDestroy();
	}
	
	/**
	 * Button text is the only display of the chosen time, so every change to the two time fields
	 * must be followed by this call.
	 */
	private void updateReminderHour() {
		mHourOfDayButton.setText(TimeUtil.getFullTimeString(mReminderHour, mReminderMinutes));		
	}
	
	/**
	 * Starts from 0, so with no day checked the stored schedule is 0. Each checked box adds its
	 * Calendar day through RemindersUtil, in Sunday to Saturday order.
	 */
	private int readSchedule() {
		int schedule = 0;
        if(mSundayCheckBox.isChecked()) {
            schedule = RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.SUNDAY);
        }
        if(mMondayCheckBox.isChecked()) {
            schedule = RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.MONDAY);
        }
        if(mTuesdayCheckBox.isChecked()) {
            schedule = RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.TUESDAY);
        }
        if(mWednesdayCheckBox.isChecked()) {
            schedule = RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.WEDNESDAY);
        }
        if(mThursdayCheckBox.isChecked()) {
            schedule = RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.THURSDAY);
        }
        if(mFridayCheckBox.isChecked()) {
            schedule = RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.FRIDAY);
        }
        if(mSaturdayCheckBox.isChecked()) {
            schedule = RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.SATURDAY);
        }
		return schedule;		
	}
	
	/**
	 * Does nothing on toggle; the checkbox's state is read directly in onDestroy instead.
	 */
	private final CheckBox.OnCheckedChangeListener mRemindMeCheckedChangeListener = 
			new CheckBox.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				}					
	};		
	/**
	 * Opens a picker seeded with the current hour and minutes; the false argument requests 12-hour
	 * display.
	 */
	private final View.OnClickListener mHourOfDayClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			TimePickerDialog tpd = new TimePickerDialog(RemindersActivity.this, 
													mOnTimeSetListener, mReminderHour, mReminderMinutes, false);
			tpd.show();
		}
	};
	
	/**
	 * Copies the picked time into the fields and refreshes the label; the value is stored only
	 * when the activity is destroyed.
	 */
	private final TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener(){	
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mReminderHour = hourOfDay;
			mReminderMinutes = minute;
			updateReminderHour();
		}
	};
}
