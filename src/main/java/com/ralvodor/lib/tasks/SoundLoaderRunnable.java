/*
 * Fetches a sound into a local file on whatever thread runs it and reports the outcome through
 * SoundLoaderUpdates. The SoundLoaderObject supplies any existing cached file, the download URL
 * and the final file. A cached file that exists is reported at once. Otherwise the data is
 * downloaded into a temp file in the final file's directory and renamed into place. Any exception
 * deletes the final file and reports failure, and the finally block deletes the temp file.
 */
package com.ralvodor.lib.tasks;

import com.ralvodor.lib.net.NetUtil;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class SoundLoaderRunnable implements Runnable {

    private static final String TAG = SoundLoaderRunnable.class.getSimpleName();
    private static final String TEMP_FILE_PREFIX = "snd";
    private final SoundLoaderUpdates mUpdates;
    private final SoundLoaderObject mSound;
    private final String mBasePath;
    private URI mUri;

    public SoundLoaderRunnable(SoundLoaderUpdates callback, String basePath, SoundLoaderObject sound) {
        mUpdates = callback;
        mSound = sound;
        mBasePath = basePath;
    }

    @Override
    public void run() {
        Log.verbose(TAG, "Running on thread %s", Thread.currentThread().getName());
        File downloadFile = null;
        File tempFile = null;
        try{
            File cachedFile = mSound.getCachedFileIfExists(mBasePath);
            if (cachedFile != null && cachedFile.exists()) {
                mUpdates.onSoundLoadingComplete(mSound, cachedFile);
                return;
            }

            // three step process for downloading file:
            // create a temp file, then download the data into it
            // when completely downloaded, rename the file to our
            // actual target
            downloadFile = mSound.createLocalCacheFile(mBasePath);

            // A malformed download URL throws URISyntaxException here, which the catch turns into
            // a failure report before any temp file exists.
            mUri = new URI(mSound.getDownloadUrl());

            // create a temp file
            File parent = downloadFile.getParentFile();
            FileUtil.safeMkdirs(parent);
            // Creating the temp file beside the target keeps the rename within one directory, and
            // a null suffix makes createTempFile use ".tmp".
            tempFile = File.createTempFile(TEMP_FILE_PREFIX, null, parent);
            Log.verbose(TAG, "Created temp file: %s",tempFile.getName());

            // download synchronously into the temp file
            NetUtil.downloadFileSynchronously(mUri, tempFile);

            // rename
            if (!tempFile.renameTo(downloadFile)) {
                Log.warning(TAG, "Rename failed for: %s", tempFile.getName());
                // Throwing sends a failed rename through handleDownloadError, so the target is
                // removed and failure is reported instead of completion.
                throw new IOException("Error renaming file");
            }
            Log.verbose(TAG, "Renamed file to: %s", downloadFile.getName());

            mUpdates.onSoundLoadingComplete(mSound, downloadFile);

        } catch (Exception e) {
            handleDownloadError(e, downloadFile);
        } finally {
            // After a successful rename the temp path no longer exists. This delete matters only
            // when the download or rename failed, and tempFile is still null if the failure came
            // earlier.
            FileUtil.safeDelete(tempFile);
        }
    }

    private void handleDownloadError(final Throwable t, final File downloadFile) {
        Log.verbose(TAG, "Exception: %s - %s", t.getClass().getSimpleName(), t.getMessage());
        // ensure the target download file is deleted on error
        FileUtil.safeDelete(downloadFile);
        mUpdates.onSoundLoadingFailed(mSound, t);
    }

    public interface SoundLoaderObject {
        public File getCachedFileIfExists(String basePath);
        public String getDownloadUrl();
        public File createLocalCacheFile(String basePath);
    }

    public interface SoundLoaderUpdates {
        public void onSoundLoadingComplete(SoundLoaderObject sound, File soundFile);
        public void onSoundLoadingFailed(SoundLoaderObject sound, Throwable t);
    }

}
