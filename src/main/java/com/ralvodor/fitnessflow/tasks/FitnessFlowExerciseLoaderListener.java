package com.ralvodor.fitnessflow.tasks;

import com.ralvodor.fitnessflow.data.FitnessFlowExerciseList;
import com.ralvodor.lib.tasks.RemoteLoaderWithCache;
import com.ralvodor.lib.utils.Log;

import java.net.URI;

/**
 * Listener for a remote loader of a list of exercises.
 * 
 * The actual loading and handling of the list should be performed by objects implementing
 * {@link com.ralvodor.fitnessflow.tasks.FitnessFlowExerciseLoaderListener.ExerciseLoaderUpdates}.
 *   
 * If data is loaded from the cache updateDataFromCache will be invoked.
 */
public class FitnessFlowExerciseLoaderListener implements RemoteLoaderWithCache.RemoteLoaderListener<FitnessFlowExerciseList> {

	private final String TAG = FitnessFlowExerciseLoaderListener.class.getSimpleName();
	
	private final boolean mForceRemoteLoad;
	private final ExerciseLoaderUpdates mCallbacks;
	
	/**
	 * onExerciseListLoaded can fire twice for one listener: first with cached data
	 * (loadedFromRemote false), then with remote data (true).
	 */
	public interface ExerciseLoaderUpdates {
		public void makeRemoteCall(URI uri, boolean cacheResponse,
				FitnessFlowExerciseLoaderListener listener);
		public void onExerciseListLoaded(FitnessFlowExerciseList result, FitnessFlowExerciseLoaderListener listener, boolean loadedFromRemote);
		public void onExerciseListLoadFailed(FitnessFlowExerciseLoaderListener listener);

	}
	
	/** create a new listener for a remote exercise load
	 * 
	 * @param callbacks callback handler
	 * @param forceRemoteLoad true to indicate only remotely loaded data should be used, false to
	 *        use data loaded from cache on a first pass if its available
	 */
	public FitnessFlowExerciseLoaderListener(final ExerciseLoaderUpdates callbacks, 
			                                 final boolean forceRemoteLoad) {
		mCallbacks = callbacks;
		mForceRemoteLoad = forceRemoteLoad;
	}

	@Override
	public void remoteDataLoadStarting(int nextPage) {
		// don't care about notification when loading starts
	}

	/**
	 * When a remote load is forced or nothing is cached, the cached result is skipped and a forced
	 * reload is requested. The URI is null because FitnessFlowExerciseLoader rejects a non-null
	 * URI.
	 */
	@Override
	public void updateDataFromCache(FitnessFlowExerciseList result) {
		if (mForceRemoteLoad || result == null) {
			mCallbacks.makeRemoteCall(null, true, this);
		}
		else {
			// allow caller to get the cached exercise list immediately
			mCallbacks.onExerciseListLoaded(result, this, false);
		}
	}

	/**
	 * Always flagged as remote, even after a cached list has already been delivered.
	 */
	@Override
	public void updateDataFromRemote(
			FitnessFlowExerciseList result) {
		mCallbacks.onExerciseListLoaded(result, this, true);
	}

	/**
	 * Handle an error with loading background exercise data
	 */
	@Override
	public void remoteDataLoadFailure(Throwable t) {
		// Failure can be reported after a cached list was delivered, so callbacks may see a load
		// followed by a failure.
		Log.info(TAG, "remoteDataLoadFailure().  Error: " + t.getMessage());
		mCallbacks.onExerciseListLoadFailed(this);
	}

	@Override
	public void remoteLoadingFinished() {
	}

	@Override
	public boolean isListenerAlive() {
		// this one isn't linked to an activity and therefore doesn't need
		// to protect against referencing activities that may have finished
		return true;
	}

}
