/*
 * Parses one program template record from JSON into public final fields, including its author,
 * scheduled workouts and goals, and derives display values from them. Text and plural lookups go
 * through one application context captured when the class loads. Web and like URLs are built from
 * environment-resolved templates filled with the template id. Workouts feed both the
 * average-duration figure and a grouping by day offset, while goals feed a comma-separated label.
 * The like, unlike and analytics methods implement the likable-object contract, so shared like
 * handling can act on a template.
 */
package com.ralvodor.lib.models;

import android.app.Activity;
import android.content.Context;

import com.ralvodor.lib.Constants;
import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.models.iface.LikableObject;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.ProgramUtil;
import com.ralvodor.lib.utils.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramTemplate extends JSONBackedObject implements LikableObject {

    private static final String TAG = ProgramTemplate.class.getSimpleName();
    /**
     * Resolved once when the class loads and shared by every instance; all string and plural
     * lookups below go through it.
     */
    private static final Context sContext = RalvodorApplication.getContext();

    // program template root element
    public static final String JSON_ROOT_ELEMENT_NAME = "program_template";

    /**
     * JSON keys read by the constructor; the user key holds a nested object, and the workouts and
     * goals keys hold arrays of objects.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String USER = "user";
    private static final String DIFFICULTY_ID = "difficulty_id";
    private static final String PURCHASE_PRODUCT_ID = "purchase_product_id";
    private static final String NUM_DAYS = "num_days";
    private static final String AVERAGE_WORKOUTS_PER_WEEK = "average_workouts_per_week";
    private static final String USER_ID = "user_id";
    private final static String LIKES_COUNT = "likes_count";
    private final static String TOTAL_USE_COUNT = "total_use_count";
    private static final String PROGRAM_TEMPLATE_WORKOUTS = "program_template_workouts";
    private static final String PROGRAM_TEMPLATE_GOALS = "program_template_goals";
    private static final String FULL_BADGE_IMAGE_URL = "full_badge_image_url";
    private static final String BADGE_IMAGE_URL = "badge_image_url";
    private static final String FULL_IMG_URL = "full_image_url";
    private static final String THUMBNAIL_URL = "thumbnail_url";
    private static final String CREATED_AT = "created_at";

    public final int mId;
    public final String mName;
    public final String mDescription;
    public final User mUser;
    public final int mDifficultyId;
    public final String mPurchaseProductId;
    public final int mNumDays;
    public final int mAverageWorkoutsPerWeek;
    public final int mUserId;
    public final int mLikesCount;
    public final int mTotalUseCount;
    public final ArrayList<ProgramTemplateWorkout> mProgramTemplateWorkouts; // may be empty
    public final ArrayList<ProgramTemplateGoal> mProgramTemplateGoals; // may be empty
    /**
     * Badge URLs stay private; getOptionalBadgeUrl chooses between them.
     */
    private final String mOptionalFullBadgeUrl; // may be null
    private final String mOptionalBadgeUrl; // may be null
    public final String mFullImgUrl; // may be null
    public final String mThumbnailUrl; // may be null
    public final Date mCreatedAt; // may be null

    public ProgramTemplate(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * Initialize ProgramTemplate from json
     */
    public ProgramTemplate(JSONObject input_json) throws JSONException {
        super(input_json);

        // The int fields here use optInt, so a missing or non-numeric key becomes 0. Only the name
        // is required: its absence throws JSONException out of the constructor.
        mId = input_json.optInt(ID, 0);
        mName = input_json.getString(NAME);
        // isNull is true both for a JSON null and for an absent key, so either case yields an
        // empty string here and for the purchase product id, rather than the text "null" that
        // optString gives for a JSON null.
        mDescription = input_json.isNull(DESCRIPTION) ? "" : input_json.optString(DESCRIPTION);
        mDifficultyId = input_json.optInt(DIFFICULTY_ID);
        mPurchaseProductId = input_json.isNull(PURCHASE_PRODUCT_ID) ? "" : input_json.optString(PURCHASE_PRODUCT_ID);
        mNumDays = input_json.optInt(NUM_DAYS);
        mAverageWorkoutsPerWeek = input_json.optInt(AVERAGE_WORKOUTS_PER_WEEK);
        mUserId = input_json.optInt(USER_ID);
        mLikesCount = input_json.optInt(LIKES_COUNT);
        mTotalUseCount = input_json.optInt(TOTAL_USE_COUNT);
        // Badge URLs become null, not empty, when absent or JSON null; getOptionalBadgeUrl relies
        // on that null check.
        mOptionalBadgeUrl = input_json.isNull(BADGE_IMAGE_URL) ? null : input_json.optString(BADGE_IMAGE_URL);
        mOptionalFullBadgeUrl = input_json.isNull(FULL_BADGE_IMAGE_URL) ? null : input_json.optString(FULL_BADGE_IMAGE_URL);

        // The author is optional: a missing or non-object user value leaves mUser null.
        JSONObject user_json = input_json.optJSONObject(USER);
        if (user_json != null) {
            mUser = new User(user_json);
        } else {
            mUser = null;
        }

        // The list is created even when the array is absent, so callers see an empty list rather
        // than null. An element that is not an object, or that ProgramTemplateWorkout rejects,
        // aborts the whole parse with JSONException.
        mProgramTemplateWorkouts = new ArrayList<>();
        JSONArray program_template_workouts_json = input_json.optJSONArray(PROGRAM_TEMPLATE_WORKOUTS);
        if (program_template_workouts_json != null) {
            for (int i = 0; i < program_template_workouts_json.length(); i++) {
                JSONObject workout_json = program_template_workouts_json.getJSONObject(i);
                ProgramTemplateWorkout templateWorkout = new ProgramTemplateWorkout(workout_json);
                mProgramTemplateWorkouts.add(templateWorkout);
            }
        }

        // Goals follow the same rule as workouts: an empty list when absent, and a bad element
        // throws.
        mProgramTemplateGoals = new ArrayList<>();
        JSONArray program_template_goals_json = input_json.optJSONArray(PROGRAM_TEMPLATE_GOALS);
        if (program_template_goals_json != null) {
            for (int i = 0; i < program_template_goals_json.length(); i++) {
                JSONObject goal_json = program_template_goals_json.getJSONObject(i);
                ProgramTemplateGoal templateGoal = new ProgramTemplateGoal(goal_json);
                mProgramTemplateGoals.add(templateGoal);
            }
        }

        mFullImgUrl = input_json.isNull(FULL_IMG_URL) ? null : input_json.optString(FULL_IMG_URL);
        mThumbnailUrl = input_json.isNull(THUMBNAIL_URL) ? null : input_json.optString(THUMBNAIL_URL);
        // A timestamp parse failure is logged and yields null instead of failing construction.
        mCreatedAt = parseCreatedAt(input_json);
    }

    /**
     * Only ParseException is caught; the template then has a null creation date, which
     * isNewProgram treats as not new.
     */
    private Date parseCreatedAt(JSONObject input_json) {
        Date created_at = null;
            try {
                created_at = DateUtil.parseJSONTimestamp(input_json.optString(CREATED_AT));
            } catch (ParseException e) {
                Log.warning(TAG, "Parsing Exception: %s", e.getMessage());
            }

        return created_at;
    }

    /**
     * Return program difficulty as string
     * 
     * @param abbreviate
     *            Set true to return abbreviated string
     * @return The difficulty as a string
     */
    public String getDifficultyAsString(boolean abbreviate) {
        String difficultyString;
        // Maps the three known difficulty ids to localized labels, full or abbreviated; any other
        // id gives an empty string.
        switch (mDifficultyId) {
            case WorkoutObject.Difficulty.CASUAL:
                difficultyString = sContext.getString(abbreviate ? R.string.casual_abbrev : R.string.casual);
                break;
            case WorkoutObject.Difficulty.MODERATE:
                difficultyString = sContext.getString(abbreviate ? R.string.moderate_abbrev : R.string.moderate);
                break;
            case WorkoutObject.Difficulty.INTENSE:
                difficultyString = sContext.getString(abbreviate ? R.string.intense_abbrev : R.string.intense);
                break;
            default:
                difficultyString = "";
                break;
        }
        return difficultyString;
    }

    public int getDifficultyIconResourceId() {
        return WorkoutObject.getDifficultyIconResourceId(mDifficultyId);
    }

    public int getSmallDifficultyIconResourceId() {
        return WorkoutObject.getSmallDifficultyIconResourceId(mDifficultyId);
    }

    /**
     * True only when the creation date is strictly later than this moment minus 14 days; a null
     * date is never new. Example: checked on day 20, a template created on day 7 is new, but one
     * created on day 5 is not.
     */
    public boolean isNewProgram() {
        boolean isNew = false;

        if (mCreatedAt != null) {
            Calendar compDate = Calendar.getInstance();
            compDate.add(Calendar.DATE, -14);
            if (mCreatedAt.compareTo(compDate.getTime()) > 0) {
                isNew = true;
            }
        }

        return isNew;
    }

    public String getDurationAsString(boolean abbreviate) {
        return ProgramUtil.getDurationAsString(sContext, mNumDays, abbreviate);
    }

    /**
     * Sums each workout's total seconds and divides by the loop counter, which ends equal to the
     * list size. It then converts to whole minutes by integer division. Example: workouts of 1800
     * and 2700 seconds average 2250 seconds. An empty list returns 0.
     */
    public int getAverageWorkoutMinutes() {
        int avgTime = 0;
        ProgramTemplateWorkout workout;
        int i = 0;
        for (i = 0; i < mProgramTemplateWorkouts.size(); i++) {
            workout = mProgramTemplateWorkouts.get(i);
            if (workout != null) {
                avgTime += workout.mWorkoutOverview.mTotalSeconds;
            }
        }

        if (i > 0) {
            avgTime = avgTime / i;
        }

        return avgTime / Constants.SECONDS_PER_MINUTE; // return # of minutes
    }

    /**
     * Joins the names of goals that exist and are non-empty with ", ", adding no separator for
     * skipped goals. For example, goals named A, unnamed and B give "A, B".
     */
    public String getGoalsString() {
        // create list of program goals
        final StringBuilder goalsString = new StringBuilder();
        ProgramGoal goal;
        for (ProgramTemplateGoal templateGoal : mProgramTemplateGoals) {
            goal = templateGoal.mProgramGoal;
            if (goal != null && !StringUtil.isNullOrEmpty(goal.mName)) {
                if (goalsString.length() > 0) {
                    // only add separator if not first goal
                    goalsString.append(", ");
                }

                goalsString.append(goal.mName);
            }
        }

        return goalsString.toString();
    }

    /**
     * Get the workouts as a map grouped by day offset
     * 
     * @return Map of day_offset to workouts
     */
    public Map<Integer, List<WorkoutOverview>> getWorkoutsByDay() {
        // we also generate a list of grouped training objects
        // by day they should be performed on
        ArrayList<Integer> dayOffsetList = new ArrayList<>();

        // Runs parallel to dayOffsetList: index k holds the workouts for the k-th offset recorded.
        ArrayList<ArrayList<WorkoutOverview>> workoutsByDay = new ArrayList<>();
        ArrayList<WorkoutOverview> woList;

        int dayOffset;
        // Starts at -1 so the first workout opens a new group unless its own offset is -1.
        int lastDayOffset = -1;
        // Only consecutive workouts with the same offset are merged. Example: offsets 0, 0, 3 give
        // {0: [w1, w2], 3: [w3]}. Offsets 0, 3, 0 build two lists for 0, and the later one
        // replaces the earlier one in the map.
        for (ProgramTemplateWorkout ptw : mProgramTemplateWorkouts) {
            dayOffset = ptw.mDayOffset;
            if (dayOffset == lastDayOffset) {
                // if day offset is the same, add to previous list of
                // workouts for this day offset
                woList = workoutsByDay.get(workoutsByDay.size() - 1);
                woList.add(ptw.mWorkoutOverview);
            } else {
                // new day offset to show workouts for
                dayOffsetList.add(dayOffset);
                woList = new ArrayList<>();
                woList.add(ptw.mWorkoutOverview);
                workoutsByDay.add(woList);
                lastDayOffset = dayOffset;
            }
        }

        // map each day offset to its list of workouts
        Map<Integer, List<WorkoutOverview>> workoutsByDayMap = new HashMap<>(
                dayOffsetList.size());
        // i walks workoutsByDay in step with dayOffsetList, pairing each offset with its list.
        int i = 0;
        for (Integer day : dayOffsetList) {
            workoutsByDayMap.put(day, workoutsByDay.get(i));
            i++;
        }

        return workoutsByDayMap;
    }

    /**
     * The workout count both selects the plural form and fills the number into the string.
     */
    public String getNumWorkoutsString() {
        int numWorkout = mProgramTemplateWorkouts.size();
        return sContext.getResources().getQuantityString(
                R.plurals.num_workouts, numWorkout, numWorkout);
    }

    @Override
    public String getLikeObjectStatusUrl() {
        // Each like URL is an environment-resolved template with the template id formatted in as a
        // string.
        String urlTemplate = EnvUtil.getInstance().getAbsoluteURL(
                R.string.url_rel_like_program_template_status);
        return String.format(urlTemplate, String.valueOf(mId));
    }

    @Override
    public String getLikeObjectUrl() {
        String urlTemplate = EnvUtil.getInstance().getAbsoluteURL(
                R.string.url_rel_like_program_template);
        return String.format(urlTemplate, String.valueOf(mId));
    }

    @Override
    public String getUnlikeObjectUrl() {
        String urlTemplate = EnvUtil.getInstance().getAbsoluteURL(
                R.string.url_rel_unlike_program_template);
        return String.format(urlTemplate, String.valueOf(mId));
    }

    /**
     * These are fixed analytics categories; getGanAction supplies the template id as the action.
     */
    @Override
    public String getLikeGanCategory() {
        return "like_program";
    }

    @Override
    public String getUnlikeGanCategory() {
        return "unlike_program";
    }

    @Override
    public String getGanAction() {
        return String.valueOf(mId);
    }

    @Override
    public void handlePostLikeUnlike(Activity parentActivity) {
        // do nothing by default
    }

    /**
     * Prefers the regular badge URL and falls back to the full badge URL. Returns null when
     * neither was present in the JSON.
     */
    public String getOptionalBadgeUrl() {
        String badgeUrl = null;
        if (mOptionalBadgeUrl != null) {
            badgeUrl = mOptionalBadgeUrl;
        } else if (mOptionalFullBadgeUrl != null) {
            badgeUrl = mOptionalFullBadgeUrl;
        }

        return badgeUrl;
    }

    public String getShowProgramUrlAsString() {
        return String.format(EnvUtil.getInstance().getAbsoluteURL(R.string.url_rel_show_program), mId);
    }

    public String webUrl() {
        // Delegates with no source, which produces the plain web page URL.
        return webUrl(null);
    }

    public String webUrl(String src) {
        String programId = String.valueOf(mId);
        // A null or empty source selects the template without a source. Otherwise the source fills
        // the placeholder after the id.
        if (StringUtil.isNullOrEmpty(src)) {
            String url_template = EnvUtil.getInstance().getAbsoluteURL(R.string.url_program_web_page);
            return String.format(url_template, programId);
        } else {
            String template = EnvUtil.getInstance().getAbsoluteURL(R.string.url_program_web_page_with_source);
            return String.format(template, programId, src);
        }
    }
}
