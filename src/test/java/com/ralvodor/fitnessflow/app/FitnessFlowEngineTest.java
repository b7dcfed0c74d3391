/*
 * Checks the engine's timing rules directly, and the service's cue timing through reflection. The
 * elapse helper fakes passing time by moving the engine's two private clock marks back, so no test
 * waits on real time and each step is exact. idsAndSecs flattens completed exercises into id,
 * seconds pairs, so one assertEquals compares the whole list. The replay test builds a recorded
 * session of 30 s and 45 s. The service test boots AppHost, reaches the engine and sound pool by
 * reflection, and reads which cue resource was played.
 */
package com.ralvodor.fitnessflow.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.ExerciseInfo;
import com.ralvodor.fitnessflow.data.FitnessSession;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The timing rules under the workout: the engine counts each exercise's seconds without its
 * pauses, drops exercises under 5 s, and in replay takes the recorded seconds; the service plays
 * the time-elapsed cue at its second; a replay session maps a time to its exercise.
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessFlowEngineTest {

	/**
	 * Two fixed exercises. Their ids, 101 and 102, are the ones that appear in the expected id
	 * lists.
	 */
	private static final BaseExerciseInfo A = new BaseExerciseInfo(101, "Push-ups", "FFpushups01");
	private static final BaseExerciseInfo B = new BaseExerciseInfo(102, "Squats", "FFsquats001");

	/** Moves the engine's clock marks back, as if the given seconds had passed. */
	private static void elapse(FitnessFlowEngine engine, int secs) throws Exception {
		for (String name : new String[] { "mStartCurExerciseMS", "mCurExerciseStartPauseMS" }) {
			Field f = FitnessFlowEngine.class.getDeclaredField(name);
			f.setAccessible(true);
			long ms = f.getLong(engine);
			// Only marks that are set get shifted; a zero mark stays zero instead of turning
			// negative.
			if (ms != 0) {
				// The multiplication is done in long. For example, 31 s moves a mark back 31000
				// ms.
				f.setLong(engine, ms - secs * 1000L);
			}
		}
	}

	private static List<Integer> idsAndSecs(List<ExerciseInfo> done) {
		// The array is twice the list's size: slot 2i holds the id and slot 2i+1 the seconds, so
		// one exercise of 6 s gives [101, 6].
		Integer[] out = new Integer[done.size() * 2];
		for (int i = 0; i < done.size(); i++) {
			out[2 * i] = done.get(i).getId();
			out[2 * i + 1] = done.get(i).getDurationSecs();
		}
		return Arrays.asList(out);
	}

	@Test
	public void exerciseTimeLeavesOutPausesAndUnder5sIsDroppedOnFinish() throws Exception {
		FitnessFlowEngine engine = new FitnessFlowEngine();
		engine.startExercise(A);
		elapse(engine, 4);
		engine.goInactive();
		elapse(engine, 10); // paused 10 s
		engine.startExercise(A); // resumes
		elapse(engine, 2);
		// The 4 s before the pause plus the 2 s after it make 6; the 10 s spent paused are not
		// counted.
		assertEquals(6, engine.getCurExerciseDuration());

		engine.startExercise(B);
		elapse(engine, 4); // too short
		engine.stop();
		// B ran only 4 s, under the 5 s minimum, so the expected list holds A alone at 6 s.
		assertEquals(Arrays.asList(101, 6), idsAndSecs(engine.getCompletedExercisesList()));
		assertEquals(6, engine.getCompletedExerciseDuration());
		assertEquals(0, engine.getCurExerciseDuration());

		engine.goInactive(); // a pause after the finish, e.g. the screen backgrounded
		engine.startExercise(B);
		// After stop, a further start adds nothing, and the list still reads 101, 6.
		assertTrue(engine.isFinished());
		assertEquals(Arrays.asList(101, 6), idsAndSecs(engine.getCompletedExercisesList()));
	}

	@Test
	public void replayTakesTheRecordedSecondsAndMapsTimesToExercises() throws Exception {
		ExerciseInfo a = new ExerciseInfo(A);
		a.setDurationSecs(30);
		ExerciseInfo b = new ExerciseInfo(B);
		b.setDurationSecs(45);
		FitnessSession session = FitnessSession.createPostWorkoutSession(Arrays.asList(a, b), null, null);
		assertEquals(0, session.getIndexAtTime(0));
		assertEquals(0, session.getIndexAtTime(29));
		// Recorded times of 30 s and 45 s give spans 0–29 and 30–74. The total, 75, is already
		// outside, and so is -1.
		assertEquals(1, session.getIndexAtTime(30));
		assertEquals(1, session.getIndexAtTime(74));
		for (int outside : new int[] { -1, 75 }) {
			try {
				session.getIndexAtTime(outside);
				fail("no exercise at " + outside);
			} catch (IllegalArgumentException expected) {
			}
		}

		FitnessFlowEngine engine = new FitnessFlowEngine();
		engine.setReplaySession(session);
		engine.startExercise(A);
		elapse(engine, 31);
		engine.startExercise(B);
		// Replay is expected to use the recorded seconds: A ran 31 s by the clock but is saved as
		// 30, and B is saved as 45.
		engine.stop(); // 0 s by the clock, kept with its recorded 45
		assertEquals(Arrays.asList(101, 30, 102, 45), idsAndSecs(engine.getCompletedExercisesList()));
		assertEquals(75, engine.getCompletedExerciseDuration());
	}

	@Test
	public void serviceSaysTheTimeElapsedAtItsSecondAndLoadsTheNext() throws Exception {
		FitnessFlowService service = AppHost.boot();
		try {
			service.onStartCommand(FitnessFlowService.getStartFitnessFlowIntent(RuntimeEnvironment.getApplication(), null), 0, 1);
			// as the workout screen does: prepared when its video loads, started when it plays
			service.prepareNextExercise(101);
			service.startExercise(101);
			Field e = FitnessFlowService.class.getDeclaredField("mEngine");
			e.setAccessible(true);
			FitnessFlowEngine engine = (FitnessFlowEngine) e.get(service);
			Field p = FitnessFlowService.class.getDeclaredField("mSoundPool");
			p.setAccessible(true);
			ShadowSoundPool sounds = shadowOf((SoundPool) p.get(service));

			// Moving the start mark 30 s back triggers the 30 s cue. Another 15 s gives 45 s with
			// no cue, and 15 more gives 60 s and the one-minute cue.
			elapse(engine, 30);
			assertTrue(service.playTimeElapsedSound() != 0);
			assertTrue(sounds.wasResourcePlayed(R.raw.time_30_seconds_elapsed));
			elapse(engine, 15);
			assertEquals("no cue at 45 s", 0, service.playTimeElapsedSound());
			elapse(engine, 15);
			assertTrue(service.playTimeElapsedSound() != 0);
			assertTrue(sounds.wasResourcePlayed(R.raw.time_1_minute_elapsed));
		} finally {
			// The finally block cancels the workout and destroys the service even when an
			// assertion above fails.
			service.cancelFitnessFlow();
			AppHost.service.destroy();
		}
	}
}
