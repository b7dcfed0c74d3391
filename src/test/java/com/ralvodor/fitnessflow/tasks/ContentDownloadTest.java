/*
 * Drives the content download through FitnessFlowContentManager, first end to end from the
 * launcher activity with the service started, then directly through a Recorder that captures the
 * manager's callbacks. Several tests start a LocalServer on a temporary store directory holding a
 * tokens file and one exercise list, so the list returned depends on which token the app sends.
 * The server lives in a field shared with tearDown, which stops it. Assertions read the files
 * CacheUtil writes: the exercise list, dl.dat with its dates and download errors, and the audio
 * cache. Callbacks may arrive on other threads, hence the volatile flags, the synchronized list
 * and polling through AppHost.waitFor.
 */
package com.ralvodor.fitnessflow.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.app.FitnessFlowActivity;
import com.ralvodor.fitnessflow.app.FitnessFlowService;
import com.ralvodor.fitnessflow.app.FitnessSelectionActivity;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.FitnessFlowExercise;
import com.ralvodor.fitnessflow.data.FitnessFlowSound;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.fitnessflow.utils.ResourceUtil;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The exercise list and sounds downloaded from the local stand-in server and cached, as the
 * launcher starts it, then the rules the download rests on (token, 14-day cache, 403 sounds).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
	/**
	 * Prefix added in broadcast() to the short action names, since the intents carry fully
	 * qualified actions.
	 */
	private static final String PKG = "com.ralvodor.fitnessflow.";
	/**
	 * Set only by ownListUrl; tests that use the configured list URL leave it null.
	 */
	private LocalServer mOwnServer;

	@After
	public void tearDown() {
		// Null when the test never started a server of its own.
		if (mOwnServer != null) {
			mOwnServer.stop();
		}
	}

	@Test
	public void launcherDownloadsLiteListAndSoundsIntoCache() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.boot();
		FitnessSelectionActivity launcher = Robolectric.buildActivity(FitnessSelectionActivity.class).setup().get();
		// Delivers the service starts requested by the launcher, so the service begins its
		// download; the test then polls for up to 30 s for the completion broadcast.
		AppHost.deliverServiceStarts();
		assertTrue(AppHost.waitFor(() -> broadcast("broadcast_content_download_complete") != null, 30000));

		// the lite list (201 is downloaded only; 202 is in the pro list only), cached as lite.dat
		String cached = read(CacheUtil.getCachedExercisesFilePath());
		assertTrue(CacheUtil.getCachedExercisesFilePath().endsWith("/lite.dat"));
		assertTrue(cached.contains("Mountain climbers"));
		assertFalse(cached.contains("Dumbbell lunges"));
		assertTrue(titles(FitnessFlowService.getLoadedExercises()).contains("Mountain climbers"));
		// The id travels in the "new_exercise" extra; 0 is the fallback, so a missing extra fails
		// the check rather than passing.
		assertEquals(201, broadcast("broadcast_new_exercise_loaded").getIntExtra("new_exercise", 0));
		assertTrue(broadcast("broadcast_all_exercises_loaded").getIntegerArrayListExtra("new_exercises").contains(201));

		// the downloaded exercise's sounds are in the audio cache and attached to it
		Resources res = app.getResources();
		// Rebuilds the URL of exercise 201's first title sound, because the cached file's name is
		// the hash of that URL inside the audio cache directory.
		String titleUrl = ResourceUtil.getSoundUriString(res, FitnessFlowSound.SoundType.TITLE, 201, 1);
		File titleFile = new File(FileUtil.getHashedFilePath(CacheUtil.getAudioCacheDirectory(), titleUrl));
		// A non-zero length shows bytes were actually written, not just an empty file created.
		assertTrue(titleFile.length() > 0);
		// The sound attached to exercise 201 must refer to exactly that cached path.
		assertEquals(titleFile.getPath(), FitnessFlowService.getExerciseById(201).getTitleSound().getFilePath());

		// dl.dat: the lite list's download date
		JSONObject dl = new JSONObject(read(CacheUtil.getDownloadHistoryFilePath()));
		// A timestamp within the last minute shows this run wrote it, not an older one.
		assertTrue(DateUtil.parseFullDateTime(dl.getString("last_exercise_update_lite")).getTime()
				> System.currentTimeMillis() - 60000);

		// the workout screen's list shows the downloaded exercise
		launcher.findViewById(R.id.selection_workout_button).performClick();
		// Opens the activity that the button click started from the launcher.
		FitnessFlowActivity workout = AppHost.openStarted(launcher);
		ListAdapter adapter = ((ListView) workout.findViewById(R.id.fitnessListView)).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Only BaseExerciseInfo items carry titles, so other adapter items are skipped.
			if (adapter.getItem(i) instanceof BaseExerciseInfo) {
				shown.add(((BaseExerciseInfo) adapter.getItem(i)).getTitle());
			}
		}
		// The shown titles serve as the failure message.
		assertTrue(shown.toString(), shown.contains("Mountain climbers"));
	}

	@Test
	public void liteTokenRefusedByAProOnlyServerFallsBackToBundledExercises() throws Exception {
		AppHost.boot();
		// The store answers only the pro token, with the pro list.
		File store = ownStore("YOUR_PRO_AUTH_TOKEN=exercises_pro.json\n", "exercises_pro.json");
		// Without sounds, download returns as soon as the first list callback arrives.
		Recorder run = download(ownListUrl(store), false);

		// the app sent the lite token (the pro one would have got the pro list): refused, nothing cached
		assertTrue(run.lists.size() == 1 && run.lists.get(0) == null);
		assertFalse(new File(CacheUtil.getCachedExercisesFilePath()).exists());
		// No version is recorded when nothing was downloaded.
		assertNull(CacheUtil.getDownloadHistory().getLastUpdateVersion());
		Map<Integer, FitnessFlowExercise> prepared = new HashMap<Integer, FitnessFlowExercise>();
		run.manager.getPreparedExercises(prepared);
		// The fallback is the bundled set 101 to 104; the TreeSet sorts the ids so the string form
		// is fixed.
		assertEquals("[101, 102, 103, 104]", new TreeSet<Integer>(prepared.keySet()).toString());
	}

	@Test
	public void cachedListIsUsedWithin14DaysAndRefetchedAfter() throws Exception {
		AppHost.boot();
		// Here the lite token maps to the lite list, whose ids include 201.
		File store = ownStore("YOUR_LITE_AUTH_TOKEN=exercises_lite.json\n", "exercises_lite.json");
		String url = ownListUrl(store);
		assertTrue(ids(download(url, false)).contains(201));

		// the server's list changes; the next start within 14 days still uses the cached one
		Files.copy(new File("stubs/localserver/store/exercises_pro.json").toPath(),
				store.toPath().resolve("exercises_lite.json"), StandardCopyOption.REPLACE_EXISTING);
		// The server now serves the pro list, with 202, under the lite file name, yet the list
		// cached a moment ago is still fresh, so 202 does not appear.
		assertFalse(ids(download(url, false)).contains(202));

		// 15 days later the list is requested again
		JSONObject dl = new JSONObject(read(CacheUtil.getDownloadHistoryFilePath()));
		// Backdates the lite update by 15 × 86,400,000 ms, one day past the 14-day limit, so the
		// next start must fetch the list again.
		dl.put("last_exercise_update_lite", DateUtil.formatFullDateTime(new Date(System.currentTimeMillis() - 15L * 86400000L)));
		// Written back through CacheUtil to the same file the manager reads its history from.
		CacheUtil.writeJsonToFile(CacheUtil.getDownloadHistoryFile(), dl);
		assertTrue(ids(download(url, false)).contains(202));
		// The cache file itself was replaced, not only the list handed to the callback.
		assertTrue(read(CacheUtil.getCachedExercisesFilePath()).contains("Dumbbell lunges"));
	}

	@Test
	public void withdrawnSoundIsRecordedAndNotAskedAgain() throws Exception {
		AppHost.boot();
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Uses the configured lite list URL, not a server owned by this test; one of that list's
		// sounds answers 403.
		String url = EnvUtil.getInstance().getSecureAbsoluteURL(R.string.url_scoped_workout_exercises_lite);
		// With sounds, the run lasts until the content download completes, so every sound request
		// has been made.
		download(url, true);
		JSONArray errors = new JSONObject(read(CacheUtil.getDownloadHistoryFilePath())).getJSONArray("download_errors");
		assertEquals(1, errors.length());
		// The entry is the hashed file name of exercise 201's second tip sound, as built in
		// withdrawnHash.
		assertEquals(withdrawnHash(res), errors.getString(0));

		// next start: the withdrawn sound (201's second tip) is skipped; asked again, its 403 would be listed twice
		download(url, true);
		// Still one entry after a second run; asking for the sound again would have added a
		// duplicate.
		assertEquals(1, new JSONObject(read(CacheUtil.getDownloadHistoryFilePath())).getJSONArray("download_errors").length());
	}

	@Test
	public void aResetDropsExercisesStillWaitingOnSoundsSoTheNextLoadGetsReady() throws Exception {
		AppHost.boot();
		// The lite token gets the pro list here, so the first load holds exercises that the later
		// lite list lacks.
		File store = ownStore("YOUR_LITE_AUTH_TOKEN=exercises_pro.json\n", "exercises_pro.json");
		String url = ownListUrl(store);
		Recorder run = download(url, false); // no sound downloader: the exercises wait on their sounds
		// Reads the manager's private set of exercises still waiting on sounds.
		Field f = FitnessFlowContentManager.class.getDeclaredField("mLoadingExercises");
		f.setAccessible(true);
		Set<?> loading = (Set<?>) f.get(run.manager);
		// Waits until at least one exercise is waiting, so the reset has something to drop.
		assertTrue(AppHost.waitFor(() -> loading.size() > 0, 5000));

		// the next load, after a reset, has no 202 or 203
		run.manager.reset();
		Files.copy(new File("stubs/localserver/store/exercises_lite.json").toPath(),
				store.toPath().resolve("exercises_pro.json"), StandardCopyOption.REPLACE_EXISTING);
		// Clearing the history keeps the recent download date from leaving the earlier list in
		// use.
		CacheUtil.clearDownloadHistory();
		// This time the sound downloader runs, so exercises of the new list can become ready.
		run.manager.downloadPrecachedExerciseSounds();
		run.manager.downloadExercises(url);
		assertTrue(AppHost.waitFor(() -> run.complete, 30000));
		// Had the reset kept 202 and 203 waiting on sounds the lite list never fetches,
		// onAllExercisesReady would not be called.
		assertTrue("all exercises ready", run.allReady);
	}

	@Test
	public void aCopiedSoundIsFoundAndAFailedCopyLeavesNoFile() throws Exception {
		AppHost.boot();
		// The local cache path for a sound URI; its file name is what copySoundToSDCard takes.
		String path = CacheUtil.getLocalAudioCacheFilePath(Uri.parse("http://localhost/sounds/title_201.wav"));
		String name = new File(path).getName();
		// Yields 100 readable bytes, then throws, so the copy fails partway through.
		InputStream failing = new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("read error");
			}
		});
		// The exception is expected but not required; only the absence of the file is checked.
		try {
			CacheUtil.copySoundToSDCard(name, failing);
		} catch (IOException expected) {
		}
		// A failed copy must leave no partial file behind.
		assertFalse(new File(path).exists());

		CacheUtil.copySoundToSDCard(name, new ByteArrayInputStream(new byte[100]));
		// The same name then takes a complete copy of all 100 bytes.
		assertEquals(100, new File(path).length());
	}

	/** Runs a content manager, as the service does at start, until its content download completes. */
	private static Recorder download(String listUrl, boolean withSounds) throws Exception {
		Recorder recorder = new Recorder();
		// The recorder is the manager's listener and also keeps the manager for later calls.
		recorder.manager = new FitnessFlowContentManager(RuntimeEnvironment.getApplication(), recorder);
		// Sound downloads are started before the list request.
		if (withSounds) {
			recorder.manager.downloadPrecachedExerciseSounds();
			recorder.manager.downloadGenericSounds();
		}
		recorder.manager.downloadExercises(listUrl);
		// without a sound downloader only a failed list completes; a loaded list is then the end
		assertTrue(AppHost.waitFor(() -> withSounds ? recorder.complete : !recorder.lists.isEmpty(), 30000));
		return recorder;
	}

	/**
	 * Records every callback from one manager run; it sets flags for completion and readiness and
	 * keeps each list received.
	 */
	private static class Recorder implements FitnessFlowContentManager.ContentManagerUpdates {
		FitnessFlowContentManager manager;
		/**
		 * Each list callback adds one entry, null for a refused request.
		 */
		final List<List<FitnessFlowExercise>> lists = Collections.synchronizedList(new ArrayList<List<FitnessFlowExercise>>());
		/**
		 * Volatile because callbacks set it while waitFor reads it from the test thread.
		 */
		volatile boolean complete;
		volatile boolean allReady;

		@Override
		public void onExerciseListLoaded(List<FitnessFlowExercise> exercises) {
			lists.add(exercises);
		}

		@Override
		public void onExerciseReady(FitnessFlowExercise exercise) {
		}

		@Override
		public void onAllExercisesReady() {
			allReady = true;
		}

		@Override
		public void onSoundReady(FitnessFlowSound sound) {
		}

		@Override
		public void onContentDownloadComplete() {
			complete = true;
		}
	}

	private static List<Integer> ids(Recorder run) {
		List<Integer> ids = new ArrayList<Integer>();
		// Uses only the first list received; download() ensures one exists when sounds are off.
		for (FitnessFlowExercise exercise : run.lists.get(0)) {
			ids.add(exercise.getId());
		}
		return ids;
	}

	private static List<String> titles(Iterable<BaseExerciseInfo> exercises) {
		List<String> titles = new ArrayList<String>();
		for (BaseExerciseInfo info : exercises) {
			titles.add(info.getTitle());
		}
		return titles;
	}

	private static String withdrawnHash(Resources res) {
		// Exercise 201's second tip, in the hashed form stored under download_errors.
		return CacheUtil.getHashedFilename(ResourceUtil.getSoundUriString(res, FitnessFlowSound.SoundType.TIP, 201, 2));
	}

	private static Intent broadcast(String action) {
		// Returns the first matching broadcast sent so far, or null, which lets callers poll for
		// it.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ((PKG + action).equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private File ownStore(String tokens, String list) throws Exception {
		// A fresh temporary directory per call, so each test's store starts with only its own
		// files.
		Path dir = Files.createTempDirectory("store");
		// Each line maps a token to the list file it gets, as token=file.
		Files.write(dir.resolve("tokens.properties"), tokens.getBytes(StandardCharsets.UTF_8));
		// Copies one list from the shared store under its own name.
		Files.copy(new File("stubs/localserver/store", list).toPath(), dir.resolve(list));
		return dir.toFile();
	}

	private String ownListUrl(File store) throws Exception {
		// Port 0 is passed and the real port read back from getPort; the server is kept for
		// tearDown.
		mOwnServer = LocalServer.start(0, store);
		// The path is the same in every test; the store's tokens file decides which list comes
		// back.
		return "http://localhost:" + mOwnServer.getPort() + "/exercises/lite.json";
	}

	private static String read(String path) throws Exception {
		// Reads the whole file as UTF-8.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
