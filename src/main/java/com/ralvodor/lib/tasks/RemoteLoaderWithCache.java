package com.ralvodor.lib.tasks;

import android.os.Handler;

import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.iface.SerializableObject;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Class which handles loading content from either a local cache file or from a remote URL
 * (whichever loads first)
 * @param <T> type of object to load
 */
public abstract class RemoteLoaderWithCache<T extends SerializableObject> {

    private static final String TAG = RemoteLoaderWithCache.class.getSimpleName();

    private static final String LOCAL_THREAD_TAG = TAG + ".LocalWorker";
    private static final String REMOTE_THREAD_TAG = TAG + ".RemoteWorker";

    // the maximum time (in milliseconds) we will wait for the cache to load if shouldWaitForCacheToLoad() is true
    // we will make the request after this time expires, even if the cache has not loaded
    private final static long MAX_CACHE_LOAD_WAIT_TIME_MILLIS = 10000;

    /*
     * interface for notifying the target / activity that is instantiating this class that steps
     * have been taken to loaded data
     */
    public static interface RemoteLoaderListener<T> {
        /**
         * Notify target that object is successfully loaded from a local cache file
         * @param data the object data
         */
        abstract void updateDataFromCache(T data);

        /** notify target that the remote data load is starting */
        abstract void remoteDataLoadStarting(int nextPage);

        /** return true if listener is still alive, so we still update */
        abstract boolean isListenerAlive();

        /**
         * Notify target that object is loaded from a remote data source
         * @param data the object data
         */
        abstract void updateDataFromRemote(T data);

        /** notify target that the remote data load has failed */
        abstract void remoteDataLoadFailure(final Throwable t);

        abstract void remoteLoadingFinished();
    }

    /**
     * The listener may be null; every posted callback checks it and drops the call if so.
     */
    private final RemoteLoaderListener<T> mListener;
    private final Class<T> mClazz;
    private final String mCacheFilePath;
    private final Handler mHandler;
    private Thread mCacheWorker;
    private Thread mRemoteWorker;
    /**
     * True from the moment a remote call claims the loader until its worker's finally block.
     * Guards against two concurrent remote loads.
     */
    private final AtomicBoolean mIsLoadingFromRemote;
    /**
     * Set once a remote response with data arrives. After that, a cache result that finishes later
     * is dropped so it cannot overwrite newer data.
     */
    private final AtomicBoolean mLatestDataIsLoaded;
    /**
     * True once the cache has loaded, failed, or there was no file. A remote thread checks it to
     * decide whether to wait.
     */
    private final AtomicBoolean mCacheFileLoaded;

    /**
     * Instantiates a new loader for an object of class <T>
     * @param clazz the class of the object
     * @param listener the target of the loader
     * @param cacheFilePath the cached file path to load
     */
    public RemoteLoaderWithCache(Class<T> clazz, final RemoteLoaderListener<T> listener,
                                 final String cacheFilePath) {
        // ensure we are on the main thread during instantiation
        ThreadUtil.assertOnMain();

        mClazz = clazz;
        mListener = listener;
        mCacheFilePath = cacheFilePath;
        // Created on the main thread (asserted above), so every listener callback posted through
        // it runs on the main thread.
        mHandler = new Handler();
        mIsLoadingFromRemote = new AtomicBoolean(false);
        mLatestDataIsLoaded = new AtomicBoolean(false);

        File file = null;
        if (mCacheFilePath == null) {
            Log.verbose(TAG, "Cache file path is null - response will not be cached");
        } else {
            file = new File(mCacheFilePath);
        }

        if (file == null || !file.exists()) {  // no cache file -- just send remote response
            // With no cache file the cache counts as loaded at once. The listener still gets
            // updateDataFromCache(null), so it always receives one cache callback.
            mCacheFileLoaded = new AtomicBoolean(true);
            onCacheLoaded(null);
        } else {   // there is a cache file  -- send this first, then send remote responses
            mCacheFileLoaded = new AtomicBoolean(false);
            mCacheWorker = new CacheLoaderThread(mCacheFilePath);

            // start the cache thread from the main thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Started from a posted runnable, so the thread only runs after the
                    // constructor chain has returned. Overridable methods such as
                    // shouldWaitForCacheToLoad() then see a fully built subclass.
                    mCacheWorker.start();
                }
            });
        }
    }

    /**
     * Deletes the cache file associated with this loader
     */
    public final void deleteCacheFile() {
        if (mCacheFilePath == null)
            return;

        // Skipped while a remote load is running, because that worker may write this same file.
        if (!mIsLoadingFromRemote.get()) {
            File file = new File(mCacheFilePath);
            FileUtil.safeDelete(file);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //                  methods for handling cache loaded data
    //
    ///////////////////////////////////////////////////////////////////////////

    private final void onCacheLoaded(final T result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener == null || !mListener.isListenerAlive()) {
                    return;
                }
                mListener.updateDataFromCache(result);
            }
        });
    }

    private final void onPostExecute(final T result) {
        mHandler.post(new Runnable() {
            public void run() {
                // A null remote result is never forwarded to the listener.
                if (result != null && mListener != null && mListener.isListenerAlive())
                    mListener.updateDataFromRemote(result);
            }
        });
    }

    private final void onPostExecuteError(final Throwable t) {
        // The throwable is logged only in debug builds; the listener is notified either way.
        if (RalvodorApplication.getMainApp().debug()) {
            Log.handleThrowable(TAG, t);
        }
        mHandler.post(new Runnable() {
            public void run() {
                if (t != null && mListener != null && mListener.isListenerAlive())
                    mListener.remoteDataLoadFailure(t);
            }
        });
    }

    private final void afterPostDone() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener == null || !mListener.isListenerAlive())
                    return;
                mListener.remoteLoadingFinished();
            }
        });
    }

    /**
     * Returns true if this loader is currently loading data from a remote source, or false if not
     * @return
     */
    public boolean isLoadingFromRemote() {
        return mIsLoadingFromRemote.get();
    }

    public void executeRemoteCall(URI uri, boolean cacheResponse) {
        // Integer.MIN_VALUE is passed through unchanged to remoteDataLoadStarting().
        executeRemoteCall(uri, cacheResponse, Integer.MIN_VALUE, false);
    }

    /**
     * Executes a remote call and optionally caches the response
     * @param uri the URI to call
     * @param cacheResponse true to cache the response to a file, or false to not cache
     * @param pageNum the possible page to load - passed to onPreRemoteExecute
     * @param forceNewThread true to start a new remote thread even if one is already active
     */
    public synchronized void executeRemoteCall(URI uri, boolean cacheResponse, final int pageNum, boolean forceNewThread) {
        // getAndSet claims the loader atomically. When it was already active and not forced, this
        // throws and the flag stays true; the running worker clears it in its finally block.
        boolean wasActive = mIsLoadingFromRemote.getAndSet(true);
        if (wasActive && !forceNewThread) {  // we should have called isLoadingFromRemote() before calling  this
            GanUtil.trackEventCategory("errors", "remote_loader_already_active", getClass().getSimpleName());
            throw new IllegalStateException("Tried to execute remote call when remote thread is already active");
        }

        // Posts remoteDataLoadStarting before the worker starts, so the listener hears of the
        // start before any remote result.
        onPreRemoteExecute(pageNum);

        // The replaced worker checks isInterrupted() between steps and returns early, so it
        // delivers nothing more after its current step. This method holds the loader's lock, so
        // the replaced worker's finally block sees the new worker and leaves its state alone.
        if (mRemoteWorker != null)
            mRemoteWorker.interrupt();
        mRemoteWorker = new RemoteLoaderThread(mCacheFilePath, uri, cacheResponse);
        mRemoteWorker.start();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //                  methods for handling remote loaded data
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the file path to which the remote response is cached, or null if there is no
     * cache file path
     * @return
     */
    protected String getCurrentCacheFilePath() {
        return mCacheFilePath;
    }

    /**
     * return true if target should wait for cache to load before remote load
     * @return
     */
    protected boolean shouldWaitForCacheToLoad() {
        // By default the remote thread never waits for the cache. Subclasses return true to hold
        // the request up to MAX_CACHE_LOAD_WAIT_TIME_MILLIS.
        return false;
    }

    /**
     * Notifies target a remote data load is starting
     */
    protected void onPreRemoteExecute(final int pageNum) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener == null || !mListener.isListenerAlive()) {
                    return;
                }
                mListener.remoteDataLoadStarting(pageNum);
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    //                  methods for loading  data
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * override to do any processing on data before it is sent to the target.
     * @param data
     */
    protected void performDataProcessingInBackground(T data) {
    }

    /**
     * Do a remote URI call
     * @param uri the URI to call
     * @return the parsed JSON back populated JSON object
     */
    protected abstract T doInBackground(URI uri) throws IOException, JSONException, ParseException;

    public T getInstanceOfT() throws IllegalAccessException, InstantiationException {
        // Requires an accessible no-argument constructor. Otherwise newInstance throws, and the
        // cache thread logs it and sends a null cache result.
        return mClazz.newInstance();
    }

    private class CacheLoaderThread extends Thread {

        private final String mLoadFilePath;

        public CacheLoaderThread(final String loadFilePath) {
            super(LOCAL_THREAD_TAG);
            setPriority(Thread.MIN_PRIORITY);
            mLoadFilePath = loadFilePath;
        }

        @Override
        public void run() {
            File file = new File(mLoadFilePath);

            if (file != null) {
                try {
                    if (file.exists()) {
                        final T object = getInstanceOfT();
                        object.deserialize(file);

                        /* If the remote call returns before this we skip the cached response.
                         * It's not a big deal to spend a few cycles on unmarshalling from JSON, but
                         * it's nicer for UI event driven stuff. Of course, we have to check again before
                         * sending the result to the UI thread.
                         */

                        if (!mLatestDataIsLoaded.get()) {
                            // optionally notify a waiting remote loader then run processing in background and notify target
                            // cache loaded must be set true synchronously here for wait call to be synchronized on
                            mCacheFileLoaded.set(true);

                            if (shouldWaitForCacheToLoad()) {
                                Log.verbose(TAG, "About to notify that cache has loaded...");
                                // if target wants to wait, then notify any waiting request thread that it should run
                                // cache thread must be synchronized on this loader to ensure this
                                synchronized(RemoteLoaderWithCache.this) {
                                    Log.verbose(TAG, "Notifying all that cache has loaded");
                                    RemoteLoaderWithCache.this.notifyAll();
                                }
                            }

                            // Runs on this background thread, so a subclass's processing never
                            // blocks the main thread.
                            performDataProcessingInBackground(object);
                            onCacheLoaded(object);
                        }
                        // Returns even when the cache result was dropped, so the null fallback
                        // below only covers failures.
                        return;
                    }
                } catch (InstantiationException e) {
                    Log.error(TAG, "Could not instantiate object of type %s - did you remember to provide a default constructor?",
                            mClazz.toString());
                } catch (OutOfMemoryError oom) {
                    Log.warning(TAG, "OOM loading from cache");
                } catch (Exception e) {
                    Log.handleException(TAG, e);
                }
            }

            // Reached after an exception or OOM. Sends null so the listener still gets its single
            // cache callback, unless remote data already won.
            if (!mLatestDataIsLoaded.get()) {
                // the cache could not be loaded, so mark cache as loaded, wake a waiting remote
                // thread and send a null result
                mCacheFileLoaded.set(true);
                synchronized(RemoteLoaderWithCache.this) {
                    RemoteLoaderWithCache.this.notifyAll();
                }
                onCacheLoaded(null);
            }
        }
    }

    private class RemoteLoaderThread extends Thread {

        private final String mSaveFilePath;
        private final URI mUri;
        private final boolean mCacheResponse;

        public RemoteLoaderThread(final String saveFilePath, URI uri, boolean cacheResponse) {
            super(REMOTE_THREAD_TAG);
            setPriority(Thread.MIN_PRIORITY);
            mSaveFilePath = saveFilePath;
            mUri = uri;
            mCacheResponse = cacheResponse;
        }

        @Override
        public void run() {
            try {
                // immediately attempt to wait for the cache to load
                // if we're past this, the cache is loaded, all that's left is for the UI <- cache
                // load to run. this ensures we don't have multiple threads unmarshalling at the
                // same time
                if (!mCacheFileLoaded.get() && shouldWaitForCacheToLoad()) {
                    Log.verbose(TAG, "Synchronizing before waiting...");
                    // have to synchronize on an object before calling wait on it
                    synchronized (RemoteLoaderWithCache.this) {
                        try {
                            Log.verbose(TAG, "Waiting for cache to load...");
                            // wait until either the cache has loaded or too much time has passed
                            // if too much time passes, go ahead and let the remote call proceed
                            // notify is called by the cache loader thread; the flag is checked
                            // again under the lock so a notify sent before the wait is not lost
                            if (!mCacheFileLoaded.get()) {
                                RemoteLoaderWithCache.this.wait(MAX_CACHE_LOAD_WAIT_TIME_MILLIS);
                            }
                        } catch (InterruptedException e) {
                            // Interrupted while waiting means this worker was replaced. The
                            // finally block still runs and posts remoteLoadingFinished.
                            return;
                        }
                    }
                }

                // An empty or null response is only logged below. The listener gets no data and no
                // failure, just remoteLoadingFinished.
                T response = doInBackground(mUri);

                if (isInterrupted())
                    return;

                if (response != null && response.hasData()) {
                    // mark the latest data as loaded so a pending cache load is not sent to the target
                    mLatestDataIsLoaded.set(true);

                    if (isInterrupted())
                        return;

                    performDataProcessingInBackground(response);

                    if (isInterrupted())
                        return;

                    // Posted before writing the cache file, so the listener gets the data without
                    // waiting for disk I/O.
                    onPostExecute(response);

                    if (isInterrupted())
                        return;

                    // Written only when asked for and when a path exists. Parent directories are
                    // created first.
                    if (mCacheResponse && mSaveFilePath != null) {
                        File cacheFile = new File(mSaveFilePath);
                        if (cacheFile != null) {
                            FileUtil.safeMkdirs(cacheFile.getParentFile());
                        }
                        response.serialize(cacheFile);
                        Log.verbose(TAG, "cached remote response: %s", mUri.toString());
                    }
                }
                else {
                    Log.verbose(TAG, "null or empty response");
                }
            } catch (OutOfMemoryError oom) {
                Log.warning(TAG, "OOM loading remote data");
                onPostExecuteError(oom);
            } catch (Exception e) {  // catch all - this is an async thread - it should not crash
                Log.debug(TAG, "Exception loading remote data: %s - %s",
                        e.getClass().getSimpleName(), e.getMessage());
                onPostExecuteError(e);
            } finally {
                // ensure that the remote thread is null before setting
                // loading from remote false - otherwise notifying target
                // could cause a race condition with an already executing thread
                synchronized (RemoteLoaderWithCache.this) {
                    // Cleared by the current worker for every outcome, including errors,
                    // interrupts and empty responses; a replaced worker leaves them to the new one.
                    if (mRemoteWorker == this) {
                        mRemoteWorker = null;
                        mIsLoadingFromRemote.set(false);
                    }
                }
                // afterPostDone() always posts remoteLoadingFinished.
                afterPostDone();
            }
        }
    }
}
