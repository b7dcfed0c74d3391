/*
 * Checks how a FitnessSession and a FitnessHistory survive conversion to JSON, and how CacheUtil
 * reads and rewrites the saved history file. Sessions are built from exercises with known
 * durations so totals and the longest exercise can be checked by arithmetic. History edits return
 * new histories that are then round-tripped through their JSON string before checking. The cache
 * part saves a history, adds a note to its last session, then writes a file the parser rejects to
 * show that later cache calls leave such a file unchanged.
 */
package com.ralvodor.fitnessflow.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.ralvodor.fitnessflow.utils.CacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The saved-workout rules History and the Summary rest on: sessions and the history in JSON. */
@RunWith(RobolectricTestRunner.class)
public class FitnessHistoryTest {

	/**
	 * Builds a finished-workout session with one exercise per argument: ids and titles are
	 * numbered from 1 and each gets its duration in seconds, so session(30, 45, 20) totals 95
	 * seconds.
	 */
	private static FitnessSession session(int... secs) throws JSONException {
		List<ExerciseInfo> exercises = new ArrayList<ExerciseInfo>();
		for (int i = 0; i < secs.length; i++) {
			ExerciseInfo info = new ExerciseInfo(new BaseExerciseInfo(i + 1, "Exercise " + (i + 1), "vid" + (i + 1)));
			info.setDurationSecs(secs[i]);
			exercises.add(info);
		}
		return FitnessSession.createPostWorkoutSession(exercises, null, "http://img/1.png");
	}

	@Test
	public void sessionSurvivesItsJsonWithTotalsTitleAndNote() throws Exception {
		// Round-trips the session through its JSON string, so every later check covers both
		// writing and reading.
		FitnessSession read = new FitnessSession(session(30, 45, 20).getJSONString());
		assertEquals(FitnessSession.EXTRA_LITE_APP, read.getSessionType());
		assertEquals(95, read.getSessionDuration());
		assertEquals(3, read.getNumExercises());
		// Durations are 30, 45 and 20, so the longest is the second exercise at 45 seconds.
		assertEquals("Exercise 2", read.getLongestExercise().getTitle());
		assertEquals("vid2", read.getThumbnailUrl()); // no thumbnail stored: the longest exercise's video
		assertEquals("http://img/1.png", read.getImageUrl());
		assertEquals("", read.getNote());
		// An empty session has no exercises to fall back on, so its thumbnail is null.
		assertNull(FitnessSession.getEmptySession().getThumbnailUrl());

		// Title and note helpers each return a session; chaining them and round-tripping again
		// shows both fields are stored and the duration is unaffected.
		FitnessSession edited = FitnessSession.addNoteToSession(FitnessSession.addTitleToSession(read, "Legs"), "hard");
		FitnessSession again = new FitnessSession(edited.getJSONString());
		assertEquals("Legs", again.getSessionTitle());
		assertEquals("hard", again.getNote());
		assertEquals(95, again.getSessionDuration());

		// The session_note key is required when parsing, so removing it must make the constructor
		// throw JSONException.
		JSONObject noNote = new JSONObject(read.getJSONString());
		noNote.remove("session_note");
		try {
			new FitnessSession(noNote);
			fail("a session without its note is refused");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void historyAddsReplacesDeletesAndIsSavedInTheCache() throws Exception {
		// The cache calls below run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FitnessHistory history = FitnessHistory.getEmptyHistory();
		// Trace: adding at 0, 1 and 2 gives durations [30, 60, 90]; adding 40 at index 1 replaces
		// 60, giving [30, 40, 90]; deleting index 0 leaves [40, 90].
		history = FitnessHistory.addSessionToHistory(history, session(30), 0);
		history = FitnessHistory.addSessionToHistory(history, session(60), 1);
		history = FitnessHistory.addSessionToHistory(history, session(90), 2);
		history = FitnessHistory.addSessionToHistory(history, session(40), 1);
		history = FitnessHistory.deleteSessionFromHistory(history, 0);
		history = new FitnessHistory(history.getJSONString());
		assertEquals(2, history.getHistorySize());
		assertEquals(40, history.getSession(0).getSessionDuration());
		assertEquals(90, history.getSession(1).getSessionDuration());
		// Reading past the end returns null rather than throwing.
		assertNull(history.getSession(2));
		// Deleting an index outside the history leaves its size unchanged.
		assertEquals(2, FitnessHistory.deleteSessionFromHistory(history, 5).getHistorySize());

		CacheUtil.saveFitnessHistory(history);
		// The note goes to the last session in the list, so session 1 gets it and session 0 keeps
		// an empty note.
		CacheUtil.saveNoteToMostRecentSession("last one");
		FitnessHistory saved = CacheUtil.getFitnessHistory();
		assertEquals(2, saved.getHistorySize());
		assertEquals("", saved.getSession(0).getNote());
		assertEquals("last one", saved.getSession(1).getNote());

		// With an empty history there is no session to annotate, so saving a note must not create
		// one.
		CacheUtil.saveFitnessHistory(FitnessHistory.getEmptyHistory());
		CacheUtil.saveNoteToMostRecentSession("nothing to note");
		assertEquals(0, CacheUtil.getFitnessHistory().getHistorySize());

		// a history file the parser refuses is left as it is
		JSONObject refused = new JSONObject().put("fitness_history", new JSONArray().put(new JSONObject()));
		CacheUtil.writeJsonToFile(new File(CacheUtil.getMainCacheDirectory() + CacheUtil.FITNESS_HISTORY_FILE_NAME), refused);
		assertNull(CacheUtil.getFitnessHistory());
		// Adding a session cannot build on an unreadable history, and the file stays refused
		// rather than being replaced with a new one.
		CacheUtil.saveNewSessionToHistory(session(30));
		assertNull(CacheUtil.getFitnessHistory());
	}
}
