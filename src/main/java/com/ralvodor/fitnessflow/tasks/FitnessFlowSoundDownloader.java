package com.ralvodor.fitnessflow.tasks;

import android.os.Handler;

import com.ralvodor.fitnessflow.data.FitnessFlowSound;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.tasks.SoundLoaderRunnable;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.LowPriorityThreadFactory;
import com.ralvodor.lib.utils.ThreadUtil;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to load exercise sounds from remote servers. This class will take data about where files should be cached
 * and what sounds should be cached. It will perform all downloading asynchronously and provide a callback to
 * a listener when downloading each individual file is complete as well as a callback when all downloading for
 * all tasks is complete.
 */
public class FitnessFlowSoundDownloader {
	
	private static final String TAG = FitnessFlowSoundDownloader.class.getSimpleName();
	
	private final String mBaseSoundsPath;
	/**
	 * Keyed by sound.getKey() when a sound is submitted, but looked up by download URL on
	 * completion. The two must be equal, or completion logs "Sound not found" and skips the
	 * callbacks.
	 */
	private final Map<String, FitnessFlowSound> mSubmittedSounds;
	private final Map<LoadPriority, Queue<FitnessFlowSound>> mPriorityQueueMap;
	/**
	 * Tasks handed to the executor whose completion or failure has not yet come back.
	 */
	private final AtomicInteger mNumExecutingTasks;
	
	// total number of sounds left to load
	private final AtomicInteger mNumSoundsToLoad; 
	/**
	 * mNumSoundsToLoad is incremented in addSound and decremented once per finished sound in
	 * checkForShutdown.
	 */
	private final ExecutorService mExecutor;
	
	private final AtomicBoolean mStarted;
	private final AtomicBoolean mCheckForShutdown;
	private final AtomicBoolean mCancelled;
	/**
	 * Runs on the main thread through mHandler. After cancel() it does nothing.
	 */
	private final Runnable mFinishedRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (!mCancelled.get()) {
				mCallbacks.onSoundDownloadingComplete(FitnessFlowSoundDownloader.this);
			}
		}
	};
	
	// created on the main thread, so the completion callback is posted to the main thread's looper
	private final Handler mHandler;
	
	private static final int NUM_LOADER_THREADS = 4;
	
	/**
	 * Declaration order is the load order. getNextSoundToLoad walks values() from HIGHEST down, so
	 * reordering changes scheduling.
	 */
	public enum LoadPriority {
		HIGHEST,
		NORMAL,
		LOWEST
	}
	
	/**
	 * Callback listener for when downloading is finished
	 */
	public static interface SoundDownloadUpdates {
		
		/**
		 * Called when a sound has successfully loaded.
		 * 
		 * @param task the sound download task
		 * @param sound the sound
		 * 
		 */
		public void onSoundDownloaded(FitnessFlowSoundDownloader task, FitnessFlowSound sound);
		
		public void onSoundDownloadFailed(FitnessFlowSoundDownloader task, FitnessFlowSound sound, Throwable t);

		/**
		 * Called after all sounds have finished loading for a given sound
		 * downloader instance.
		 */
		public void onSoundDownloadingComplete(FitnessFlowSoundDownloader task);
	}
	
	private final SoundDownloadUpdates mCallbacks;
	
	/**
	 * Must run on the main thread, because new Handler() binds to the current thread's looper.
	 */
	public FitnessFlowSoundDownloader(SoundDownloadUpdates callbacks) {
		ThreadUtil.assertOnMain(); // this class must be created on the main thread
		mCallbacks = callbacks;
		mHandler = new Handler();
		mCancelled = new AtomicBoolean(false);

		mStarted = new AtomicBoolean(false);
		mCheckForShutdown = new AtomicBoolean(false);
		mPriorityQueueMap = new EnumMap<FitnessFlowSoundDownloader.LoadPriority, 
				Queue<FitnessFlowSound>>(LoadPriority.class);
		
		// thread safe data structures for communication between main thread and loaders
		for (LoadPriority priority : LoadPriority.values()) {
			Queue<FitnessFlowSound> queue = new ConcurrentLinkedQueue<FitnessFlowSound>();
			mPriorityQueueMap.put(priority, queue);
		}
		
		mSubmittedSounds = Collections.synchronizedMap(new HashMap<String, FitnessFlowSound>());
		mNumExecutingTasks = new AtomicInteger(0);
		mNumSoundsToLoad = new AtomicInteger(0);
		mBaseSoundsPath = CacheUtil.getAudioCacheDirectory();
		// Tasks beyond the four threads wait in the executor's own queue.
		mExecutor = Executors.newFixedThreadPool(NUM_LOADER_THREADS, new LowPriorityThreadFactory(TAG));
	}
	
	/** Start asynchronously loading sounds */
	public void start() {
		Log.verbose(TAG, "start()");
		
		// getAndSet makes start() take effect once. Later calls only log.
		if (!mStarted.getAndSet(true)) {
			// schedule the first batch of sounds
			final int itemsToSchedule = 5;
			Log.verbose(TAG, "Adding %d sounds to executor. Total sounds in queue: %d", itemsToSchedule, getQueueSize());
			for (int i=0; i < itemsToSchedule; i++) {
				addNextSoundToExecutor();
			}
		}
		else {
			Log.verbose(TAG, "Already started -- ignoring. Queue size is now %d", getQueueSize());
		}
	}
	
	/** call this to stop all executing tasks */
	public void cancel() {
		Log.debug(TAG, "cancel()");
		mCancelled.set(true);
		if (!mExecutor.isShutdown()) {
			Log.debug(TAG, "Shutting down executor.");
			mExecutor.shutdownNow();
		}
	}

	/** add a new sound to load */
	public void addSound(FitnessFlowSound sound, LoadPriority priority) {
		// After shutdownWhenFinished, new sounds are logged and dropped, not queued.
		if (mCheckForShutdown.get()) {
			Log.error(TAG, "Sound added after downloader has been signaled to shutdown!");
		} else {
			Queue<FitnessFlowSound> queue = mPriorityQueueMap.get(priority);
			// Duplicates are checked only within this priority's queue and only among sounds still
			// waiting. The same sound under another priority, or one already submitted, is added
			// again.
			if (queue.contains(sound)) {
				Log.verbose(TAG, "Sound %s currently downloading -- ignoring", sound.getKey());
			} else {
				queue.add(sound);
				mNumSoundsToLoad.incrementAndGet();
				// Before start(), sounds only queue up. start() submits the first batch.
				if (mStarted.get()) {
					addNextSoundToExecutor();
				}
			}
		}
	}
	
	/** signal to the downloader that no more sound objects will be created */
	public synchronized void shutdownWhenFinished() {
		mCheckForShutdown.set(true);
		if (mNumSoundsToLoad.get() <= 0) {
			Log.debug(TAG, "All sounds loaded.  Shutting down executor service.");
			mExecutor.shutdown();
			mHandler.post(mFinishedRunnable);
		}
	}
	
	/** 
	 * Get the next sound to load, which involves first checking whichever
	 * queue has the highest priority, and then moving down the priority
	 * queue list
	 */
	private FitnessFlowSound getNextSoundToLoad() {
		FitnessFlowSound nextSound = null;
		FitnessFlowSound sound = null;
		
		// queues should be iterated from the highest priority to the lowest
		for (LoadPriority priority : LoadPriority.values()) {
			Queue<FitnessFlowSound> queue = mPriorityQueueMap.get(priority);
			sound = queue.poll();
			if (sound != null) {
				nextSound = sound;
				break;
			}
		}
		
		return nextSound;
	}
	
	/** only add next item to executor if number of items executing does not exceed the number of loader threads */
	private synchronized void addNextSoundToExecutor() {
		if (!mCancelled.get()) {
			if (mNumExecutingTasks.get() <= NUM_LOADER_THREADS) {
				FitnessFlowSound sound = getNextSoundToLoad();
				if (sound != null) {
					mNumExecutingTasks.incrementAndGet();
					
					// Registered before execution so the completion callback can find the sound.
					mSubmittedSounds.put(sound.getKey(), sound);
					SoundLoaderRunnable loader = new SoundLoaderRunnable(mSoundLoaderUpdates, mBaseSoundsPath, sound);
					executeTask(loader);
				}
			}
		}
	}
	
	private int getQueueSize() {
		int size = 0;
		for (Queue<FitnessFlowSound> queue : mPriorityQueueMap.values()) {
			size += queue.size();
		}
		return size;
	}
	
	/**
	 * Once the executor is shut down, tasks are dropped. A rejection also shuts it down, so later
	 * submissions are skipped.
	 */
	private void executeTask(Runnable task) {
		if (!mExecutor.isShutdown()) {
			try {
				mExecutor.execute(task);
			}
			catch (RejectedExecutionException rejX){
				Log.warning(TAG, "Shutting down executor service on rejection exception");
				mExecutor.shutdown();
			}
		}
	}
	
	/**
	 * Called once per finished sound, whether it succeeded or failed. Completion is posted only
	 * when the count reaches zero after shutdownWhenFinished was called. Otherwise
	 * shutdownWhenFinished posts it itself.
	 */
	private synchronized void checkForShutdown() {
		if (mNumSoundsToLoad.decrementAndGet() <= 0) {
			Log.verbose(TAG, "Executor has completed loading all URIs.");

			if (mCheckForShutdown.get()) {
				Log.verbose(TAG, "Shutting down executor service.");
				
				if (!mCancelled.get()) {
					mHandler.post(mFinishedRunnable);
				}
			
				mExecutor.shutdown();
			}
		} else {
			Log.verbose(TAG, "Num items remaining in executor: %d", mNumSoundsToLoad.get());
		}
	}
	
	/**
	 * Call this to notify onSoundLoadFinished callbacks that loading is finished.
     *
     * @param sound the sound to work with
     * @param success true if sound loaded successfully, false if load failed
     * @param t a Throwable object indicating why the sound load failed if success is false
	 */
	private synchronized void notifySoundLoadFinished(final FitnessFlowSound sound, final boolean success, final Throwable t) {
		if (!mCancelled.get()) {
			if (success) {
				mCallbacks.onSoundDownloaded(FitnessFlowSoundDownloader.this, sound);
			} else {
				mCallbacks.onSoundDownloadFailed(FitnessFlowSoundDownloader.this, sound, t);
			}
		}
	}
	
	private final SoundLoaderRunnable.SoundLoaderUpdates mSoundLoaderUpdates = new SoundLoaderRunnable.SoundLoaderUpdates() {
		
		@Override
		public void onSoundLoadingComplete(SoundLoaderRunnable.SoundLoaderObject downloadedSound, File file) {
			final String soundUri = downloadedSound.getDownloadUrl();
			// After cancel, counters are left alone and nothing more is submitted.
			if (mCancelled.get()) {
				Log.verbose(TAG, "Cancelled - ignoring callback");
			}
			else {
				// The slot is freed and the next sound submitted before notifying, so loading
				// continues while listeners run.
				mNumExecutingTasks.decrementAndGet();
				addNextSoundToExecutor();
                final FitnessFlowSound ffSound = mSubmittedSounds.remove(soundUri);
				if (ffSound == null) {
					Log.error(TAG, "Error: Sound not found for key: %s", soundUri);
				} else {
					ffSound.setFilePath(file.getPath());
					// estimate sound length based on file length
					final float approxSeconds = ((float)file.length() / FitnessFlowSound.AVG_SOUND_BYTES_PER_SECOND);
					ffSound.setEstimatedLength((int)(Constants.MS_PER_SECOND*approxSeconds));
                    notifySoundLoadFinished(ffSound, true, null);
				}
				// Runs even when the sound was not found, so the remaining count still drops.
				checkForShutdown();
			}
		}
		
		@Override
		public void onSoundLoadingFailed(SoundLoaderRunnable.SoundLoaderObject downloadedSound, Throwable t) {
			final String soundUri = downloadedSound.getDownloadUrl();
			if (mCancelled.get()) {
				Log.verbose(TAG, "Cancelled - ignoring callback");
			}
			else {
				// Failures count toward completion too, so a failed sound does not hold back
				// onSoundDownloadingComplete.
				mNumExecutingTasks.decrementAndGet();
				addNextSoundToExecutor();
				FitnessFlowSound ffSound = mSubmittedSounds.remove(soundUri);
				if (ffSound == null) {
					Log.error(TAG, "Error: Sound not found for key: %s", soundUri);
				} else {
                    notifySoundLoadFinished(ffSound, false, t);
				}
				checkForShutdown();
			}
		}
	};
}
