package com.ralvodor.fitnessflow.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.ralvodor.fitnessflow.app.FitnessFlowService;
import com.ralvodor.lib.service.LocalBinder;
import com.ralvodor.lib.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that use FitnessFlowService: binds it for the activity's whole life (bound
 * in onCreate, unbound in onDestroy, so onServiceBound comes once) and unregisters the receivers
 * registered through it when destroyed.
 */
public abstract class FitnessFlowBaseActivity extends RalvodorYouTubeBaseActivity {

	private static final String TAG = FitnessFlowBaseActivity.class.getSimpleName();

	// also read from the workout timer's thread
	private volatile FitnessFlowService mService;
	private boolean mServiceBindRequested;
	private final List<BroadcastReceiver> mAutokillReceivers = new ArrayList<BroadcastReceiver>();

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((LocalBinder<FitnessFlowService>) binder).getService();
			onServiceBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/** Called on the UI thread once the FitnessFlowService is bound; getService() is set. */
	abstract protected void onServiceBound();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mServiceBindRequested = bindService(FitnessFlowService.getStartIntent(this), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		for (BroadcastReceiver receiver : mAutokillReceivers) {
			unregisterReceiver(receiver);
		}
		mAutokillReceivers.clear();
		if (mServiceBindRequested) {
			unbindService(mServiceConnection);
			mServiceBindRequested = false;
		}
		mService = null;
		super.onDestroy();
	}

	/** the bound service, or null before it is bound and after it is gone */
	protected FitnessFlowService getService() {
		return mService;
	}

	/** Registers the receiver for the app's own broadcasts; it is unregistered in onDestroy. */
	protected void registerReceiverWithAutokill(BroadcastReceiver receiver, IntentFilter filter) {
		registerReceiver(receiver, filter);
		mAutokillReceivers.add(receiver);
	}

	/** Finishes this activity when the given action is broadcast. */
	protected void registerDestroyReceiverWithAutokill(String action) {
		registerReceiverWithAutokill(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.verbose(TAG, "Finishing on broadcast %s", intent.getAction());
				finish();
			}
		}, new IntentFilter(action));
	}

	/** the screen's width in density-independent pixels */
	public int getScreenWidthDP() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) (metrics.widthPixels / metrics.density);
	}
}
