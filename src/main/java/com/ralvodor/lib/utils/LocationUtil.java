/*
 * Wraps the system LocationManager in a process-wide instance created lazily. getInstance builds
 * it on the first call while holding the class lock. getLastKnownLocation asks for the best
 * low-power provider and returns that provider's cached fix without requesting updates.
 */
package com.ralvodor.lib.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.ralvodor.lib.RalvodorApplication;

public class LocationUtil {
	private static LocationUtil sLocationUtil;
	private final LocationManager mLm;
	private static final String TAG = LocationUtil.class.getSimpleName();

	public static synchronized LocationUtil getInstance() {
		if (sLocationUtil == null) {
			sLocationUtil = new LocationUtil();
		}

		return sLocationUtil;
	}

	private LocationUtil() {
		mLm = (LocationManager) RalvodorApplication.getContext().getSystemService(
				Context.LOCATION_SERVICE);
	}

	/**
	 * Get last known location from the best low power provider
	 * @return the last known location, or null if none is available
	 */
	public synchronized Location getLastKnownLocation() {
		Location lkgLocation = null;

		try {
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			// Passing false allows a disabled provider to be chosen, whose last fix may be stale
			// or null.
			String provider = mLm.getBestProvider(criteria, false);
			if (provider != null) {
				lkgLocation = mLm.getLastKnownLocation(provider);
			}
		} catch (Exception e) {
			// Failures such as a missing location permission are logged and yield null.
			Log.handleException(TAG, e);
		}

		return lkgLocation;
	}
}
