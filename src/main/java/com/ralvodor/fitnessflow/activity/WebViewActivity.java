package com.ralvodor.fitnessflow.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.V8Helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page named by the launching intent's data, after resetting cookies, setting the app
 * cookie and attaching the app headers.
 */
public class WebViewActivity extends RalvodorYouTubeBaseActivity {

	private WebView mWebView;
	private Map<String, String> mHeaders;

	private static final String TAG = WebViewActivity.class.getSimpleName();
	private static final int SSL_UNTRUSTED = 3; // SSL error code for an untrusted certificate

	private View mLoadingSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view_activity);

		// to add a ralvodor app header to all web requests
		if(mHeaders == null) {
			String versionName = FitnessFlowApplication.getApplicationVersion(this);

			Map<String, String> headers = new HashMap<String, String>(2);
			headers.put("X-RALVODOR-APP", "FitnessFlowAndroidApp");
			headers.put("X-RALVODOR-APP-VERSION", versionName);
			mHeaders = headers;
		}

		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.setWebChromeClient(new V8Helper.LoggingWebChromeClient());

		mLoadingSpinner = findViewById(R.id.loading);
		mLoadingSpinner.setVisibility(View.VISIBLE);

		Intent i = getIntent();
        Uri url = i.getData();
        // The intent must carry data, as createIntent sets it; a missing URI fails here on
        // toString().
        GanUtil.trackWebViewPageView(url.toString());
        (new WebViewTask(url.toString())).execute();
	}


	protected boolean shouldTrackPageviews() {
		return false;
	}
	/**
	 * Back steps through the WebView's history first and closes the screen only when there is
	 * nothing left to go back to.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// "go back" thru webview when hit back button, if we have webview history
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(mWebView.canGoBack()) {
				Log.verbose(TAG, "Navigating back");
				mWebView.goBack();
			}
			else {
				finish(); // if no history, finish activity as normal
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public static Intent createIntent(Activity a, String uri) {
		Intent i = new Intent(a, WebViewActivity.class);
		i.setData(Uri.parse(uri));
		return i;
	}

    private class RalvodorWebViewClient extends WebViewClient {

        /**
         * Returning true means the WebView loads no link itself, so tapping a link leaves the
         * current page showing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// do not navigate away from the loaded page
        	return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.debug(TAG, "page finished loading: " + url);
            mLoadingSpinner.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Any certificate error cancels the load; the primary error code is tracked first.
            Log.error(TAG, "Received SSL error: %s", error.toString());
            GanUtil.trackEventCategory("ssl_error", String.valueOf(error.getPrimaryError()));
            handler.cancel(); // as default impl
        }
    }

    private class WebViewTask extends AsyncTask<Void, Void, Boolean> {

    	private CookieManager mCookieManager;
    	private String mCookieString;
    	private final String mUrl;

        public WebViewTask(String urlToLoad) {
        	this.mUrl = urlToLoad;
        }

		@Override
		protected void onPreExecute() {
            // Need to sync cookies between a WebView and the HttpClient used by
            // the rest of the app
            CookieSyncManager.createInstance(WebViewActivity.this);
            // CookieSyncManager is created before use so that the sync() in onPostExecute has an
            // instance.
            mCookieManager = CookieManager.getInstance();

            mCookieManager.setAcceptCookie(true);
            // wipe any old cookies and re-add
            mCookieManager.removeSessionCookie();
            // All stored cookies are dropped, so only the app cookie set below is present for the
            // load.
            mCookieManager.removeAllCookie();

			// login always as guest
			// add android_app_user cookie for 10 years to signify we are an
			// android app
			Log.debug(TAG, "Setting android app user cookie");
			// Date.getYear() counts from 1900, so adding 10 gives the same calendar day ten
			// years on, at midnight; a 29 February rolls to 1 March.
			Date curDate = new Date();
			// generously set a very long expiration for these cookies.
			Date farFutureDate = new Date(curDate.getYear() + 10, curDate.getMonth(), curDate.getDate());
			mCookieString = "android_app_user=1;"
					+ " domain=" + EnvUtil.getInstance().getBaseDomain() + ";"
					+ " path=/;"
					+ " expires=" + farFutureDate.toGMTString() + ";";

			super.onPreExecute();
		}


		@Override
		protected Boolean doInBackground(Void... param) {
			// Names the worker thread so it can be told apart in logs and traces.
			Thread.currentThread().setName(this.getClass().getSimpleName());

			// wait a second before loading the page
			SystemClock.sleep(1000);
			// The result is ignored by onPostExecute.
			return false;
		}

		/**
		 * Runs on the UI thread; the client is attached only now, so the spinner is hidden when
		 * the first real page finishes.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// add cookie to global store and sync
			mCookieManager.setCookie(EnvUtil.getInstance().getBaseURL(), mCookieString);
			CookieSyncManager.getInstance().sync();

			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(true);
	        mWebView.setWebViewClient(new RalvodorWebViewClient());

			// load url
			loadUrlWithHeaders(mWebView, mUrl);
		}
	}

	/**
	 * On SDK versions below FROYO the URL loads without mHeaders.
	 */
	private void loadUrlWithHeaders(WebView wv, String url) {
		// add a ralvodor header to all web requests made from webview
		if(EnvUtil.sdkVersion() >= Build.VERSION_CODES.FROYO) {
			V8Helper.loadWebViewUrl(wv, url, mHeaders);
		}
		else {
			wv.loadUrl(url);
		}
	}
}
