/*
 * Shows a timed upsell screen that lists the upgrade's benefits and links to the marketplace; the
 * user can only move on to the workout summary once an 8-second delay has passed. onCreate records
 * the start time and posts mUpdateProgressBar, which reposts itself every 100 ms until
 * getDelayCompletePercent reaches 100 and then enables the close button. The close button and the
 * back key both open FitnessSummaryActivity with the session JSON that getStartIntent put into
 * this activity's intent. mDestroyed is shared with the runnable so that it stops reposting once
 * the activity is gone, and in the pro app the screen finishes itself when it gains focus.
 */
package com.ralvodor.fitnessflow.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.lib.utils.GanUtil;

import java.util.ArrayList;
import java.util.List;

public class UpsellActivity extends ListActivity {

    /**
     * Length of the forced wait and also the progress value the bar is set to when the wait ends.
     */
    private static final int PROGRESS_BAR_DELAY_IN_MILLIS = 8000;

    /**
     * Delay in milliseconds between progress bar refreshes.
     */
    private static final int PROGRESS_BAR_UPDATE_FREQUENCY = 100;

    private Handler mHandler;

    /**
     * Wall-clock start of the wait, read by getDelayCompletePercent on every tick and on every
     * back key press.
     */
    private long mProgressBarStartTime;

    private ProgressBar mProgressBar;

    private Button mCloseButton;

    private ArrayAdapter<String> mAdapter;

    /**
     * Set in onDestroy and checked by mUpdateProgressBar so that no reposting or view work happens
     * after destruction.
     */
    private boolean mDestroyed;

    private ImageView mUpgradeButton;

    public static Intent getStartIntent(final Context context, final FitnessSession fitnessSession) {
        // A null session is passed on as a null extra, which getCompletedSessionJsonString later
        // hands to the summary screen unchanged.
        return getStartIntent(context, (fitnessSession == null) ? null : fitnessSession.getJSONString());
    }

    @SuppressWarnings("WeakerAccess")
    public static Intent getStartIntent(final Context context, String fitnessSessionJsonStr) {
        final Intent intent = new Intent(context, UpsellActivity.class);
        intent.putExtra("com.ralvodor.fitnessflow.fitnessSession", fitnessSessionJsonStr);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upsell_activity);

        FitnessFlowApplication.ensureInitialized(this);

        getListView().setTextFilterEnabled(false);
        initListItems();

        mUpgradeButton = (ImageView) findViewById(R.id.upsell_btn);
        mUpgradeButton.setOnClickListener(mOnUpgradeClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Taken after the views are set up and just before the first tick is posted, so the wait
        // is measured from here.
        mProgressBarStartTime = System.currentTimeMillis();

        mCloseButton = (Button) findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(mCloseButtonListener);

        mHandler = new Handler();
        mHandler.postDelayed(mUpdateProgressBar, PROGRESS_BAR_UPDATE_FREQUENCY);
    }

    @Override
    protected void onStart() {
        super.onStart();

        GanUtil.trackPageView(this);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that a tick already queued on mHandler sees it and stops.
        mDestroyed = true;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: before the delay completes it does nothing, and
        // afterwards it behaves like the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(getDelayCompletePercent() >= 100) {
                GanUtil.trackEventCategory("full_screen_ad", "close_back");
                Intent intent = FitnessSummaryActivity.getStartIntent(this, getCompletedSessionJsonString());
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && FitnessFlowApplication.isProApp()) {
            // make sure we don't show the upsell activity in the pro app.
            GanUtil.trackEventCategory("errors", "upsell_already");
            finish();
        }
    }

    protected void initListItems() {
        List<String> listItems = new ArrayList<String>();
        listItems.add(getString(R.string.upsell_new_exercises));
        listItems.add(getString(R.string.upsell_exercise_variety));
        listItems.add(getString(R.string.upsell_audio_coaching));
        listItems.add(getString(R.string.upsell_no_more_ads));

        mAdapter = new ArrayAdapter<String>(this, R.layout.upsell_list_item, listItems);
        getListView().setAdapter(mAdapter);

    }

    /**
     * Each tick turns elapsed time into a progress value; for example, 2000 ms elapsed gives 25
     * percent and a progress of 8000 * 25 / 100 = 2000. Once the percent reaches 100, the bar is
     * set to 8000, the close button is enabled and no further tick is posted.
     */
    private final Runnable mUpdateProgressBar = new Runnable() {
        public void run() {
            if (!mDestroyed) {
                long percentComplete = getDelayCompletePercent();
                boolean progressBarComplete = (percentComplete >= 100);
                if (progressBarComplete) {
                    mProgressBar.setProgress(PROGRESS_BAR_DELAY_IN_MILLIS);
                    mCloseButton.setEnabled(true);
                } else {
                    mProgressBar.setProgress((int) (PROGRESS_BAR_DELAY_IN_MILLIS * percentComplete)
                            / 100);
                    mHandler.postDelayed(mUpdateProgressBar, PROGRESS_BAR_UPDATE_FREQUENCY);
                }

            }
        }
    };

    private final View.OnClickListener mOnUpgradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GanUtil.trackEventCategory("upsell", "post_workout_click");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(FitnessFlowApplication
                    .getMarketplaceUrl(true)));
            startActivity(i);
        }
    };

    private final View.OnClickListener mCloseButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Stops a second tap from starting the summary screen twice before finish takes
            // effect.
            mCloseButton.setClickable(false);
            
            GanUtil.trackEventCategory("full_screen_ad", "close_button");

            Intent intent = FitnessSummaryActivity.getStartIntent(UpsellActivity.this,
                    getCompletedSessionJsonString());
            startActivity(intent);

            finish();
        }
    };

    /**
     * Returns null when there is no intent or no session extra.
     */
    private String getCompletedSessionJsonString() {
        String sessionJsonStr = null;
        Intent intent = getIntent();
        if (intent != null) {
            sessionJsonStr = intent.getStringExtra("com.ralvodor.fitnessflow.fitnessSession");
        }
        return sessionJsonStr;
    }

    /**
     * @return percentage of the delay that has elapsed; may exceed 100
     */
    private long getDelayCompletePercent() {
        // Integer division truncates, so 7999 ms elapsed gives 99 and exactly 8000 ms gives 100.
        long curTime = System.currentTimeMillis();
        long elapsed = curTime - mProgressBarStartTime;
        return 100 * elapsed / PROGRESS_BAR_DELAY_IN_MILLIS;
    }

}
