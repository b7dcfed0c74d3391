package com.ralvodor.lib.tasks;

import android.os.AsyncTask;

import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.io.File;
import java.util.Random;

/**
 * Class which handles computing the size of file directories in background tasks
 *
 */
public class ComputeDirectorySizeTask extends AsyncTask<String, Long, Long> {
    private static final String TAG = ComputeDirectorySizeTask.class.getSimpleName();

    /** target interface */
    public interface OnComputeDirectorySizeUpdate {
        /**
         * called on progress / completion of computing directory sizes
         * @param size the progress size (or total size if finished)
         * @param isFinished true if finished computing, or false if still in progress
         */
        void onUpdate(final Long size, final boolean isFinished);
    }

    private final OnComputeDirectorySizeUpdate mCallback;
    private long mCurrSize;
    private long mLastReportedSize;
    /**
     * The random part added in the constructor makes the final threshold 100,000 to 149,999 bytes.
     */
    private long mReportProgressSizeThresholdInBytes = 100*1000;  // report update when size has changed by more than 100 KB

    /**
     * Starts computing the size on the passed in file path
     * @param callback the target callback
     */
    public ComputeDirectorySizeTask(final OnComputeDirectorySizeUpdate callback) {
        super();
        mCallback = callback;
        Random r = new Random();
        // nextInt(50*1000) returns 0 to 49,999. For example, 23,400 gives a threshold of 123,400
        // bytes.
        mReportProgressSizeThresholdInBytes += r.nextInt(50*1000);  // add in a random component from 0-50K
    }

    @Override
    protected Long doInBackground(String... params) {
        Thread.currentThread().setName(getClass().getSimpleName());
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

        // Reset before the walk so the running total and the progress baseline both start at zero.
        mLastReportedSize = 0;
        mCurrSize = 0;
        computeDirectorySize(dir);
        // If cancelled, the walk stops early and this partial sum is returned. AsyncTask then
        // skips onPostExecute.
        return mCurrSize;
    }

    /**
     * Recursively computes size length of passed directory
     * @param dir the dir
     */
    private void computeDirectorySize(final File dir) {
        final File [] fileList = dir.listFiles();
        if (fileList == null) {  // unreadable, or listing failed: it adds nothing
            return;
        }
        for (int i = 0; i < fileList.length && !isCancelled(); i++) {
            // Directories add nothing of their own; only regular file lengths are summed.
            if (fileList[i].isDirectory()) {
                computeDirectorySize(fileList[i]);
            } else {
                mCurrSize += fileList[i].length();

                // report an update if our size has increased beyond our threshold
                if ((mCurrSize - mLastReportedSize) > mReportProgressSizeThresholdInBytes) {
                    mLastReportedSize = mCurrSize;
                    publishProgress(mCurrSize);
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... sizeProgress) {
        super.onProgressUpdate(sizeProgress);
        mCallback.onUpdate(sizeProgress[0], false);
    }

    @Override
    protected void onPostExecute(Long totalSize) {
        super.onPostExecute(totalSize);
        // totalSize is null when the path was empty, missing or not a directory, and it is still
        // reported as finished.
        mCallback.onUpdate(totalSize, true);
    }
}
