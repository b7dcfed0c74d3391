/*
 * Tests for the catalogue list models' file serialisation, the cached remote loaders, the sound
 * download runnable, the directory size and clear-cache tasks, and a task that holds its result
 * while detached. Background work is awaited with AppHost.waitFor, which polls a condition up to a
 * time limit. Workout 42's cache file lives under the app directory in external storage, and it is
 * deleted before and after use so that the fetch-then-cache order can be checked. Sound and list
 * files go to fresh temporary directories, so those tests start empty.
 */
package com.ralvodor.lib.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.CategoriesList;
import com.ralvodor.lib.models.ProgramTemplateList;
import com.ralvodor.lib.models.SerializableWorkoutObject;
import com.ralvodor.lib.models.WorkoutList;
import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.net.HttpResponseExceptionWithContent;
import com.ralvodor.lib.net.NetUtil;
import com.ralvodor.lib.net.ServerResponse;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue lists and their disk cache, the remote loaders and the cache tasks. */
@RunWith(RobolectricTestRunner.class)
public class LibTasksTest {
	private static final String BASE = "http://localhost:8089";
	private static final String SOUND = "023a764819ef1702718e4421678878797a066204.wav";

	@Before
	public void setUp() {
		AppHost.boot();
	}

	/**
	 * This is the same path composition the sharing code uses for its workout cache.
	 */
	private static File appDir() {
		return new File(Environment.getExternalStorageDirectory() + RalvodorApplication.getMainApp().getMainDir());
	}

	@Test
	public void listsParseAndRoundTripThroughTheDiskCache() throws Exception {
		File dir = Files.createTempDirectory("lists").toFile();
		// The list JSON nests the workouts under interval_timers.timers, next to the has_more
		// flag.
		WorkoutList workouts = new WorkoutList(new JSONObject("{\"interval_timers\":{\"has_more\":true,\"timers\":["
				+ "{\"id\":1,\"title\":\"One\",\"interval_sets\":[]},{\"id\":2,\"title\":\"Two\",\"interval_sets\":[]}]}}"));
		assertEquals(2, workouts.size());
		assertTrue(workouts.hasMore());
		File file = new File(dir, "workouts.json");
		workouts.serialize(file);
		WorkoutList back = new WorkoutList();
		// A fresh, empty list is filled from the file, and the assertions show that both the items
		// and hasMore survive the round trip.
		back.deserialize(file);
		assertEquals("Two", back.get(1).getTitle());
		assertTrue(back.hasMore());

		CategoriesList categories = new CategoriesList(new JSONObject("{\"workout_categories\":{\"has_more\":false,"
				+ "\"categories\":[{\"id\":4,\"category_name\":\"Abs\"}]}}"));
		categories.serialize(new File(dir, "categories.json"));
		CategoriesList categoriesBack = new CategoriesList();
		categoriesBack.deserialize(new File(dir, "categories.json"));
		assertEquals("Abs", categoriesBack.get(0).mName);
		assertFalse(categoriesBack.hasMore());

		ProgramTemplateList programs = new ProgramTemplateList(new JSONObject(
				"{\"program_templates\":{\"has_more\":false,\"programs\":[{\"id\":3,\"name\":\"Strong\"}]}}"));
		assertEquals("Strong", programs.get(0).mName);

		// This type wraps a single WorkoutObject, so it can be written to and read back from a
		// file like the lists.
		SerializableWorkoutObject one = new SerializableWorkoutObject("{\"id\":9,\"title\":\"Nine\",\"interval_sets\":[]}");
		one.serialize(new File(dir, "9.json"));
		SerializableWorkoutObject oneBack = new SerializableWorkoutObject();
		oneBack.deserialize(new File(dir, "9.json"));
		assertEquals("Nine", oneBack.getWorkoutObject().getTitle());
	}

	/** Records what a loader tells its listener. */
	static class Listener implements RemoteLoaderWithCache.RemoteLoaderListener<SerializableWorkoutObject> {
		final List<String> calls = new ArrayList<>();
		final AtomicReference<SerializableWorkoutObject> remote = new AtomicReference<>();
		SerializableWorkoutObject cached;

		@Override public void updateDataFromCache(SerializableWorkoutObject data) { calls.add("cache"); cached = data; }
		@Override public void remoteDataLoadStarting(int nextPage) { calls.add("starting"); }
		@Override public boolean isListenerAlive() { return true; }
		@Override public void updateDataFromRemote(SerializableWorkoutObject data) { calls.add("remote"); remote.set(data); }
		@Override public void remoteDataLoadFailure(Throwable t) { calls.add("failure"); }
		@Override public void remoteLoadingFinished() { calls.add("finished"); }
	}

	@Test
	public void workoutLoaderFetchesOnceThenReadsItsCache() throws Exception {
		WorkoutObjectLoader.deleteCacheFile(42);
		Listener first = new Listener();
		WorkoutObjectLoader loader = new WorkoutObjectLoader(first, BASE + "/workouts/42");
		// With no cache file present, the data comes from the remote call, so cached stays null.
		loader.executeRemoteCallIfNotCached();
		assertTrue(AppHost.waitFor(() -> first.calls.contains("finished"), 10000));
		assertEquals("Quick full body", first.remote.get().getWorkoutObject().getTitle());
		assertNull(first.cached);
		File cache = new File(appDir(), ".Workouts/42.json");
		assertTrue(AppHost.waitFor(cache::isFile, 5000));

		Listener second = new Listener();
		// Given the .json form of the same address, the second loader still finds the file the
		// first one wrote. It gets the cached data and never starts a remote load.
		new WorkoutObjectLoader(second, BASE + "/workouts/42.json").executeRemoteCallIfNotCached();
		assertTrue(AppHost.waitFor(() -> second.cached != null, 10000));
		assertEquals("Quick full body", second.cached.getWorkoutObject().getTitle());
		assertFalse(second.calls.contains("starting"));

		// a workout the server doesn't have fails, and the listener still hears the end
		Listener missing = new Listener();
		// This is a forced call for a workout the server lacks; failure is reported first, then
		// finished.
		new WorkoutObjectLoader(missing, BASE + "/workouts/404").executeRemoteCall(null, true);
		assertTrue(AppHost.waitFor(() -> missing.calls.contains("finished"), 10000));
		assertTrue(missing.calls.contains("failure"));
		WorkoutObjectLoader.deleteCacheFile(42);
		assertFalse(cache.exists());
	}

	@Test
	public void aForcedCallKeepsTheLoaderBusyUntilTheNewWorkerEnds() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		List<Thread> workers = new CopyOnWriteArrayList<>();
		// Each worker records its thread, then blocks on the latch for up to 10 s and returns
		// null. This keeps a load in progress for as long as the test needs.
		RemoteLoaderWithCache<SerializableWorkoutObject> loader = new RemoteLoaderWithCache<SerializableWorkoutObject>(
				SerializableWorkoutObject.class, null, null) {
			@Override protected SerializableWorkoutObject doInBackground(URI uri) {
				workers.add(Thread.currentThread());
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException replaced) {
				}
				return null;
			}
		};
		URI uri = URI.create(BASE + "/workouts/42.json");
		loader.executeRemoteCall(uri, false);
		assertTrue(AppHost.waitFor(() -> workers.size() == 1, 5000));
		// The second call, with its last argument true, starts a new worker while the first is
		// still blocked.
		loader.executeRemoteCall(uri, false, 1, true);
		workers.get(0).join(5000);  // the replaced worker has ended
		// The new worker is still waiting on the latch, so the loader still reports itself as
		// loading even though the first worker has ended.
		assertTrue(loader.isLoadingFromRemote());
		// Releasing the latch lets the remaining worker return, after which loading must end.
		release.countDown();
		assertTrue(AppHost.waitFor(() -> !loader.isLoadingFromRemote(), 5000));
	}

	/** A caller's sound: cached under the base path by name, fetched from the server. */
	static SoundLoaderRunnable.SoundLoaderObject sound(String name) {
		return new SoundLoaderRunnable.SoundLoaderObject() {
			// Returning null when the file is absent is what makes the runnable download it.
			@Override public File getCachedFileIfExists(String basePath) { File f = new File(basePath, name); return f.exists() ? f : null; }
			@Override public String getDownloadUrl() { return BASE + "/sounds/" + name; }
			@Override public File createLocalCacheFile(String basePath) { return new File(basePath, name); }
		};
	}

	@Test
	public void soundLoaderDownloadsOnceAndReportsRefusals() throws Exception {
		String base = Files.createTempDirectory("sounds").toString();
		AtomicReference<File> done = new AtomicReference<>();
		AtomicReference<Throwable> failed = new AtomicReference<>();
		SoundLoaderRunnable.SoundLoaderUpdates updates = new SoundLoaderRunnable.SoundLoaderUpdates() {
			@Override public void onSoundLoadingComplete(SoundLoaderRunnable.SoundLoaderObject s, File f) { done.set(f); }
			@Override public void onSoundLoadingFailed(SoundLoaderRunnable.SoundLoaderObject s, Throwable t) { failed.set(t); }
		};
		// run() is called directly, so the download finishes on the test thread before the
		// assertions.
		new SoundLoaderRunnable(updates, base, sound(SOUND)).run();
		assertArrayEquals(Files.readAllBytes(new File("stubs/localserver/store/sounds/" + SOUND).toPath()),
				Files.readAllBytes(done.get().toPath()));
		assertEquals(1, new File(base).list().length);  // no temp file left behind

		// On the second run the file already exists, so it is reported without being written
		// again, and its modification time stays the same.
		long stamp = done.get().lastModified();
		done.set(null);
		new SoundLoaderRunnable(updates, base, sound(SOUND)).run();
		assertEquals(stamp, done.get().lastModified());

		done.set(null);
		// The server refuses this sound with 403. Failure is reported with the status, and the
		// directory still holds only the first file.
		new SoundLoaderRunnable(updates, base, sound("d3cf04495ef7e6c0398dca1bc505f9bcfa661ed3.wav")).run();
		assertNull(done.get());
		assertEquals(403, ((HttpResponseExceptionWithContent) failed.get()).getStatusCode());
		assertEquals(1, new File(base).list().length);
	}

	@Test
	public void directorySizeThenClearKeepsTheDirectory() throws Exception {
		File dir = Files.createTempDirectory("cache").toFile();
		File sub = new File(dir, "a/b");
		sub.mkdirs();
		// Sizes are counted through the nested directories: 300000 + 1234 = 301234 bytes.
		Files.write(new File(dir, "one").toPath(), new byte[300000]);
		Files.write(new File(sub, "two").toPath(), new byte[1234]);
		List<Long> sizes = new ArrayList<>();
		AtomicReference<Long> total = new AtomicReference<>();
		// Progress reports arrive with finished false and the final total with finished true; both
		// kinds are checked.
		new ComputeDirectorySizeTask((size, finished) -> {
			if (finished) { total.set(size); } else { sizes.add(size); }
		}).execute(dir.getPath());
		assertTrue(AppHost.waitFor(() -> total.get() != null, 10000));
		assertEquals(Long.valueOf(301234), total.get());
		assertFalse(sizes.isEmpty());

		AtomicReference<Boolean> cleared = new AtomicReference<>(false);
		// Clearing removes everything inside the directory but keeps the directory itself.
		new ClearCacheTask(() -> cleared.set(true)).execute(dir.getPath());
		assertTrue(AppHost.waitFor(cleared::get, 10000));
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
	}

	/** A caller's task that posts an exercise list request and keeps the parsed answer. */
	static class ListTask extends TargetAwareAsyncJsonTask<Void, JSONBackedObject> {
		private final String mToken;
		ListTask(AsyncJsonTaskTarget<JSONBackedObject> target, String token) { super(target); mToken = token; }
		@Override protected ServerResponse executeRemoteDataCall() {
			try {
				return NetUtil.executeHttpPost(URI.create(BASE + "/exercises/lite.json"),
						NetUtil.CONTENT_TYPE_FORM_URL_ENCODED, "auth_token=" + mToken);
			} catch (Exception e) {
				return new ServerResponse(e);
			}
		}
		@Override protected JSONBackedObject parseJsonFromResponse(ServerResponse r) throws JSONException {
			return new JSONBackedObject(new JSONObject(r.mResponseBody)) { };
		}
	}

	@Test
	public void targetAwareTaskDeliversOnAttachAfterADetach() throws Exception {
		List<ServerResponse> delivered = new ArrayList<>();
		AtomicReference<JSONBackedObject> result = new AtomicReference<>();
		TargetAwareAsyncJsonTask.AsyncJsonTaskTarget<JSONBackedObject> target = (task, json, response) -> {
			delivered.add(response);
			result.set(json);
		};
		ListTask task = new ListTask(target, "YOUR_LITE_AUTH_TOKEN");
		// The task is detached before it runs, so its result is held instead of being delivered.
		task.detach();
		task.execute();
		assertTrue(AppHost.waitFor(task::isDoneExecuting, 10000));
		assertTrue(delivered.isEmpty());
		// Attaching delivers the held result at once, and a second attach does not deliver it
		// again.
		task.attach(target);
		assertEquals(1, delivered.size());
		assertTrue(result.get().getJSONObject().has("workout_exercises"));
		task.attach(target);
		assertEquals(1, delivered.size());

		ListTask refused = new ListTask(target, "nobody");
		refused.execute();
		assertTrue(AppHost.waitFor(() -> delivered.size() == 2, 10000));
		// For the refused call, the target gets a null object together with the 401 response.
		assertNull(result.get());
		assertEquals(401, delivered.get(1).mResponseCode);
	}
}
