/*
 * Builds program templates and instances from hand-made JSON and checks what ProgramTemplate,
 * ProgramInstance, ProgramUtil and ProgramTemplateUtil derive from them: texts, grouping by day,
 * each workout's status, progress and dates. instance() anchors the start three days before today,
 * so day offset 2 is yesterday, 3 is today and 5 is two days ahead. setUp boots AppHost before
 * each test and keeps the application as the context for string resources.
 */
package com.ralvodor.lib.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ProgressBar;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.ProgramTemplateUtil;
import com.ralvodor.lib.utils.ProgramUtil;
import com.ralvodor.lib.utils.ProgramUtil.WorkoutInstanceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Program templates and instances parsed, scheduled and tracked. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
	private Context mContext;

	@Before
	public void setUp() {
		AppHost.boot();
		mContext = RuntimeEnvironment.getApplication();
	}

	/**
	 * A workout overview: id, title and length in seconds.
	 */
	static JSONObject overview(int id, String title, int seconds) throws Exception {
		return new JSONObject().put("id", id).put("title", title).put("total_seconds", seconds);
	}

	/**
	 * Template 3 over 28 days: two workouts on day 0, one on day 2, and three goals, one with an
	 * empty name.
	 */
	static JSONObject templateJson() throws Exception {
		return new JSONObject().put("id", 3).put("name", "Strong in 4 weeks").put("num_days", 28)
				.put("difficulty_id", 2)
				.put("program_template_workouts", new JSONArray()
						.put(new JSONObject().put("id", 1).put("day_offset", 0).put("workout_overview", overview(11, "Legs", 1800)))
						.put(new JSONObject().put("id", 2).put("day_offset", 0).put("workout_overview", overview(12, "Core", 2700)))
						.put(new JSONObject().put("id", 3).put("day_offset", 2).put("workout_overview", overview(13, "Arms", 1800))))
				.put("program_template_goals", new JSONArray()
						.put(new JSONObject("{\"id\":1,\"program_goal\":{\"name\":\"Strength\"}}"))
						.put(new JSONObject("{\"id\":2,\"program_goal\":{\"name\":\"\"}}"))
						.put(new JSONObject("{\"id\":3,\"program_goal\":{\"name\":\"Endurance\"}}")));
	}

	/** Started three days ago (local noon); each entry is {day offset, completed, skipped}. */
	static ProgramInstance instance(int[]... workouts) throws Exception {
		Calendar start = Calendar.getInstance();
		// Only the hour is set; minutes and seconds stay as they are now.
		start.set(Calendar.HOUR_OF_DAY, 12);
		start.add(Calendar.DAY_OF_YEAR, -3);
		JSONArray piws = new JSONArray();
		for (int[] w : workouts) {
			// Ids run 1, 2, 3 in argument order; 1 in w[1] marks completed and 1 in w[2] skipped;
			// each overview id is 20 plus the day offset.
			piws.put(new JSONObject().put("id", piws.length() + 1).put("day_offset", w[0])
					.put("completed", w[1] == 1).put("skipped", w[2] == 1)
					.put("workout_overview", overview(20 + w[0], "Day " + w[0], 1200)));
		}
		// Minute of day 450 is 7:30 AM, the time the scheduled-time text shows.
		return new ProgramInstance(new JSONObject().put("id", 9).put("device_notifs_enabled", true)
				.put("user", new JSONObject("{\"id\":5}")).put("program_template", templateJson())
				.put("start_date", DateUtil.formatGmtDateTime(start.getTime()))
				.put("workout_start_minute_of_day", 450).put("program_instance_workouts", piws));
	}

	@Test
	public void templateParsesWithItsTexts() throws Exception {
		ProgramTemplate t = new ProgramTemplate(templateJson().toString());
		// 28 days is exactly 4 weeks.
		assertEquals("4 weeks", t.getDurationAsString(false));
		assertEquals("3 workouts", t.getNumWorkoutsString());
		// The goal with an empty name is left out of the list.
		assertEquals("Strength, Endurance", t.getGoalsString());
		// Difficulty id 2 yields the moderate text.
		assertEquals(mContext.getString(com.ralvodor.lib.R.string.moderate), t.getDifficultyAsString(false));
		// 1800 + 2700 + 1800 = 6300 s; / 3 = 2100 s; / 60 = 35 minutes, all in integer division.
		assertEquals((1800 + 2700 + 1800) / 3 / 60, t.getAverageWorkoutMinutes());
		// Day 0 keeps its two workouts in JSON order.
		assertEquals(Arrays.asList("Legs", "Core"), titles(t.getWorkoutsByDay().get(0)));
		assertEquals(Arrays.asList("Arms"), titles(t.getWorkoutsByDay().get(2)));
		assertEquals("http://localhost:8089/programs/3", t.webUrl());
		assertEquals("http://localhost:8089/programs/3.json", t.getShowProgramUrlAsString());

		// durations: whole weeks, up to two weeks in days, beyond that rounded up to weeks
		assertEquals("10 days", ProgramUtil.getDurationAsString(mContext, 10, false));
		assertEquals("2 weeks", ProgramUtil.getDurationAsString(mContext, 14, false));
		// true selects the short unit: 15 days rounds up to 3 wks.
		assertEquals("3 wks", ProgramUtil.getDurationAsString(mContext, 15, true));
	}

	private static List<String> titles(List<WorkoutOverview> overviews) {
		List<String> out = new ArrayList<>();
		for (WorkoutOverview o : overviews) {
			out.add(o.mTitle);
		}
		return out;
	}

	@Test
	public void instanceTracksScheduleAndProgress() throws Exception {
		// day 0 done, day 1 skipped, day 2 (yesterday) missed, day 3 today, day 5 ahead
		ProgramInstance p = instance(new int[] {0, 1, 0}, new int[] {1, 0, 1}, new int[] {2, 0, 0},
				new int[] {3, 0, 0}, new int[] {5, 0, 0});
		// One completed plus one skipped makes 2.
		assertEquals(2, p.getNumWorkoutsSkippedOrCompleted());
		ProgressBar bar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		ProgramUtil.setProgramProgressPercent(p, bar);
		// The bar's maximum is the 5 workouts and its progress the 2 done or skipped.
		assertEquals(5, bar.getMax());
		assertEquals(2, bar.getProgress());

		List<WorkoutInstanceStatus> statuses = new ArrayList<>();
		for (ProgramInstanceWorkout w : p.mProgramInstanceWorkouts) {
			statuses.add(ProgramUtil.getWorkoutInstanceStatus(p, w));
		}
		assertEquals(Arrays.asList(WorkoutInstanceStatus.COMPLETE, WorkoutInstanceStatus.SKIPPED,
				WorkoutInstanceStatus.MISSED, WorkoutInstanceStatus.UPCOMING, WorkoutInstanceStatus.UPCOMING), statuses);
		assertTrue(p.hasMissedWorkout());
		// The next workout is the earliest unresolved one, day 2, even though it lies in the past.
		assertEquals(2, p.getNextProgramWorkout().mDayOffset);
		assertFalse(p.isNextWorkoutToday());
		// Day 2 is yesterday and minute 450 gives 7:30 AM.
		assertEquals("Next workout: Yesterday at 7:30 AM", p.getScheduledWorkoutTime(mContext));
		// Offsets 0 to 5 span 6 days.
		assertEquals(6, p.getTotalNumberOfDays());
		Calendar end = Calendar.getInstance();
		end.setTime(p.getCompletionDate());
		Calendar today = Calendar.getInstance();
		// Completion is the start plus 6 days: today − 3 + 6 = today + 3, the day after the last
		// workout.
		today.add(Calendar.DAY_OF_YEAR, 3);
		assertEquals(today.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
		assertEquals(mContext.getString(com.ralvodor.lib.R.string.program_status_workout_skipped),
				ProgramUtil.getMessageForStatus(mContext, p, p.mProgramInstanceWorkouts.get(1), WorkoutInstanceStatus.SKIPPED));
		// The short link is built from instance id 9.
		assertEquals("http://localhost:8089/pi/9", p.shortUrl());
	}

	@Test
	public void progressStartsAtTheFloorBeforeTheFirstWorkout() throws Exception {
		ProgressBar bar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		// Neither workout is done or skipped, and the first falls on day 4.
		ProgramUtil.setProgramProgressPercent(instance(new int[] {4, 0, 0}, new int[] {6, 0, 0}), bar);
		assertEquals(100, bar.getMax());
		// Before the first workout the bar switches to a 100 scale and shows the
		// MIN_PERCENT_PROGRESS floor instead of a count.
		assertEquals(ProgramUtil.MIN_PERCENT_PROGRESS, bar.getProgress());
	}

	@Test
	public void calendarWeeksRunSundayToSaturday() throws Exception {
		Calendar wednesday = Calendar.getInstance();
		// 30 April 2014 was a Wednesday.
		wednesday.set(2014, Calendar.APRIL, 30, 12, 0, 0);
		List<ProgramTemplateWorkout> workouts = new ArrayList<>();
		workouts.add(new ProgramTemplateWorkout(new JSONObject().put("id", 1).put("day_offset", 10)
				.put("workout_overview", overview(1, "A", 60))));
		// Offset 10 lands on Saturday 10 May, so the weeks of 27 April and 4 May suffice: 2.
		assertEquals(2, ProgramTemplateUtil.getNumFullWeeksToShow(workouts, wednesday.getTime()));
		// Offset 11 is Sunday 11 May, opening a third week; the count reads mDayOffsetTemp rather
		// than the parsed offset.
		workouts.get(0).mDayOffsetTemp = 11;
		assertEquals(3, ProgramTemplateUtil.getNumFullWeeksToShow(workouts, wednesday.getTime()));
	}
}
