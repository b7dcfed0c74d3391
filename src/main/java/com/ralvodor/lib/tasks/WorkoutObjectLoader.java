package com.ralvodor.lib.tasks;

import android.os.Environment;

import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.SerializableWorkoutObject;
import com.ralvodor.lib.net.NetUtil;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/** Loader for retrieving workout objects and caching them for future reference. Only fetches from remote when not in local
 * cache. */
public class WorkoutObjectLoader extends RemoteLoaderWithCache<SerializableWorkoutObject> {
    private static final String TAG = WorkoutObjectLoader.class.getSimpleName();

    private final String mUrl;

    public WorkoutObjectLoader(RemoteLoaderWithCache.RemoteLoaderListener<SerializableWorkoutObject> listener,
                               String url) {
        // The cache path is built from the ".json" form of the URL, so the fetch URL and the cache
        // file name always agree; a URL ending in "/42" is cached as ".Workouts/42.json".
        super(SerializableWorkoutObject.class,
                listener,
                WorkoutObjectLoader.getCacheFilePath(appendJsonSuffix(url)));
        mUrl = appendJsonSuffix(url);
    }

    @Override
    protected boolean shouldWaitForCacheToLoad() {
        return true;
    }

    /** Calls remote execution using the internal URL, not what is passed in
     * @throws IllegalArgumentException if a non-null uri is passed in */
    @Override
    public void executeRemoteCall(URI uri, boolean cacheResponse) {
        // The loader only fetches the URL fixed at construction, so any non-null uri is rejected
        // instead of being silently ignored.
        if (uri != null) {
            throw new IllegalArgumentException("Don't pass in a uri here");
        }
        super.executeRemoteCall(URI.create(mUrl), cacheResponse);
    }

    /** Only attempts to load via network if cache can't be loaded */
    public void executeRemoteCallIfNotCached() {
        // Only the file's presence is checked, not its contents or age, so any existing file skips
        // the network entirely.
        String cFilePath = getCurrentCacheFilePath();
        if (cFilePath != null) {
            File cFile = new File(cFilePath);
            if (cFile != null && cFile.exists()) {
                Log.verbose(TAG, "Not doing remote execution since workout is already cached");
                return;
            }
        }

        super.executeRemoteCall(URI.create(mUrl), true);
    }

    @Override
    protected SerializableWorkoutObject doInBackground(URI uri) throws IOException, JSONException, ParseException {
        Thread.currentThread().setName(getClass().getSimpleName());
        // The response must hold a string field "interval_timer"; if it is absent, getString
        // throws JSONException.
        JSONObject json = new JSONObject(NetUtil.executeHttpGetToString(uri));
        String workoutStr = json.getString("interval_timer");
        return new SerializableWorkoutObject(workoutStr);
    }

    private static String appendJsonSuffix(String url) {
        // A URL that already ends in ".json" is returned unchanged, so applying this twice gives
        // the same result.
        if (!url.endsWith(".json")) {
            url += ".json";
        }
        return url;
    }

    private static String completeCacheFilePath(String endPath) {
        // The parts are joined with no separator added, so getMainDir and endPath must supply
        // their own slashes.
        StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().toString());
        builder.append(RalvodorApplication.getMainApp().getMainDir());
        builder.append(".Workouts");
        builder.append(endPath);
        String fileName = builder.toString();
        Log.verbose(TAG, "Cache path: %s", fileName);
        return fileName;
    }

    /** Get file path where json for this workout should be stored */
    private static String getCacheFilePath(int workoutId) {
        // Only matches the URL-derived path when that URL ends in "/<workoutId>", because both
        // paths end in "/<id>.json".
        return completeCacheFilePath("/" + workoutId + ".json");
    }

    /** Get file path where json for this workout should be stored */
    private static String getCacheFilePath(String url) {
        // A URL with no '/' gives -1 here, and substring(-1) throws
        // StringIndexOutOfBoundsException.
        int idx = url.lastIndexOf('/');
        String endPart = url.substring(idx);
        return completeCacheFilePath(endPart);
    }

    /** Remove the cache file for a workout */
    public static void deleteCacheFile(int workoutId) {
        String filePath = getCacheFilePath(workoutId);
        Log.verbose(TAG, "Deleting cache file: %s", filePath);
        File file = new File(filePath);
        FileUtil.safeDelete(file);
    }
}
