package com.ralvodor.fitnessflow.tasks;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.data.FitnessFlowExerciseList;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.lib.net.NetUtil;
import com.ralvodor.lib.net.ServerResponse;
import com.ralvodor.lib.tasks.RemoteLoaderWithCache;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous remote task to load information about supported exercises from fitness flow.
 * This task will NOT get executed until {@link #executeRemoteCall(URI, boolean)} is invoked.
 */
public class FitnessFlowExerciseLoader extends RemoteLoaderWithCache<FitnessFlowExerciseList> {

		/**
		 * The target URL is fixed at construction. Every remote call goes to it.
		 */
		private final String mUrl;
		private final boolean mUpdateExerciseList;
		
		private final String mAuthTokenPrefix = "auth_token=%s";
		private final String mProAuthToken = "YOUR_PRO_AUTH_TOKEN";
		private final String mLiteAuthToken = "YOUR_LITE_AUTH_TOKEN";
		
		/**
		 * 
		 * @param listener the RemoteLoaderListener to use to notify of the loading process for exercises
		 * @param url the URL of the exercises.json FF exercise list page
		 * @param updateExerciseList true if this object should update the cached copy of the exercises json,
		 * false if we can skip updating it since the user has done this manually
		 */
		public FitnessFlowExerciseLoader(RemoteLoaderListener<FitnessFlowExerciseList> listener, String url,
				final boolean updateExerciseList) {
			super(FitnessFlowExerciseList.class, listener, CacheUtil.getCachedExercisesFilePath());
			mUrl = url;
			mUpdateExerciseList = updateExerciseList;
		}
		
		/**
		 * The URL always comes from mUrl, so callers must pass null. Any other URI throws.
		 */
		@Override
		public void executeRemoteCall(URI ignoredUri, boolean cacheResponse) {
			if (ignoredUri != null) {
				throw new IllegalArgumentException("Don't pass in a uri here");
			}

			super.executeRemoteCall(URI.create(mUrl), cacheResponse);
		}
		
		@Override
		protected void performDataProcessingInBackground(
				FitnessFlowExerciseList results) {
			
		}

		/**
		 * Waits for the cached list only when no update was requested.
		 */
		@Override
		protected boolean shouldWaitForCacheToLoad() {
			return !mUpdateExerciseList;
		}

		@Override
		protected FitnessFlowExerciseList doInBackground(URI url) throws IOException,
				JSONException, ParseException {
			// Names the worker thread after this loader so it can be identified in logs and thread
			// dumps.
			Thread.currentThread().setName(getClass().getSimpleName());

			// fetch the url
			String jsonData = null;
			// The pro or lite token is picked by app flavor. It is sent as the form-encoded POST
			// body "auth_token=<token>".
			final String auth_token_param = String.format(mAuthTokenPrefix, FitnessFlowApplication.isProApp() ? 
					mProAuthToken : mLiteAuthToken);
			
			ServerResponse response = NetUtil.executeHttpPost(url, 
					"application/x-www-form-urlencoded", auth_token_param);
			// A failed response leaves jsonData null, so no exercise list is produced from it.
			if (ServerResponse.isServerSuccessResponse(response)) {
				jsonData = response.mResponseBody;
			}

	
			return new FitnessFlowExerciseList(new JSONObject(jsonData));
		}
}
