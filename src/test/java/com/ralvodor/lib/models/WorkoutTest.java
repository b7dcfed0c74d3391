/*
 * Tests that build workouts from JSON, read back their derived counts and times, round-trip them
 * through generateJSONObject, validate them, build their links and share texts, and edit them
 * through WorkoutMutator. Each test boots AppHost and uses a bare Activity only as a Context for
 * string resources. workoutJson turns compact set strings into workout JSON, and titles and
 * unrolledTitles flatten a result into plain lists for comparison. signIn replaces the app
 * interface with a proxy so that WorkoutMutator sees a chosen current user.
 */
package com.ralvodor.lib.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.RalvodorApplication.IRalvodorApp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Workouts parsed, serialised, validated, linked and edited through WorkoutMutator. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
	private Activity mActivity;

	@Before
	public void setUp() {
		AppHost.boot();
		// get() without setup() returns the activity without running its lifecycle, which is
		// enough here because it serves only for getString, validate and the share helpers.
		mActivity = Robolectric.buildActivity(Activity.class).get();
	}

	/** A workout JSON with the given sets, each "reps:title/seconds,title/seconds". */
	static JSONObject workoutJson(String title, String... sets) throws Exception {
		// Every workout built here gets id 7, which the link assertions depend on.
		StringBuilder sb = new StringBuilder("{\"id\":7,\"title\":\"" + title + "\",\"interval_sets\":[");
		for (int s = 0; s < sets.length; s++) {
			// The limit -1 keeps a trailing empty string, so "1:" splits into ["1", ""] rather
			// than ["1"]; without it repsAndIntervals[1] would throw for a set with no exercises.
			String[] repsAndIntervals = sets[s].split(":", -1);
			sb.append(s > 0 ? "," : "").append("{\"interval_repetitions\":").append(repsAndIntervals[0])
					.append(",\"intervals\":[");
			// An empty exercise part gives an empty intervals array, which is how
			// validateNamesTheFirstProblem builds an empty set.
			String[] intervals = repsAndIntervals[1].isEmpty() ? new String[0] : repsAndIntervals[1].split(",");
			for (int i = 0; i < intervals.length; i++) {
				// Each "title/seconds" item becomes one interval; for example "A/30" yields
				// {"title":"A","seconds":30}.
				String[] ex = intervals[i].split("/");
				sb.append(i > 0 ? "," : "").append("{\"title\":\"").append(ex[0]).append("\",\"seconds\":")
						.append(ex[1]).append('}');
			}
			sb.append("]}");
		}
		// For example, workoutJson("T", "1:A/30") gives
		// {"id":7,"title":"T","interval_sets":[{"interval_repetitions":1,"intervals":[{"title":"A","seconds":30}]}]}.
		return new JSONObject(sb.append("]}").toString());
	}

	/** The titles of each set's exercises, e.g. [[A, B], [C]]. */
	static List<List<String>> titles(WorkoutObject w) {
		// There is one inner list per set, in set order, and an empty set gives an empty inner
		// list, as the mutator assertions expect.
		List<List<String>> out = new ArrayList<>();
		for (ExerciseSet set : w.mExerciseSets) {
			List<String> names = new ArrayList<>();
			for (Exercise e : set.mExercises) {
				names.add(e.getTitle());
			}
			out.add(names);
		}
		return out;
	}

	@Test
	public void parsesAndSerialisesAWorkout() throws Exception {
		// Two sets: 2 rounds of A (30 s) and B (20 s), then 3 rounds of C (10 s).
		JSONObject json = workoutJson("Circuit", "2:A/30,B/20", "3:C/10");
		json.put("created_at", "2014-05-01T18:30:00Z").put("difficulty_id", 2).put("guid", "g-1")
				.put("user", new JSONObject("{\"id\":5,\"login_slug\":\"jo\"}"))
				.put("speakers", new org.json.JSONArray("[{\"id\":3,\"name\":\"Ann\",\"uses_playlist\":true}]"));
		WorkoutObject w = new WorkoutObject(json.toString());
		// Unique exercises are A, B and C, so 3. The total played is 2 × 2 + 3 × 1 = 7, and the
		// time is 2 × (30 + 20) + 3 × 10 = 130 seconds.
		assertEquals(3, w.mNumberOfUniqueExercises);
		assertEquals(7, w.mTotalNumberOfExercises);
		assertEquals(2 * 50 + 3 * 10, w.mTotalTimeInSeconds);
		// The unrolled order plays all rounds of one set before the next set begins: A B A B, then
		// C C C.
		assertEquals(Arrays.asList("A", "B", "A", "B", "C", "C", "C"), unrolledTitles(w));
		// created_at is read as a UTC instant, so the comparison is done in epoch milliseconds.
		assertEquals(java.time.Instant.parse("2014-05-01T18:30:00Z").toEpochMilli(), w.getCreatedAt().getTime());
		assertTrue(w.hasRemoteSpeakers());

		// The workout is parsed again from its own output, and the two outputs are compared to
		// check that serialisation is stable across one parse.
		WorkoutObject again = new WorkoutObject(w.generateJSONObject());
		assertEquals(w.generateJSONObject().toString(), again.generateJSONObject().toString());
		assertEquals(5, again.getUser().mId);
		// created_at is written back in the same UTC text form it was read in.
		assertEquals("2014-05-01T18:30:00Z", again.generateJSONObject().getString("created_at"));

		// the update body keeps only what the server may change
		JSONObject update = w.getJsonForRemoteUpdate().getJSONObject("interval_timer");
		assertTrue(update.has("interval_sets") && update.has("guid") && update.has("difficulty_id"));
		assertTrue(!update.has("user") && !update.has("speakers") && !update.has("created_at"));
	}

	/**
	 * Lists exercise titles in play order, with each round repeated.
	 */
	private static List<String> unrolledTitles(WorkoutObject w) {
		List<String> out = new ArrayList<>();
		for (Exercise e : w.mUnrolledExercises) {
			out.add(e.getTitle());
		}
		return out;
	}

	@Test
	public void validateNamesTheFirstProblem() throws Exception {
		// validate returns null for a valid workout and otherwise a message. Together with the
		// 4-second and 18001-second cases below, this shows durations of 5 and 18000 seconds
		// accepted.
		assertNull(new WorkoutObject(workoutJson("Fine", "1:A/5,B/18000")).validate(mActivity));
		// Each of the following workouts has a single problem, so each assertion pins the message
		// for that problem.
		assertEquals(mActivity.getString(R.string.new_workout_please_enter_a_workout_name),
				new WorkoutObject(workoutJson("", "1:A/30")).validate(mActivity));
		assertEquals(mActivity.getString(R.string.new_workout_please_add_at_least_one_exercise),
				new WorkoutObject(workoutJson("T")).validate(mActivity));
		// A set of 501 rounds is rejected.
		assertEquals(mActivity.getString(R.string.new_workout_invalid_number_of_reps),
				new WorkoutObject(workoutJson("T", "501:A/30")).validate(mActivity));
		// The second set, built from "1:", has no exercises even though the first set is valid.
		assertEquals(mActivity.getString(R.string.new_workout_empty_set),
				new WorkoutObject(workoutJson("T", "1:A/30", "1:")).validate(mActivity));
		assertEquals(mActivity.getString(R.string.new_workout_exercise_duration_too_short),
				new WorkoutObject(workoutJson("T", "1:A/30,B/4")).validate(mActivity));
		assertEquals(mActivity.getString(R.string.new_workout_exercise_duration_too_long),
				new WorkoutObject(workoutJson("T", "1:A/18001")).validate(mActivity));
	}

	@Test
	public void linksAndShareTexts() throws Exception {
		WorkoutObject w = new WorkoutObject(workoutJson("Circuit", "1:A/30"));
		// The full link is built from id 7. With a source, a src query parameter is appended.
		assertEquals("http://localhost:8089/workouts/7", w.webUrl());
		assertEquals("http://localhost:8089/workouts/7?src=mail", w.webUrl("mail"));
		// The Twitter text uses the short link form with the id, not the full workout link.
		assertEquals("Check out this workout: Circuit http://localhost:8089/w/7", w.getTwitterShareMessage(mActivity));
		// an unsaved workout is linked by its guid
		JSONObject unsaved = workoutJson("New", "1:A/30").put("id", 0).put("guid", "abc-123");
		assertEquals("http://localhost:8089/w/abc-123", new WorkoutObject(unsaved).shortUrl());

		Bundle post = new Bundle();
		// The JSON has no image, and the post picture comes out as the default thumbnail.
		w.setFacebookPostParams(mActivity, post, null);
		assertEquals("Circuit", post.getString("name"));
		assertEquals("http://localhost:8089/w/7", post.getString("link"));
		assertEquals("http://localhost:8089/images/default_workout_thumbnail.png", post.getString("picture"));
		assertEquals(mActivity.getString(R.string.facebook_share_workout_description), post.getString("description"));
	}

	@Test
	public void mutatorEditsACopy() throws Exception {
		User me = new User(new JSONObject("{\"id\":77,\"login_slug\":\"me\"}"));
		// newWorkoutForEditing reads the current user, so user 77 must be in place first; the
		// assertion on user_id shows it.
		signIn(me);
		WorkoutObject fresh = WorkoutMutator.newWorkoutForEditing();
		assertEquals(0, fresh.getId());
		assertEquals(77, fresh.generateJSONObject().getLong("user_id"));
		assertEquals(1, fresh.mExerciseSets.size());

		WorkoutObject w = new WorkoutObject(workoutJson("Circuit", "2:A/30,B/20", "3:C/10"));
		// The copy is unsaved (id 0), records the source id 7 as its parent and gets a guid of its
		// own.
		WorkoutObject copy = WorkoutMutator.copyWorkoutForEditing(w);
		assertEquals(0, copy.getId());
		assertEquals(7, copy.generateJSONObject().getInt("parent_interval_timer_id"));
		assertNotEquals(w.getGuid(), copy.getGuid());

		Exercise d = new Exercise(Exercise.jsonForExercise("D", "", 45, null, null, null));
		// Every mutator result is reassigned because a call may return a new object;
		// updateWorkoutDifficulty below is shown to return the same one. Here D is appended to set
		// 1, the second set.
		w = WorkoutMutator.addExerciseToSet(w, 1, d);
		assertEquals(Arrays.asList(Arrays.asList("A", "B"), Arrays.asList("C", "D")), titles(w));
		// Replaces the exercise at index 1 of set 0 (B) with D.
		w = WorkoutMutator.updateExerciseInSet(w, 0, d, 1);
		assertEquals(Arrays.asList(Arrays.asList("A", "D"), Arrays.asList("C", "D")), titles(w));
		w = WorkoutMutator.updateNumRoundsInSet(w, 1, 4);
		assertEquals(4, w.mExerciseSets.get(1).mExerciseSetRepetitions);
		// A null description reads back as an empty overview.
		w = WorkoutMutator.updateWorkoutTitleAndDescription(w, "Renamed", null);
		assertEquals("Renamed", w.getTitle());
		assertEquals("", w.getOverview());
		assertSame(w, WorkoutMutator.updateWorkoutDifficulty(w, 4));
		// The new set is appended with no exercises, which shows up as an empty list after the
		// move below.
		w = WorkoutMutator.addNewExerciseSet(w);
		assertEquals(3, w.mExerciseSets.size());
		// Set 1 swaps with set 0: [[A,D],[C,D],[]] becomes [[C,D],[A,D],[]].
		w = WorkoutMutator.moveExerciseSetUp(w, 1);
		assertEquals(Arrays.asList(Arrays.asList("C", "D"), Arrays.asList("A", "D"), Arrays.<String>asList()), titles(w));
		w = WorkoutMutator.deleteExerciseSet(w, 2);
		// After the empty third set is deleted, moving set 0 down restores [[A,D],[C,D]].
		w = WorkoutMutator.moveExerciseSetDown(w, 0);
		assertEquals(Arrays.asList(Arrays.asList("A", "D"), Arrays.asList("C", "D")), titles(w));
	}

	@Test
	public void exerciseMovesAndDeletesUseTheFlatIndexAcrossSets() throws Exception {
		// sets 2x[A,B] and 3x[C]: flat indexes A0 B1 C2, though 7 exercises play
		WorkoutObject w = new WorkoutObject(workoutJson("Circuit", "2:A/30,B/20", "3:C/10"));
		// Every call here starts from the same w, and each result starts from the original layout,
		// so these mutators leave w unchanged. Moving B (flat index 1) down carries it across the
		// set boundary to the front of the next set.
		assertEquals(Arrays.asList(Arrays.asList("A"), Arrays.asList("B", "C")),
				titles(WorkoutMutator.moveExerciseDown(w, 1)));
		assertEquals(Arrays.asList(Arrays.asList("B", "A"), Arrays.asList("C")),
				titles(WorkoutMutator.moveExerciseDown(w, 0)));
		// Moving C up puts it at the end of the previous set, and its emptied set is kept rather
		// than removed.
		assertEquals(Arrays.asList(Arrays.asList("A", "B", "C"), Arrays.<String>asList()),
				titles(WorkoutMutator.moveExerciseUp(w, 2)));
		// Deleting C likewise leaves an empty set behind.
		assertEquals(Arrays.asList(Arrays.asList("A", "B"), Arrays.<String>asList()),
				titles(WorkoutMutator.deleteExercise(w, 2)));

		// past the last exercise nothing moves or goes: the same workout comes back
		assertSame(w, WorkoutMutator.moveExerciseDown(w, 2));
		assertSame(w, WorkoutMutator.moveExerciseUp(w, 3));
		assertSame(w, WorkoutMutator.deleteExercise(w, 4));
		// Index 0 has nothing above it, so moving it up also returns w itself.
		assertSame(w, WorkoutMutator.moveExerciseUp(w, 0));
	}

	@Test
	public void speakersOrderAndPlaylistTimeline() throws Exception {
		List<Speaker> speakers = new ArrayList<>(Arrays.asList(
				new Speaker("{\"id\":1,\"name\":\"basic\"}"),
				new Speaker("{\"id\":2,\"name\":\"paid\",\"uses_playlist\":true,\"purchase_before_use\":true}"),
				new Speaker("{\"id\":3,\"name\":\"plus\",\"uses_playlist\":true}"),
				new Speaker("{\"id\":4,\"name\":\"sample\",\"uses_playlist\":true,\"purchase_before_use\":true,\"free_sample\":true}")));
		// The list is sorted in place. For this mix of flags, the free-sample speaker comes first
		// and the speaker without a playlist comes last.
		Speaker.orderSpeakersForCurrentUser(speakers);
		List<String> names = new ArrayList<>();
		for (Speaker s : speakers) {
			names.add(s.mName);
		}
		assertEquals(Arrays.asList("sample", "plus", "paid", "basic"), names);

		// The playlist embeds its workout under interval_timer and lists sounds with start times
		// in seconds.
		Playlist playlist = new Playlist("{\"id\":1,\"workout_id\":7,\"purchased\":true,\"interval_timer\":"
				+ workoutJson("Circuit", "1:A/30") + ",\"sounds\":[{\"url\":\"http://localhost:8089/s/go.mp3\","
				+ "\"start_time\":0,\"play_length\":1.5},{\"url\":\"http://localhost:8089/s/half.mp3\",\"start_time\":15}]}");
		assertEquals("Circuit", playlist.mWorkout.getTitle());
		// The sound at 15 s is found, and its download link ends in .ogg although the JSON gives
		// .mp3.
		assertEquals("http://localhost:8089/s/half.ogg", playlist.getSoundAtTime(15).getDownloadUrl());
		// No sound starts at 14 s, and the first sound's 1.5-second length ended long before then.
		assertNull(playlist.getSoundAtTime(14));
	}

	/** The caller's app with a signed-in user (the app itself signs nobody in). */
	static void signIn(User user) {
		// The real app is captured before it is replaced, so that the proxy can forward every
		// other call to it.
		final IRalvodorApp app = RalvodorApplication.getMainApp();
		// Only getCurrentUser is answered by the proxy, and all other methods are invoked on the
		// captured app. The replacement stays in place after the caller returns.
		RalvodorApplication.setInterface((IRalvodorApp) Proxy.newProxyInstance(IRalvodorApp.class.getClassLoader(),
				new Class<?>[] {IRalvodorApp.class},
				(proxy, method, args) -> "getCurrentUser".equals(method.getName()) ? user : method.invoke(app, args)));
	}
}
