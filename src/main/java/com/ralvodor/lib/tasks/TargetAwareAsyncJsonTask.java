package com.ralvodor.lib.tasks;

import android.os.AsyncTask;

import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.net.ServerResponse;
import com.ralvodor.lib.utils.Log;

import org.json.JSONException;

/**
 * base class for async tasks which can be alerted to the tasks completion via callback or
 * alternatively can access the result directly
 * 
 *
 * @param <U> array type of elements being worked with, e.g. File or String
 * @param <V> the object type parsed from JSON elements
 */
public abstract class TargetAwareAsyncJsonTask<U, V extends JSONBackedObject>
	extends AsyncTask<U, Integer, V> {

	/**
	 * Called on the main thread, from onPostExecute or from attach().
	 */
	public interface AsyncJsonTaskTarget<V>{
		public void onAsyncJsonTaskCompleted(TargetAwareAsyncJsonTask<?, ?> task, final V jsonObject, ServerResponse result);
	}
	
	private static final String TAG = TargetAwareAsyncJsonTask.class.getSimpleName();
	private AsyncJsonTaskTarget<V> mTarget;
	private boolean mCompleted;
	private V mJsonObject;
	private ServerResponse mServerResponse;
	/**
	 * Stops a second delivery of the same result unless a caller forces it.
	 */
	private boolean mTaskNotifiedOfCompletion;
	
	public TargetAwareAsyncJsonTask(AsyncJsonTaskTarget<V> target) {
		super();
		mTarget = target;
		mCompleted = false;
		mJsonObject = null;
		mServerResponse = null;
		mTaskNotifiedOfCompletion = false;
	}
	
	/**
	 * set target to null.
	 */
	public void detach() {
		// A result that arrives while detached is stored and delivered on the next attach().
		mTarget = null;
	}
	
	/**
	 * re-attach to passed in target	 
	 * @param target the new instance to send the result to
	 */
	public void attach(AsyncJsonTaskTarget<V> target) {
		mTarget = target;
		if (isDoneExecuting()) {
			// Replays an already finished result. Without forcing, this only delivers if the
			// target was never notified, for example when it was detached at completion.
			notifyOfTaskCompletion(forceNotificationOnAttach());
		}
	}
	
	/**
	 * return whether the task has finished executing or not
	 * @return
	 */
	public boolean isDoneExecuting() {
		return mCompleted;
	}
	
    @Override
    protected V doInBackground(U ... params) {
    	Thread.currentThread().setName(getClass().getSimpleName());

    	mServerResponse = executeRemoteDataCall();
    	// Debug builds throw here so a subclass returning null is caught early.
    	if (mServerResponse == null) {
    		if (RalvodorApplication.getMainApp().debug()) {
    			throw new IllegalStateException("executeRemoteDataCall() may not return null.");
    		}
    		// fall back to an empty response outside of debug builds
    		mServerResponse = new ServerResponse(0, null, null);
    	}
    	V jsonObject = null;
    	try {
    		// JSON is parsed only for a success response. Otherwise the target gets a null object
    		// but still the full ServerResponse.
    		if (ServerResponse.isServerSuccessResponse(mServerResponse)) {
				jsonObject = parseJsonFromResponse(mServerResponse);
			}
    	} catch (JSONException jsonException) {
    		Log.handleException(TAG, jsonException);
    		jsonObject = null;
    	}
		return jsonObject;
    }
    
    /**
     * subclasses may return true to have their target notified of successful completion of the download 
     * even if it's occurred previously.
     * (will occur if task runs when activity is in background and returns after the config change which killed it.)
     * 
     * @return true to notify on attach, or false to not notify
     */
    protected boolean forceNotificationOnAttach() {
    	return false;
    }
    
    /**
     * executes the client/http side of the remote call
     * @return the server response received
     */
    protected abstract ServerResponse executeRemoteDataCall();
    
    /**
     * parses a JSONObject of type V from a file in the http response
     * @param serverResponse the server response containing a json object
     * @throws JSONException 
     */
    protected abstract V parseJsonFromResponse(final ServerResponse serverResponse) throws JSONException;

    @Override
    protected void onPostExecute(V result) {
    	// AsyncTask does not call this after cancel, so a cancelled task never completes or
    	// notifies.
    	mCompleted = true;
    	mJsonObject = result;
    	notifyOfTaskCompletion(false);
    }
    
    /**
     * public so that this can be manually notified 
     * @param forceNotification true to force a re-notification, false to notify as appropriate and not resend if already notified
     */
    public void notifyOfTaskCompletion(final boolean forceNotification) {
    	// With no target, the notified flag stays false, so a later attach() still delivers the
    	// stored result.
    	if (mTarget == null || (!forceNotification && mTaskNotifiedOfCompletion)) {
    		Log.debug(getClass().getName(), "no task to notify of completion");
    	} else {
	    	mTarget.onAsyncJsonTaskCompleted(this, mJsonObject, mServerResponse);
	    	// Set only after the callback returns. If the callback throws, the result counts as
	    	// not yet delivered.
	    	mTaskNotifiedOfCompletion = true;
    	}
    }
}
