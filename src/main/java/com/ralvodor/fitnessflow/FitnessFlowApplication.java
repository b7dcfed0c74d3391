package com.ralvodor.fitnessflow;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.User;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.GanUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * The application object named in the manifest. onCreate hands the library its IRalvodorApp
 * before anything logs and starts the analytics session. The static members are the app-wide
 * values the screens, the service and the receiver read.
 */
public class FitnessFlowApplication extends RalvodorApplication {

	/** isProApp() is true only when running as this (paid) package. */
	private static final String PRO_PACKAGE_NAME = "com.ralvodor.fitnessflow.pro";

	/** Joined after the external storage dir, so it starts and ends with a separator. */
	private static final String MAIN_DIR = "/.ralvodor_ff/";
	private static final String SHARED_PREFS_NAME = "fitness_flow_prefs";
	private static final String USER_AGENT = "FitnessFlowAndroid";
	private static final String X_RALVODOR_APP_VALUE = "FitnessFlowAndroidApp";

	@Override
	public void onCreate() {
		super.onCreate();
		// Always set anew: a previous interface may hold an older application context.
		initialize(this);
	}

	/**
	 * Sets the library interface and the analytics session. Log reads getMainApp().debug() when
	 * it loads, so the interface goes in first.
	 */
	private static synchronized void initialize(Context appContext) {
		RalvodorApplication.setInterface(new FitnessFlowAppInterface(appContext));
		GanUtil.init(appContext, appContext.getString(R.string.analytics_key));
	}

	/** Idempotent: sets the app up when a component starts before (or without) onCreate. */
	public static synchronized void ensureInitialized(Context context) {
		if (RalvodorApplication.getMainApp() == null) {
			initialize(context.getApplicationContext());
		}
	}

	/** Same as ensureInitialized, for a receiver's restricted context. */
	public static void ensureContextIsValid(Context context) {
		ensureInitialized(context);
	}

	/** true only for the pro app's package; false (lite) while the app is not set up. */
	public static boolean isProApp() {
		final IRalvodorApp app = RalvodorApplication.getMainApp();
		return app != null && PRO_PACKAGE_NAME.equals(app.getContext().getPackageName());
	}

	/** the YouTube developer key, a setting */
	public static String getDeveloperKey() {
		return RalvodorApplication.getContext().getString(R.string.youtube_developer_key);
	}

	public static String getApplicationName() {
		return RalvodorApplication.getContext().getString(R.string.app_name);
	}

	/** the versionName from the manifest, never null */
	public static String getApplicationVersion(Context context) {
		String versionName = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// falls through to the default below
		}
		return (versionName != null) ? versionName : "";
	}

	/**
	 * @param proApp true for the store page of the full (pro) app, false for the lite app's
	 */
	public static String getMarketplaceUrl(boolean proApp) {
		return RalvodorApplication.getContext().getString(proApp
				? R.string.url_fitness_flow_full_in_google_marketplace
				: R.string.url_fitness_flow_in_google_marketplace);
	}

	/** The library's view of the app. A separate object, as its instance getApplicationName and
	 * getApplicationVersion would clash with the static ones above. */
	private static final class FitnessFlowAppInterface implements IRalvodorApp {

		private final Context mContext;
		private volatile List<Cookie> mCookies = Collections.emptyList();

		FitnessFlowAppInterface(Context context) {
			mContext = context;
		}

		@Override
		public String getApplicationName() {
			return mContext.getString(R.string.app_name);
		}

		@Override
		public String getApplicationVersion(Context context) {
			return FitnessFlowApplication.getApplicationVersion(context);
		}

		@Override
		public String getMainDir() {
			return MAIN_DIR;
		}

		@Override
		public String getSharedPrefsName() {
			return SHARED_PREFS_NAME;
		}

		@Override
		public Context getContext() {
			return mContext;
		}

		/** The app has no sign-in. */
		@Override
		public User getCurrentUser() {
			return null;
		}

		@Override
		public String getUserAgent() {
			return USER_AGENT;
		}

		@Override
		public void updateCookies(List<Cookie> cookies) {
			mCookies = (cookies == null) ? Collections.<Cookie>emptyList()
					: Collections.unmodifiableList(new ArrayList<Cookie>(cookies));
		}

		@Override
		public List<Cookie> getCookies() {
			return mCookies;
		}

		/** this app's own store page */
		@Override
		public String getMarketplaceUrl() {
			return FitnessFlowApplication.getMarketplaceUrl(isProApp());
		}

		@Override
		public String getShortApplicationDownloadUrl(String relativeUrl) {
			return String.format(EnvUtil.getInstance().getAbsoluteShortURL(R.string.url_short_app_download),
					relativeUrl);
		}

		@Override
		public String getApplicationDownloadUrl(String relativeUrl) {
			return mContext.getString(R.string.url_app_download, mContext.getPackageName(), relativeUrl);
		}

		@Override
		public boolean connectToProd() {
			return true;
		}

		@Override
		public boolean debug() {
			return false;
		}

		@Override
		public String getXRalvodorAppValue() {
			return X_RALVODOR_APP_VALUE;
		}

		@Override
		public boolean userIsLoggedIn() {
			return false;
		}

		@Override
		public boolean isLoggedInUserPro() {
			return false;
		}

		@Override
		public int getAudioStreamId() {
			return AudioManager.STREAM_MUSIC;
		}

		/** No sign-in: no user is set up. */
		@Override
		public boolean setupUserLogin(User u) {
			return false;
		}
	}
}
