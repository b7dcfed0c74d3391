/*
 * Stand-in for the Facebook SDK 3.x Session (com.facebook), which no package
 * registry serves. Only the members the app calls are here. It signs in to
 * nothing and starts no login screen: opening a session (openForRead, or open
 * with a saved token) moves it straight to OPENED and calls the status callback,
 * posted to the main looper as the real SDK does. No session is ever closed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

	private static Session sActiveSession;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SessionState mState = SessionState.CREATED;

	private Session() {
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		/** The stand-in talks to no server, so the id is not kept. */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static final class OpenRequest {
		private StatusCallback mCallback;

		/** The real SDK starts its login screen from the activity; the stand-in has none. */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public final SessionState getState() {
		return mState;
	}

	public final boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	/** Always false: the stand-in never closes a session. */
	public final boolean isClosed() {
		return false;
	}

	/** Opens the session for reading at once: no login is asked for. */
	public final void openForRead(OpenRequest openRequest) {
		openAndNotify(openRequest == null ? null : openRequest.mCallback);
	}

	/** Opens the session with a saved token; the token is not checked. */
	public final void open(AccessToken accessToken, StatusCallback callback) {
		openAndNotify(callback);
	}

	/** No login screen is ever started, so there is no result to take: always false. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	private void openAndNotify(final StatusCallback callback) {
		mState = SessionState.OPENED;
		if (callback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, mState, null);
				}
			});
		}
	}
}
