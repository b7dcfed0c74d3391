/*
 * Builds a preference screen from a resource and wires each entry to an action: clearing the
 * cache, checking for updates, upgrading, opening reminders, rating and listing other apps, plus
 * an informational about entry. The clear-cache title shows the cache size, computed by a
 * background task whose callback rewrites the title as it reports. Confirming a clear cancels that
 * task, shows a blocking loading dialog, runs a clear task and also starts the service with a
 * clear-cache intent. When the clear task finishes it dismisses the dialog and starts a fresh size
 * task. onResume disables clearing while the service reports it is flowing, and store links go
 * through launchAppStore, which tracks an analytics event first.
 */
package com.ralvodor.fitnessflow.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Toast;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.app.FitnessFlowService;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.tasks.ClearCacheTask;
import com.ralvodor.lib.tasks.ComputeDirectorySizeTask;
import com.ralvodor.lib.utils.DialogUtil;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.StringUtil;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Set only when a clear starts; its callback dismisses mClearCacheDialog.
	 */
	private ClearCacheTask mClearCacheTask;
	private Dialog mClearCacheDialog;
	/**
	 * Replaced by a new instance each time the size is recomputed, so it always refers to the
	 * latest size task.
	 */
	private ComputeDirectorySizeTask mComputeDirectorySizeTask;
	private Preference mCheckForUpdatesPref;
	private Preference mClearCachePref;
	private Preference mUpgradePref;
	private Preference mRemindersPref;
	private Preference mRateTheAppPref;
	private Preference mOtherAppsPref;
	
	/**
	 * Plain intent with no flags, unlike RemindersActivity's.
	 */
	public static Intent getStartIntent(Context context){
	    return new Intent(context, SettingsActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// Runs before the other FitnessFlowApplication calls in this method, such as isProApp and
		// the version lookup.
		FitnessFlowApplication.ensureInitialized(this);
        addPreferencesFromResource(R.layout.settings_activity);	
        mClearCachePref = findPreference(getString(R.string.settings_key_clear_cache));
        mClearCachePref.setOnPreferenceClickListener(mOnClearCacheClickListener);
        // Started only after mClearCachePref is assigned, because the task's callback sets that
        // preference's title.
        createAndExecuteDirSizeTask();
        mCheckForUpdatesPref = findPreference(getString(R.string.settings_key_check_for_updates));
        mCheckForUpdatesPref.setOnPreferenceClickListener(mOnCheckForUpdatesClickListener);
        mUpgradePref = findPreference(getString(R.string.settings_key_upgrade));
        // Pro builds lose the upgrade entry entirely, so its listener is attached only in the free
        // build.
        if(FitnessFlowApplication.isProApp()){
        	// remove upgrade option from menu if already have pro option
        	getPreferenceScreen().removePreference(mUpgradePref);
        } else {
        	mUpgradePref.setOnPreferenceClickListener(mOnUpgradeClickListener);
        }      
        mRemindersPref = findPreference(getString(R.string.settings_key_reminders));
        mRemindersPref.setOnPreferenceClickListener(mOnRemindersClickListener);
        mRateTheAppPref = findPreference(getString(R.string.settings_key_rate));
        mRateTheAppPref.setOnPreferenceClickListener(mOnRateTheAppClickListener);
        mOtherAppsPref = findPreference(getString(R.string.settings_key_ralvodor_apps));
        mOtherAppsPref.setOnPreferenceClickListener(mOnOtherAppsClickListener);
        initAboutPref();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Checked on every resume, so coming back to this screen reflects whether the service is
		// flowing at that moment; while it is, the entry can't be clicked and no clear can start.
		if(FitnessFlowService.isFitnessFlowing()){
			mClearCachePref.setSummary(R.string.clear_cache_summary_disabled);
			mClearCachePref.setSelectable(false);
			mClearCachePref.setEnabled(false);
		} else {
			mClearCachePref.setSummary(R.string.clear_cache_summary_enabled);
			mClearCachePref.setSelectable(true);
			mClearCachePref.setEnabled(true);			
		}
	}
	
	/**
	 * Fills a non-clickable entry with the version as title and a summary such as "prod, <screen
	 * category>, <density>", with ", for Kindle Fire" appended on that device.
	 */
	private void initAboutPref(){
		Preference aboutPref = findPreference(getString(R.string.settings_key_about));
		// make not clickable as is just an informative view
		aboutPref.setSelectable(false);		
		aboutPref.setTitle("Version " + FitnessFlowApplication.getApplicationVersion(this));

		StringBuilder sb = new StringBuilder();
		sb.append("prod");
		sb.append(", ");
		sb.append(EnvUtil.getScreenCategory(this));
		sb.append(", ");
		sb.append(EnvUtil.getScreenDensity(this));
		if(EnvUtil.isKindleFire()){
			sb.append(", for Kindle Fire");
		}
		aboutPref.setSummary(sb.toString());		
	}
	
	@Override
	protected void onDestroy() {
		// Only the size task is cancelled here; the null check covers a destroy before onCreate
		// created it.
		if(mComputeDirectorySizeTask != null){
			mComputeDirectorySizeTask.cancel(true);
		}
		super.onDestroy();
	}		
	
	/**
	 * A new task object is created for every run, and its result reaches the screen only through
	 * mOnComputeDirectorySizeUpdate.
	 */
	private void createAndExecuteDirSizeTask() {
		mComputeDirectorySizeTask = new ComputeDirectorySizeTask(mOnComputeDirectorySizeUpdate);
        mComputeDirectorySizeTask.execute(CacheUtil.getMainCacheDirectory());
	}

	/**
	 * The cancel button has no listener, so it just closes the dialog; only the positive button
	 * starts clearing.
	 */
	private void showConfirmationDialog(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.clear_cache_dialog_title)
		.setMessage(R.string.clear_cache_dialog_message)
		.setCancelable(true)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNegativeButton(android.R.string.cancel,	null)
		.setPositiveButton(R.string.clear_cache_dialog_positive_button,new DialogInterface.OnClickListener() {
			// Clearing works on two paths: the local task on the main cache directory, and the
			// service through its clear-cache intent.
			public void onClick(DialogInterface dialog,	int which){
				GanUtil.trackEventCategory("settings", "clear_cache");
				startClearCacheTask();
				Intent intent = FitnessFlowService.getClearCacheIntent(SettingsActivity.this);
				startService(intent);			
			}
		}
			);
		AlertDialog confirmationDialog = builder.create();
		confirmationDialog.show();
	}

	private void startClearCacheTask() {		
		// if dir size task running, stop it
		mComputeDirectorySizeTask.cancel(true);
		// Non-cancelable, so the user can't leave it until onComplete dismisses it.
		mClearCacheDialog = DialogUtil.createNonCancelableLoadingDialog(this, R.string.clearing_cache_);
		mClearCacheDialog.show();
		mClearCacheTask = new ClearCacheTask(mOnClearCacheTaskUpdates);
		mClearCacheTask.execute(CacheUtil.getMainCacheDirectory());
	}	
	
	private final ClearCacheTask.OnClearCacheTaskUpdate mOnClearCacheTaskUpdates = new ClearCacheTask.OnClearCacheTaskUpdate(){
		@Override
		public void onComplete() {
			if(mClearCacheDialog != null){
				mClearCacheDialog.dismiss();
			}
			// Replaces the cancelled size task so the title shows the size after clearing.
			createAndExecuteDirSizeTask();  // update size of cache directory
		}	
	};
	
	private final ComputeDirectorySizeTask.OnComputeDirectorySizeUpdate mOnComputeDirectorySizeUpdate =
			new ComputeDirectorySizeTask.OnComputeDirectorySizeUpdate(){
				@Override
				public void onUpdate(Long currSizeBytes, boolean finished) {					
					// A null size shows the "unknown" string. Otherwise the size is formatted into
					// the clear_cache_title resource, and "..." is appended while the task is
					// still reporting partial totals.
					String s = (currSizeBytes == null) ? getString(R.string.unknown) :
						StringUtil.getSizeString(currSizeBytes.longValue());
					StringBuilder title = new StringBuilder();
					title.append(getString(R.string.clear_cache_title, s));
					if(!finished){
						title.append("...");
					}
					mClearCachePref.setTitle(title.toString());
				}			
	};	
	
	private final Preference.OnPreferenceClickListener mOnCheckForUpdatesClickListener = new Preference.OnPreferenceClickListener() {		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The alert is shown right after the service is started and does not wait for any
			// result; returning true marks the click as handled.
			GanUtil.trackEventCategory("settings", "check_for_updates");
			Intent startIntent = FitnessFlowService.getCheckForUpdateIntent(getApplicationContext());
			startService(startIntent);			
			DialogUtil.showAlertDialog(SettingsActivity.this, R.string.check_for_updates_title, R.string.check_for_updates_msg, null);
			return true;
		}
	};
	
	private final Preference.OnPreferenceClickListener mOnOtherAppsClickListener = new Preference.OnPreferenceClickListener() {		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			GanUtil.trackEventCategory("settings", "other_apps");
			// create a view with a list of ralvodor apps that can be launched from here
			View dialogView = getLayoutInflater().inflate(R.layout.ralvodor_apps_dialog, null);
			
			View wtView = dialogView.findViewById(R.id.workout_trainer_button);
			wtView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					launchAppStore(getString(R.string.url_workout_trainer_in_google_marketplace), "upsell_workout_trainer");
				}
			});
			
			View ffView = dialogView.findViewById(R.id.fitness_flow_full_button);
			// The full-version button is hidden in the pro build, matching the removal of the
			// upgrade entry in onCreate.
			if(FitnessFlowApplication.isProApp()){
				ffView.setVisibility(View.GONE);
			} else {
				ffView.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						launchAppStore(FitnessFlowApplication.getMarketplaceUrl(true), "upsell_ff_full");
					}
				});
			}
			
			View stView = dialogView.findViewById(R.id.sports_tracker_button);
			stView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					launchAppStore(getString(R.string.url_sports_tracker_in_google_marketplace), "upsell_sports_tracker");
				}
			});
			
			// The OK button has no listener, so it only closes the dialog.
			new AlertDialog.Builder(SettingsActivity.this)
				.setView(dialogView)
				.setTitle(R.string.other_apps_by_ralvodor)
				.setPositiveButton(SettingsActivity.this.getString(R.string.ok), null)
				.show();
			return true;
		}
	};
	
	private final Preference.OnPreferenceClickListener mOnRemindersClickListener = new Preference.OnPreferenceClickListener() {		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			GanUtil.trackEventCategory("settings", "reminders");
			startActivity(RemindersActivity.getStartIntent(SettingsActivity.this));
			return true;
		}
	};
	
	private final Preference.OnPreferenceClickListener mOnRateTheAppClickListener = new Preference.OnPreferenceClickListener() {		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Rating uses the main app's marketplace URL, while upgrade and the full-version
			// button use FitnessFlowApplication.getMarketplaceUrl(true).
			launchAppStore(RalvodorApplication.getMainApp().getMarketplaceUrl(), "rate");
			return true;
		}
	};
	
	private final Preference.OnPreferenceClickListener mOnUpgradeClickListener = new Preference.OnPreferenceClickListener() {		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			launchAppStore(FitnessFlowApplication.getMarketplaceUrl(true), "upgrade");
			return true;
		}
	};
	
	private final Preference.OnPreferenceClickListener mOnClearCacheClickListener = new Preference.OnPreferenceClickListener() {		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			showConfirmationDialog();
			return true;
		}
	};
	
	/**
	 * Track the action and open the specified URL with a view intent, showing a toast
	 * if no activity can handle it.
	 * @param url the URL to open
	 * @param ganAction the analytics action to track
	 */
	private void launchAppStore(String url, String ganAction){
		// The event is tracked before the launch, so it is recorded even when no app can open the
		// URL.
		GanUtil.trackEventCategory("settings", ganAction);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(i);  
		}
		catch (ActivityNotFoundException e){
			// Shown when no installed activity handles the view intent for this URL, instead of
			// letting the exception escape.
			Toast.makeText(this, R.string.could_not_launch_activity, Toast.LENGTH_LONG).show(); 
		}
	}
}
