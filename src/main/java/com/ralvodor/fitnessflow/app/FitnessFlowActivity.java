/*
 * Plays exercise videos and wires the rest, new-exercise, filter and thumbnail-list controls to
 * the bound FitnessFlowService, which the base class exposes through getFitnessService (throws
 * IllegalStateException when unavailable) and getService (may return null). The filter control
 * launches FilterActivity for a result, and onActivityResult turns the returned scope names into
 * enum sets, hands them to the service and, only when they changed, refreshes the filter icons,
 * the list and the playing exercise. The base-class callbacks handleServiceBound,
 * handleAllExercisesLoaded and handleContentDownloadComplete fill the list adapter and add or
 * clear a footer loading message. Each click handler bails out while mPlayer is null.
 */
package com.ralvodor.fitnessflow.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.FilterScopes.BodyScopes;
import com.ralvodor.fitnessflow.data.FilterScopes.EquipmentScopes;
import com.ralvodor.fitnessflow.data.FilterScopes.FilterException;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.RalvodorDataUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Displays the currently playing exercise, with controls.
 */
public class FitnessFlowActivity extends FitnessFlowBaseVideoActivity {

    private static final String TAG = FitnessFlowActivity.class.getSimpleName();

    /**
     * Stays false until the first-time overlay is dismissed. shouldShowInstructionOverlay reads it
     * with a default of false, so the overlay shows on first run, and the overlay's click handler
     * stores true.
     */
    private final String EXERCISE_OVERLAY_PREF_KEY = "exercise_overlay_shown";

    private ImageView mRestButton;
    /**
     * Footer under the exercise list; holds the loading text while the service is still loading
     * exercises and is emptied once all exercises load or content download completes.
     */
    private LinearLayout mExerciseListFooterView;

    // filter buttons
    private ImageView mFilterEquipment;
    private ImageView mFilterAreaUpper;
    private ImageView mFilterAreaCore;
    private ImageView mFilterAreaLower;
    private ImageView mFilterAreaCardio;

    /**
     * Explicit intent with no extras.
     */
    public static Intent getStartIntent(Context context) {
		return new Intent(context, FitnessFlowActivity.class);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.verbose(TAG, "onCreate().");
        super.onCreate(savedInstanceState);

        // Its image is switched between the rest and resume drawables by updateRestButton.
        mRestButton = (ImageView) findViewById(R.id.restButton);
        mRestButton.setOnClickListener(mRestClickListener);

        View newButton = findViewById(R.id.newExerciseButton);
        newButton.setOnClickListener(mNewClickListener);

        // hide the scroll text
        View scrollText = findViewById(R.id.scrollText);
        scrollText.setVisibility(View.INVISIBLE);

        // filter buttons
        ViewStub filterStub = (ViewStub) findViewById(R.id.exercise_filter_button_stub);
        // The stub may be absent from the layout; then no filter listener is set and the filter
        // button fields stay null.
        if(filterStub != null) {
            // Inflating replaces the stub with its layout; the click listener sits on the whole
            // layout, so a tap anywhere in it opens the filter screen.
            View filterLayout = filterStub.inflate();
            filterLayout.setOnClickListener(mFilterClickListener);
            mFilterEquipment = (ImageView) filterLayout.findViewById(R.id.filter_button_equipment);
            mFilterEquipment.setVisibility(View.VISIBLE);
            // equipment button starts out selected
            mFilterEquipment.setSelected(true);
            mFilterAreaUpper = (ImageView) filterLayout.findViewById(R.id.filter_button_upper_body);
            mFilterAreaCore = (ImageView) filterLayout.findViewById(R.id.filter_button_mid_body);
            mFilterAreaLower = (ImageView) filterLayout.findViewById(R.id.filter_button_lower_body);
            mFilterAreaCardio = (ImageView) filterLayout.findViewById(R.id.filter_button_cardio);
        }

        // Created empty here; handleServiceBound attaches it to the list and may add the loading
        // view to it.
        mExerciseListFooterView = new LinearLayout(this);
        mExerciseListFooterView.setGravity(Gravity.CENTER);
    }

    /**
     * Handle result from filter activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK answer to the filter request is handled; a cancelled result leaves the
        // scopes unchanged.
        if(requestCode == FilterActivity.FILTER_DIALOG_REQUEST_CODE && resultCode == RESULT_OK) {

            // Both extras hold enum constant names, which are converted to enum sets below.
            ArrayList<String> scopeNames = data.getStringArrayListExtra("equip_scopes");
            ArrayList<String> bodyAreaScopeNames = data.getStringArrayListExtra("body_scopes");

            Log.debug(TAG, "Got scopes from filter activity: %s, %s",
                    scopeNames.toString(), bodyAreaScopeNames.toString());

            try {

                FitnessFlowService service = getFitnessService();
                // A FilterException thrown anywhere in this block produces the no-exercises toast
                // and analytics event; any other exception produces the generic toast.
                Set<EquipmentScopes> scopes = EquipmentScopes.getScopesFromNames(scopeNames);
                Set<BodyScopes> bodyAreaScopes = BodyScopes.getScopesFromNames(bodyAreaScopeNames);
                // setCurrentScopes reports whether the scopes differ from the current ones;
                // re-submitting the same selection refreshes nothing.
                boolean didScopeChange = service.setCurrentScopes(scopes, bodyAreaScopes);
                if(didScopeChange) {
                    updateFilterDisplay(scopes, bodyAreaScopes);
                    mAdapter.setExercises(FitnessFlowService.getLoadedExercises());
                    // While resting, the rest keeps playing; otherwise a random exercise under the
                    // new scopes is started.
                    if(!service.isResting()) {
                        BaseExerciseInfo newExercise = service.getRandomExercise();
                        // A null result, such as when nothing is loaded, leaves the current video
                        // playing.
                        if(newExercise != null)
                            changeCurrentVideo(newExercise);
                    }
                }
            }
            catch(FilterException fe) {
                Toast.makeText(this, getString(R.string.filter_error_no_exercises), Toast.LENGTH_LONG).show();
                GanUtil.trackEventCategory("activity_errors", "flow_filter_no_exercises");
            }
            catch(Exception e) {
                // general exception, catch-all
                Toast.makeText(this, getString(R.string.filter_error_generic), Toast.LENGTH_LONG).show();
                // analytics tracking
                final String eventLabel = e.getClass().getSimpleName() + e.getMessage();
                GanUtil.trackEventCategory("activity_errors", "flow_filter_other", eventLabel);
            }
        }
    }

    @Override
    protected boolean checkForNewExercise(int secondsElapsed) {
        // Reports no new exercise for any secondsElapsed; exercise changes here come from the
        // click handlers and the filter result.
        return false;
    }

    @Override
    protected void handleExerciseLoaded(int id) {
        // do nothing - updates only happen on all exercises loaded.
    }

    @Override
    protected void handleAllExercisesLoaded(List<Integer> ids) {
        // Refills the adapter from the service's static loaded list and empties the footer to drop
        // the loading message.
        mAdapter.setExercises(FitnessFlowService.getLoadedExercises());
        mExerciseListFooterView.removeAllViews();
    }

    @Override
    protected void handleContentDownloadComplete() {
        mExerciseListFooterView.removeAllViews();
    }

    /**
     * Case for showing or not showing the overlay for the first time.
     * @return
     */
    @Override
    protected boolean shouldShowInstructionOverlay() {
        // Negated preference: unset or false yields true and the overlay shows; after dismissal it
        // yields false.
        return !RalvodorDataUtil.getBooleanSharedPreference(this,
                EXERCISE_OVERLAY_PREF_KEY, false);
    }

    @Override
    protected BaseExerciseInfo getExerciseToResume() {
        Log.verbose(TAG, "getExerciseIdToResume()");

        // ask the bound service for the exercise to resume, if any
        // An IllegalStateException from getFitnessService is treated as having nothing to resume.
        try {
            return getFitnessService().getExerciseToResume();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    @Override
    protected void handleServiceBound() {
        // If getFitnessService throws, the filter display and loading message are skipped, but the
        // list setup below still runs.
        try {
            FitnessFlowService service = getFitnessService();
            updateFilterDisplay(service.getCurrentEquipmentScopes(), service.getCurrentBodyScopes());

            // show loading message if needed.
            if(service.isLoadingExercises()) {
                mExerciseListFooterView.addView(getLoadingView());
            }
        } catch (IllegalStateException e) {
            // ignore
        }
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        mExerciseListView.addFooterView(mExerciseListFooterView);
        // Filled from the static loaded list, even when the service could not be reached above.
        mAdapter.setExercises(FitnessFlowService.getLoadedExercises());
        mExerciseListView.setAdapter(mAdapter);
        mExerciseListView.setOnItemClickListener(mThumbnailClickListener);
    }

    /**
     * Reads the current scopes and passes them in the FilterActivity start intent; the answer
     * comes back to onActivityResult under FILTER_DIALOG_REQUEST_CODE.
     */
    private final View.OnClickListener mFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Set<EquipmentScopes> eScopes;
            Set<BodyScopes> bScopes;

            FitnessFlowService service = getService();
            // An unbound service yields empty EnumSets rather than null, so the log call and
            // intent builder get a set.
            if(service == null)
                eScopes = EnumSet.noneOf(EquipmentScopes.class);
            else
                eScopes =  service.getCurrentEquipmentScopes();
            if(service == null)
                bScopes = EnumSet.noneOf(BodyScopes.class);
            else
                bScopes =  service.getCurrentBodyScopes();

            Log.debug(TAG, "Got scopes from service: %s, %s",
                    eScopes.toString(), bScopes.toString());

            Intent filterIntent = FilterActivity.getStartIntent(FitnessFlowActivity.this, eScopes, bScopes);
            startActivityForResult(filterIntent, FilterActivity.FILTER_DIALOG_REQUEST_CODE);
        }
    };

    /**
     * Toggles rest. It bails when there is no player, when the flow is not running, or when the
     * service cannot be reached; it then ends rest if resting, otherwise starts it.
     */
    private final View.OnClickListener mRestClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(mPlayer == null)
                return;
            if(!FitnessFlowService.isFitnessFlowing())
                return; // if service not initialized for user action, bail

            Log.verbose(TAG, "Rest click");
            FitnessFlowService service = null;
            try {
                service = getFitnessService();
            } catch (IllegalStateException e) {
                return; // if service not bound to activity yet, bail
            }

            BaseExerciseInfo exerciseInfo;
            if (service.isResting()) {
                // Rest sounds are stopped before switching back to an exercise.
                stopSounds();
                // Prefers the exercise that was interrupted by the rest, falling back to a random
                // one.
                exerciseInfo = service.getExerciseToResumeAfterRest();
                if (exerciseInfo == null) {
                    Log.verbose(TAG, "User is resting. Prior exercise not found.");
                    exerciseInfo = service.getRandomExercise();
                }
                // there may be times when no exercises are loaded in (media overlay appears for new user)
                if(exerciseInfo != null) {
                    Log.verbose(TAG, "Ending rest. Starting exercise %d.", exerciseInfo.getId());
                    changeCurrentVideo(exerciseInfo);
                    // The rest icon returns only when an exercise actually started; with no
                    // exercise the resume icon stays and the user remains resting.
                    updateRestButton(false);
                } else {
                    GanUtil.trackEventCategory("activity_errors", "rest_click_no_exercise");
                }
            } else {
                Log.verbose(TAG, "User not resting. Starting rest.");
                startRestExercise();
                // Shows the resume icon for as long as rest lasts.
                updateRestButton(true);
            }
        }
    };

    /**
     * Picks a random exercise; if it has the current exercise's id nothing changes, otherwise it
     * plays, the rest button is reset and the list scrolls to it.
     */
    private final View.OnClickListener mNewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null)
                return;
            BaseExerciseInfo exerciseInfo = null;
            // EXERCISE_ID_ERROR never matches an exercise id here. When the service is unavailable, exerciseInfo
            // stays null anyway.
            int curExerciseId = BaseExerciseInfo.EXERCISE_ID_ERROR;
            try {
                FitnessFlowService service = getFitnessService();
                exerciseInfo = service.getRandomExercise();
                curExerciseId = service.getCurExerciseId();
            } catch (IllegalStateException e) {
                // do nothing - exerciseInfo will be null
            }
            // there may be times when no exercises are loaded in (media overlay appears for new user)
            if(exerciseInfo == null) {
                GanUtil.trackEventCategory("activity_errors", "new_click_no_exercise");
            }
            else {
                // Example: the random pick has id 7 while exercise 7 is playing, so only a warning
                // is logged and playback continues.
                if(exerciseInfo.getId() == curExerciseId) {
                    Log.warning(TAG, "New exercise button returned current exercise.");
                } else {
                    changeCurrentVideo(exerciseInfo);
                    updateRestButton(false);
                    int exercisePosition =
                        mAdapter.getPositionOfExercise(exerciseInfo);
                    mExerciseListView.setSelection(exercisePosition);
                }
            }
        }
    };

    /**
     * Plays the tapped exercise unless it is already loading or current, in which case only its
     * voiceovers are replayed.
     */
    private final AdapterView.OnItemClickListener mThumbnailClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(mPlayer == null)
                return;

            // A tap on the footer yields null here, because addFooterView(View) registers no data
            // object, so footer taps are ignored.
            BaseExerciseInfo exerciseInfo = (BaseExerciseInfo) parent.getItemAtPosition(position);
            if(exerciseInfo != null) {
                BaseExerciseInfo loadingExercise = null;
                try {
                    FitnessFlowService service = getFitnessService();
                    loadingExercise = service.getLoadingExercise();
                    // A loading exercise takes precedence over the current one, so tapping the
                    // thumbnail of a video still loading does not restart it.
                    if(loadingExercise == null)
                        loadingExercise = service.getCurExercise();
                } catch (IllegalStateException e) {
                    // do nothing - the current exercise will be null
                }
                // don't change if already loading. reset synth voiceovers to match selection.
                if(loadingExercise != null && loadingExercise.getId() == exerciseInfo.getId()) {
                    replaySoundsForExercise(exerciseInfo.getId());
                } else {
                    changeCurrentVideo(exerciseInfo);
                    updateRestButton(false);
                }
            }
        }
    };

    /**
     * Listen to user clicking on the 1st time overlay, and remove it
     */
    @Override
    protected void showInstructionOverlay() {
        ViewStub overlayStub = (ViewStub) findViewById(R.id.flow_overlay_viewstub);
        final View overlay = overlayStub.inflate();
        overlay.setVisibility(View.VISIBLE);
        overlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissal removes the overlay from the main content view, saves the preference
                // so it never shows again, clears the base-class overlay and pause flags, and
                // resumes the exercise if a player exists.
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_content_view);
                layout.removeView(overlay);
                RalvodorDataUtil.setBooleanSharedPreference(FitnessFlowActivity.this,
                		EXERCISE_OVERLAY_PREF_KEY, true);
                mShowInstructionOverlay = false;
                mPauseVideoWhenDoneLoading = false;
                updateRestButton(false);
                if(mPlayer != null)
                    resumeCurExercise(false);
            }
        });
    }

    /**
	 * Update filter button display based on current scopes
	 * @param equipmentScopes
	 * @param bodyScopes
	 */
	private void updateFilterDisplay(Set<EquipmentScopes> equipmentScopes, Set<BodyScopes> bodyScopes) {
        // Body-only takes precedence over weights. Example: {EQUIP_BODY, EQUIP_WEIGHTS} shows the
        // body icon, and an empty set shows the all icon.
        if(equipmentScopes.contains(EquipmentScopes.EQUIP_BODY))
            mFilterEquipment.setImageResource(R.drawable.filter_button_body);
        else if(equipmentScopes.contains(EquipmentScopes.EQUIP_WEIGHTS))
            mFilterEquipment.setImageResource(R.drawable.filter_button_weights);
        else
            mFilterEquipment.setImageResource(R.drawable.filter_button_all);

        // Each area button's selected state mirrors whether its scope is in the set.
        mFilterAreaUpper.setSelected(bodyScopes.contains(BodyScopes.AREA_UPPER));
        mFilterAreaCore.setSelected(bodyScopes.contains(BodyScopes.AREA_CORE));
        mFilterAreaLower.setSelected(bodyScopes.contains(BodyScopes.AREA_LOWER));
        mFilterAreaCardio.setSelected(bodyScopes.contains(BodyScopes.AREA_CARDIO));
	}

    /**
     * True shows the resume drawable, false the rest drawable.
     */
    protected void updateRestButton(boolean isResting) {
        mRestButton.setImageResource(isResting ? R.drawable.resume_button : R.drawable.rest_button);
    }

    /**
     * Get a view showing a "loading" message
     * @return new view
     */
    private View getLoadingView() {
        TextView text = new TextView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(lp);

        Resources rsrc = getResources();
        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        final float textSize = rsrc.getDimension(R.dimen.thumbnail_caption_text_size);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        text.setTextColor(Color.RED);
        text.setBackgroundColor(Color.BLACK);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setText(getString(R.string.loading_));
        return text;
    }
}
