/*
 * Deletes everything under a directory on a background thread, then tells a callback on the main
 * thread. The path is the first execute argument. doInBackground checks that it names an existing
 * directory, and deleteFilesFromDir walks the tree depth first, keeping the given directory
 * itself. The result is always null. If the task is not cancelled, onComplete runs through
 * onPostExecute whether the path was rejected, its contents deleted or an exception logged.
 */
package com.ralvodor.lib.tasks;

import android.os.AsyncTask;

import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.io.File;

public class ClearCacheTask extends AsyncTask<String, Integer, Integer> {

    private static final String TAG = ClearCacheTask.class.getSimpleName();
    private final OnClearCacheTaskUpdate mCallback;

    public interface OnClearCacheTaskUpdate {
        public void onComplete();
    }

    public ClearCacheTask(final OnClearCacheTaskUpdate callback) {
        mCallback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        Thread.currentThread().setName(getClass().getSimpleName());

        try {
            String dirPath = params[0];
            if (StringUtil.isNullOrEmpty(dirPath)) {
                Log.verbose(TAG, "No dir given");
                return null;
            }
            File dir = new File(dirPath);
            if (!dir.exists()) {
                Log.verbose(TAG, "Directory does not exist: %s", dirPath);
                return null;
            }
            if (!dir.isDirectory()) {
                Log.verbose(TAG, "Path is not a directory: %s", dirPath);
                return null;
            }

            deleteFilesFromDir(dir);
        } catch (Exception e) {
            Log.warning(TAG, "Caught exception: %s - %s", e.getClass().getSimpleName(), e.getMessage());
        }


        return null;
    }

    private void deleteFilesFromDir(File dir) {
        File [] fileList = dir.listFiles();
        // A subdirectory is emptied by the recursive call before safeDelete reaches it, so the
        // directory itself can then be removed. isCancelled is checked before each entry at every
        // depth, so a cancel stops the walk part way.
        for (int i = 0; i < fileList.length && !isCancelled(); i++) {
            if (fileList[i].isDirectory()) {
                deleteFilesFromDir(fileList[i]);
            }
            Log.verbose(TAG, "Deleting: %s", fileList[i].toString());
            FileUtil.safeDelete(fileList[i]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        mCallback.onComplete();
    }
}
