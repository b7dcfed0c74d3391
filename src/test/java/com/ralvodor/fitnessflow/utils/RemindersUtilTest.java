/*
 * Tests RemindersUtil's weekday bit mask, in which Calendar day d sets bit d − 1 (Sunday 1,
 * Wednesday 8, Saturday 64, all seven 127), and rescheduleReminders, which turns the settings
 * stored by RalvodorDataUtil.setFFReminders into alarms read back through Robolectric's
 * ShadowAlarmManager. Each scenario stores new settings and reschedules, and the counts show that
 * each call replaces the alarms the previous one left.
 */
package com.ralvodor.fitnessflow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.ralvodor.lib.utils.RalvodorDataUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The rules reminders rest on: the weekday bit mask and when the next alarms fall. */
@RunWith(RobolectricTestRunner.class)
public class RemindersUtilTest {

	/**
	 * Milliseconds per minute, for the time windows.
	 */
	private static final long MINUTE = 60 * 1000L;

	@Test
	public void dayMaskHasOneBitPerWeekday() {
		int schedule = RemindersUtil.addDayOfWeekToSchedule(0, Calendar.SUNDAY);
		assertEquals(1, schedule);
		schedule = RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.WEDNESDAY);
		// Sunday's 1 combined with Wednesday's 8 gives 9.
		assertEquals(9, schedule);
		// Adding a day already present leaves the mask unchanged.
		assertEquals(9, RemindersUtil.addDayOfWeekToSchedule(schedule, Calendar.WEDNESDAY));
		// Days outside 1 to 7, here 0 and 8, are ignored.
		assertEquals(9, RemindersUtil.addDayOfWeekToSchedule(schedule, 0));
		assertEquals(9, RemindersUtil.addDayOfWeekToSchedule(schedule, 8));
		assertEquals(64, RemindersUtil.addDayOfWeekToSchedule(0, Calendar.SATURDAY));

		assertTrue(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.SUNDAY));
		assertTrue(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.WEDNESDAY));
		assertFalse(RemindersUtil.scheduleHasDayOfWeek(schedule, Calendar.MONDAY));
		// Out-of-range days report absent even with all seven bits set.
		assertFalse(RemindersUtil.scheduleHasDayOfWeek(127, 0));
		assertFalse(RemindersUtil.scheduleHasDayOfWeek(127, 8));
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			assertTrue(RemindersUtil.scheduleHasDayOfWeek(127, day));
		}
	}

	@Test
	public void alarmsFallOnTheChosenDaysAtTheNextReminderTime() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		// Minutes since local midnight at the moment the test starts.
		int nowMins = RemindersUtil.getTimeOfDayInMins(Calendar.getInstance());

		// every day, a minute ago: the first alarm is tomorrow, one a day after it
		RalvodorDataUtil.setFFReminders(app, true, 127, Math.max(0, nowMins - 1));
		// Taken after storing the settings and before rescheduling, as the base for the windows.
		long now = System.currentTimeMillis();
		RemindersUtil.rescheduleReminders(app);
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// Mask 127 sets all seven days, one alarm for each.
		assertEquals(7, scheduled.size());
		long first = alarms.getNextScheduledAlarm().triggerAtTime;
		// A time a minute past means the next one is about 23 h 59 min away, inside the 22 to 24 h
		// window.
		assertTrue(first - now > 22 * 60 * MINUTE && first - now <= 24 * 60 * MINUTE);
		// RTC, as opposed to RTC_WAKEUP.
		assertEquals(AlarmManager.RTC, alarms.getNextScheduledAlarm().type);

		// every day, in two minutes: the first alarm is today (tomorrow only past midnight)
		RalvodorDataUtil.setFFReminders(app, true, 127, (nowMins + 2) % (24 * 60));
		now = System.currentTimeMillis();
		RemindersUtil.rescheduleReminders(app);
		assertEquals(7, alarms.getScheduledAlarms().size());
		first = alarms.getNextScheduledAlarm().triggerAtTime;
		// Two minutes ahead plus the seconds already past in the current minute stays under three.
		assertTrue(first - now > 0 && first - now <= 3 * MINUTE);

		// Monday and Friday at 7:30: two alarms, on those days, within the week
		int monFri = RemindersUtil.addDayOfWeekToSchedule(
				RemindersUtil.addDayOfWeekToSchedule(0, Calendar.MONDAY), Calendar.FRIDAY);
		// 7 × 60 + 30 = 450 minutes after midnight, that is 7:30.
		RalvodorDataUtil.setFFReminders(app, true, monFri, 7 * 60 + 30);
		RemindersUtil.rescheduleReminders(app);
		Set<Integer> days = new HashSet<Integer>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Calendar when = Calendar.getInstance();
			when.setTimeInMillis(alarm.triggerAtTime);
			days.add(when.get(Calendar.DAY_OF_WEEK));
			assertEquals(7 * 60 + 30, RemindersUtil.getTimeOfDayInMins(when));
			// Each alarm falls after now and within the coming seven days.
			assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 7 * AlarmManager.INTERVAL_DAY);
		}
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY)), days);

		// switched off: the alarms are cleared
		RalvodorDataUtil.setFFReminders(app, false, monFri, 7 * 60 + 30);
		RemindersUtil.rescheduleReminders(app);
		// With reminders switched off, every alarm is removed and none set.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
