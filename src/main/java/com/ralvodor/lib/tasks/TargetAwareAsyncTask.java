package com.ralvodor.lib.tasks;

import android.os.AsyncTask;

import com.ralvodor.lib.net.ServerResponse;
import com.ralvodor.lib.utils.Log;

@Deprecated
/**
 * base class for async HTTP tasks which can be alerted to the tasks completion via callback
 * this version provides ability to handle redraws on config change by setting the target to null prior to dying,
 * then setting it as the new instance after config change
 * 
 *
 * @param <U> the type of URI to request upon in doInBackground()
 */
public abstract class TargetAwareAsyncTask<U> extends AsyncTask<U, Integer, ServerResponse> {

	/**
	 * Called on the main thread with the stored response, from onPostExecute or from attach().
	 */
	public interface AsyncTaskTarget {
		public void onAsyncTaskCompleted(TargetAwareAsyncTask<?> task, ServerResponse result);
	}
	
	private AsyncTaskTarget mTarget;
	private boolean mCompleted;
	private ServerResponse mServerResponse;
	/**
	 * Prevents delivering the same result twice unless the caller forces it.
	 */
	private boolean mTaskNotifiedOfCompletion;
	
	public TargetAwareAsyncTask(AsyncTaskTarget target) {
		super();
		mTarget = target;
		mCompleted = false;
		mServerResponse = null;
		mTaskNotifiedOfCompletion = false;
	}
	
	/**
	 * set target to null.
	 */
	public void detach() {
		// A result that arrives while detached is kept and sent on the next attach().
		mTarget = null;
	}
	
	/**
	 * re-attach to passed in target	 
	 * @param target the new instance to send the result to
	 */
	public void attach(AsyncTaskTarget target) {
		mTarget = target;
		if (isDoneExecuting()) {
			// Delivers a result that finished while detached. If it was already delivered, it is
			// only sent again when forceNotificationOnAttach() returns true.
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
    protected ServerResponse doInBackground(U ... params) {
    	Thread.currentThread().setName(getClass().getSimpleName());
    	// This base version always returns null. Subclasses override it to make the request;
    	// otherwise the target receives a null response.
    	return null;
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

    @Override
    protected void onPostExecute(ServerResponse result) {
    	mCompleted = true;
    	mServerResponse = result;
    	notifyOfTaskCompletion(false);
    }
    
    /**
     * public so that this can be manually notified 
     * @param forceNotification true to force a re-notification, false to notify as appropriate and not resend if already notified
     */
    public void notifyOfTaskCompletion(final boolean forceNotification) {
    	// With no target, the notified flag stays false so a later attach() can still deliver.
    	if (mTarget == null || (!forceNotification && mTaskNotifiedOfCompletion)) {
    		Log.debug(getClass().getName(), "no task to notify of completion");
    	} else {
	    	mTarget.onAsyncTaskCompleted(this, mServerResponse);
	    	// Set only after the callback returns, so a throwing callback leaves the result
	    	// undelivered.
	    	mTaskNotifiedOfCompletion = true;
    	}
    }
}
