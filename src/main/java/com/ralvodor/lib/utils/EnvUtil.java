package com.ralvodor.lib.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;

/**
 * Environment values: the server base URLs and facts about the device.
 */
public class EnvUtil {
    private static final String TAG = EnvUtil.class.getSimpleName();

    private static EnvUtil sEnvUtil;

    private final String mBaseUrl;
    private final String mSecureBaseUrl;
    private final String mShortBaseUrl;

    /**
     * The base URLs are string resources (settings). The prod or dev set is picked once here from
     * connectToProd(), so changing environment later leaves the singleton's values unchanged.
     */
    private EnvUtil() {
        final Context ctx = RalvodorApplication.getContext();
        final boolean prod = RalvodorApplication.getMainApp().connectToProd();
        mBaseUrl = ctx.getString(prod ? R.string.base_url_prod : R.string.base_url_dev);
        mSecureBaseUrl = ctx.getString(prod ? R.string.secure_base_url_prod : R.string.secure_base_url_dev);
        mShortBaseUrl = ctx.getString(prod ? R.string.short_base_url_prod : R.string.short_base_url_dev);
        Log.debug(TAG, "Using base URL: %s", mBaseUrl);
    }

    /**
     * Created lazily once per process. Synchronized so concurrent first calls create only one
     * instance.
     */
    public static synchronized EnvUtil getInstance() {
        if (sEnvUtil == null) {
            sEnvUtil = new EnvUtil();
        }
        return sEnvUtil;
    }

    /** @return the server's base URL, e.g. "http://host:port" */
    public String getBaseURL() {
        return mBaseUrl;
    }

    /** @return the host of the base URL alone, without a port (a cookie's domain takes none) */
    public String getBaseDomain() {
        try {
            return new URL(mBaseUrl).getHost();
        } catch (MalformedURLException e) {
            Log.warning(TAG, "Malformed base URL: %s", mBaseUrl);
            return mBaseUrl;
        }
    }

    /**
     * @param relativeUrlRes string resource of a path relative to the server (may hold format
     *        arguments that the caller fills in)
     * @return the base URL followed by the path
     */
    public String getAbsoluteURL(int relativeUrlRes) {
        return mBaseUrl + RalvodorApplication.getContext().getString(relativeUrlRes);
    }

    /** Like getAbsoluteURL, on the short-link base URL. */
    public String getAbsoluteShortURL(int relativeUrlRes) {
        return mShortBaseUrl + RalvodorApplication.getContext().getString(relativeUrlRes);
    }

    /** Like getAbsoluteURL, on the secure base URL. */
    public String getSecureAbsoluteURL(int relativeUrlRes) {
        return mSecureBaseUrl + RalvodorApplication.getContext().getString(relativeUrlRes);
    }

    /** @return true if the app was installed as part of the device's system image (preloaded) */
    public boolean isAppPartOfSystemImage() {
        final int flags = RalvodorApplication.getContext().getApplicationInfo().flags;
        return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /** @return the device's API level */
    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** @return the device manufacturer in upper case, or "" when unknown */
    public static String getDeviceManufacturerAsUpperCase() {
        return (Build.MANUFACTURER == null) ? "" : Build.MANUFACTURER.toUpperCase(Locale.US);
    }

    /** @return the screen size category: "small", "normal", "large", "xlarge" or "undefined" */
    public static String getScreenCategory(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /** @return the screen density bucket, e.g. "mdpi" or "xhdpi", else the dpi as "NNNdpi" */
    public static String getScreenDensity(Context context) {
        final int dpi = context.getResources().getDisplayMetrics().densityDpi;
        switch (dpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            default:
                return dpi + "dpi";
        }
    }

    /** @return true on an Amazon Kindle Fire */
    public static boolean isKindleFire() {
        final String model = (Build.MODEL == null) ? "" : Build.MODEL;
        return "AMAZON".equals(getDeviceManufacturerAsUpperCase())
                && (model.startsWith("Kindle Fire") || model.startsWith("KF"));
    }
}
