package com.ralvodor.lib;

import android.app.Application;
import android.content.Context;

import com.ralvodor.lib.models.User;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Represents an application
 */
public class RalvodorApplication extends Application {

    /**
     * getContext dereferences this field, so setInterface must be called before any use.
     */
    private static IRalvodorApp sMainApp;

    public static Context getContext() {
        return sMainApp.getContext();
    }

    public static IRalvodorApp getMainApp() {
        return sMainApp;
    }

    public static void setInterface(IRalvodorApp contextInterface) {
        sMainApp = contextInterface;
    }

    /**
     * Supplies app-wide values, user state and cookies to library code through the static
     * accessors.
     */
    public interface IRalvodorApp {
        String getApplicationName();
        String getApplicationVersion(Context context);
        String getMainDir();

        String getSharedPrefsName();

        Context getContext();

        User getCurrentUser();

        String getUserAgent();

        void updateCookies(List<Cookie> cookies);

        List<Cookie> getCookies();
        String getMarketplaceUrl();
        String getShortApplicationDownloadUrl(String relativeUrl);
        String getApplicationDownloadUrl(String relativeUrl);
        boolean connectToProd(); // if true, connect to prod
        boolean debug();

        /**
         * Return the app identification value sent to the server with requests.
         */
        String getXRalvodorAppValue();

        boolean userIsLoggedIn();

        boolean isLoggedInUserPro();

        int getAudioStreamId();

        /**
         * Logs a new user into the application
         * @param u the user to log into the application
         * @return true if the user was set up successfully, otherwise false
         */
        boolean setupUserLogin(User u);
    }

    public static final String ANDROID_TICK_VIA_CODE = "4";

    /** The scheme for URIs to resources in the Android APK */
    public static final String ANDROID_RESOURCE_SCHEME = "android.resource";
}
