/*
 * Wraps one recorded workout session that is held as a JSON object. The constructor reads the app
 * type, title, note, date, optional thumbnail and image URL, and an array of exercises into
 * fields. It then derives the longest exercise and the total duration from that exercise list. The
 * timing queries walk the exercise durations in order to map elapsed seconds to an exercise index,
 * or to the seconds left in it. Static factories build the JSON for an empty or a just-finished
 * session, and the title and note helpers build a fresh session so that derived values are
 * recomputed.
 */
package com.ralvodor.fitnessflow.data;

import android.content.Context;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitnessSession extends JSONBackedObject {
	
	/**
	 * These values are stored under the app_type key, and HistoryActivity compares a session's
	 * type against them before replaying it.
	 */
	public final static String EXTRA_LITE_APP = "lite";
	public final static String EXTRA_PRO_APP = "pro";
	
    public final static String EXTRA_FITNESS_SESSION = "com.ralvodor.fitnessflow.fitnessSession";
    
    private static final String TAG = FitnessSession.class.getSimpleName();
    
    private static final String SESSION_TYPE = "app_type";
    private static final String SESSION_TITLE = "session_title";
    private static final String SESSION_NOTE = "session_note";
    private static final String SESSION_DATE = "session_date";
    private static final String SESSION_EXERCISES = "session_exercises";
    private static final String SESSION_THUMBNAIL = "session_thumbnail";
    private static final String SESSION_IMAGE_URL = "session_image_url";
       
    final private String mAppType;
    final private String mTitle;
    final private String mNote;
    final private String mDate;
    private String mThumbnail;
    private String mImageUrl;
    /**
     * The list is filled once in the constructor and never changed afterwards, so the derived
     * longest exercise and duration stay consistent with it.
     */
    final private ArrayList<ExerciseInfo> mExerciseList = new ArrayList<ExerciseInfo>();
    final private int mSessionDuration; // duration of the session - in seconds 
    final private ExerciseInfo mLongestExercise;
    
    public FitnessSession(final JSONObject jsonSession) throws JSONException {
    	super(jsonSession);
    
    	// isNull is true for both an absent key and a JSON null, so app type, title, thumbnail and
    	// image URL become null in either case; note and date use plain getString and throw
    	// JSONException when their key is missing.
    	mAppType = jsonSession.isNull(SESSION_TYPE) ? null : jsonSession.getString(SESSION_TYPE);
		mTitle = jsonSession.isNull(SESSION_TITLE) ? null : jsonSession.getString(SESSION_TITLE);
		mNote = jsonSession.getString(SESSION_NOTE);
		mDate = jsonSession.getString(SESSION_DATE);     
		mThumbnail = jsonSession.isNull(SESSION_THUMBNAIL) ? null : jsonSession.getString(SESSION_THUMBNAIL);
		mImageUrl = jsonSession.isNull(SESSION_IMAGE_URL) ? null : jsonSession.getString(SESSION_IMAGE_URL);
     
        // A missing exercises key throws, but an empty array is accepted and gives a session with
        // no exercises, zero duration and a null longest exercise.
        JSONArray jsonArray = jsonSession.getJSONArray(SESSION_EXERCISES);
        for (int i = 0; i < jsonArray.length(); i++) {
            ExerciseInfo exerciseInfo = new ExerciseInfo(jsonArray.getJSONObject(i));
            mExerciseList.add(exerciseInfo);
        }
        
        // Both helpers read mExerciseList, so they must run after the loop above has filled it.
        mLongestExercise = determineLongestExercise();
        mSessionDuration = determineSessionDuration();
    }
    
    public FitnessSession(final String jsonSession) throws JSONException {
    	this(new JSONObject(jsonSession));
    }
    
    public String getSessionTitle() {
    	return mTitle;
    }
    
    public String getSessionDate() {
    	return mDate;
    }
    
    public String getNote() {
    	return mNote;
    }    
    
    public String getThumbnailUrl(){
    	// The longest exercise's video id is the fallback when no thumbnail was stored; with no
    	// longest exercise either, the result is null.
    	Log.debug(TAG, "getThumbnailUrl(): returning %s", mThumbnail==null&&mLongestExercise!=null?mLongestExercise.getVideoId():mThumbnail);
    	return mThumbnail==null&&mLongestExercise!=null?mLongestExercise.getVideoId():mThumbnail;
    
    }
    
    public void setThumbnailUrl(String url){
    	mThumbnail = url;
    }
    
    public String getImageUrl(){
    	return (mImageUrl==null?null:mImageUrl);
    }
    
    public void setImageUrl(String url){
    	mImageUrl = url;
    }
    
    /**
     * Out-of-range indexes, including any index on an empty session, return null instead of
     * throwing.
     */
    public ExerciseInfo getExercise(final int index) {
    	if ( (index < 0) || (index >= getNumExercises()) ) {
    		return null;
    	}
        return mExerciseList.get(index);
    }
    
    public int getNumExercises() {
    	return mExerciseList.size();
    }
    
    // returns the base exercise info of each exercise in the session
    public List<BaseExerciseInfo> getExerciseList() {
    	// A new list is built on every call, holding one base info per exercise in session order,
    	// so changing it does not change the session.
    	final ArrayList<BaseExerciseInfo> baseList = new ArrayList<BaseExerciseInfo>();
        for (ExerciseInfo exercise : mExerciseList) {
           baseList.add(exercise.getBaseInfo());
        }
        return baseList;
    }

    public int getSessionDuration() {
    	return mSessionDuration;
    }
    
    private int determineSessionDuration() {
    	int duration = 0;
    	for (ExerciseInfo exercise : mExerciseList) {
    		duration += exercise.mDurationSecs;
    	}
    	return duration;
    }
    
    // get the index of the exercise currently being played given the number of seconds
    // elapsed during a workout session
    public int getIndexAtTime(final int totalSecondsElapsed) throws IllegalArgumentException {
    	// An elapsed time equal to the full duration passes this check, but no running sum exceeds
    	// it, so it reaches the throw after the loop; on an empty session even zero ends there.
    	if ( (totalSecondsElapsed < 0) || (totalSecondsElapsed > mSessionDuration) ) {
    		throw new IllegalArgumentException(String.format("getIndexAtTime() - seconds is out of bounds: %d", totalSecondsElapsed));
    	}
    	int tempDuration = 0;
    	final int length = mExerciseList.size();
    	for (int i=0; i<length; i++) {
    		ExerciseInfo exercise = mExerciseList.get(i);
    		tempDuration += exercise.mDurationSecs;
    		// The strict comparison gives each exercise the range from its start up to, but not
    		// including, its end. With durations 30, 45 and 20, an elapsed time of 30 gives index
    		// 1, and 50 also gives index 1 (running sums 30, then 75).
    		if(totalSecondsElapsed < tempDuration){
    			return i;
    		}
    	}
    	throw new IllegalArgumentException(String.format("getIndexAtTime() - seconds is out of bounds: %d", totalSecondsElapsed));
    }
    
    // get seconds remaining until the end of the current exercise 
    public int getExerciseSecondsRemaining(final int totalSecondsElapsed) throws IllegalArgumentException {
    	if ( (totalSecondsElapsed < 0) || (totalSecondsElapsed > mSessionDuration) ) {
    		throw new IllegalArgumentException(String.format("getIndexAtTime() - seconds is out of bounds: %d", totalSecondsElapsed));
    	}
    	int tempDuration = 0;
    	final int length = mExerciseList.size();
    	for (int i=0; i<length; i++) {
    		ExerciseInfo exercise = mExerciseList.get(i);
    		tempDuration += exercise.mDurationSecs;
    		if(totalSecondsElapsed < tempDuration){
    			// The exercise is found the same way as in getIndexAtTime. With durations 30, 45
    			// and 20 and 50 seconds elapsed, the sum reaches 75 and 25 is returned, and the
    			// result is at least 1.
    			return tempDuration - totalSecondsElapsed;
    		}
    	}
    	throw new IllegalArgumentException(String.format("getIndexAtTime() - seconds is out of bounds: %d", totalSecondsElapsed));
	}
   
    public ExerciseInfo getLongestExercise() {
    	return mLongestExercise;
    }
    
    private ExerciseInfo determineLongestExercise() {
    	ExerciseInfo longestExercise = null;
    	int longestDuration = 0;
    	
    	for (ExerciseInfo exercise : mExerciseList) {
    		// The strict greater-than keeps the earliest of equally long exercises and never picks
    		// one with a zero or negative duration, so such a session yields null.
    		if (exercise.mDurationSecs > longestDuration) {
    			longestDuration = exercise.mDurationSecs;
    			longestExercise = exercise;
    		}
    	}
    	
    	return longestExercise;
    }
    
    public String getSessionType() {
    	return mAppType;
    }
    
    public static String getDefaultSessionTitle(Context context, int workoutNum) {
    	return String.format(context.getResources().getString(R.string.default_session_title_format), workoutNum);
    }
    
    public static String getFormattedDurationString(Context context, int durationSecs) {
    	// format the duration label
    	String durationStr=null;
        // Hours use a fixed 3600 divisor and the remainder is split with
        // Constants.SECONDS_PER_MINUTE; for 3725 seconds, hours is 1 and the leftover 125 seconds
        // become minutes and seconds. With zero hours the minutes-and-seconds form is used, and
        // with zero minutes too only seconds are shown.
        int hours = durationSecs / 3600;
        int mins = (durationSecs % 3600) / Constants.SECONDS_PER_MINUTE;
        int secs = durationSecs % Constants.SECONDS_PER_MINUTE;
        if (hours > 0) {
            durationStr = context.getString(R.string.history_time_hr_min_sec,
            								hours, mins, secs);
        } else {
        	if (mins > 0) {
                durationStr = context.getString(R.string.history_time_min_sec,
                								mins, secs);
        	} else {
                durationStr = context.getString(R.string.history_time_sec,
                								secs);
        	}
        }
        return durationStr;
    }
    
    /**
	 * Return a new, empty fitness session that will not have any exercises
	 */
    public static FitnessSession getEmptySession() {
    	// Title, date and note are empty strings and no thumbnail or image key is added, so
    	// getThumbnailUrl returns null because there is no longest exercise either.
    	JSONObject sessionJSON = new JSONObject();
    	JSONArray array = new JSONArray();
    	FitnessSession session = null;
    	try {
			sessionJSON.put(SESSION_TYPE, FitnessFlowApplication.isProApp() ? EXTRA_PRO_APP : EXTRA_LITE_APP);
			sessionJSON.put(SESSION_TITLE, "");
			sessionJSON.put(SESSION_DATE, "");
			sessionJSON.put(SESSION_NOTE, "");
			sessionJSON.put(SESSION_EXERCISES, array);
			session = new FitnessSession(sessionJSON);
		} catch (JSONException e) {
			// A JSONException is reported as an analytics event and null is returned, so callers
			// must handle a null session.
			GanUtil.trackEventCategory("other_errors", 
									   "get_empty_session", e.getMessage());
		}
    	return session;
    }
    
    /**
     * Return a fitness session built from the given exercises, dated now. This fitnessSession will not have
     * a title or note yet. The thumbnail and image url are only stored when not null.
     */
	public static FitnessSession createPostWorkoutSession(final List<ExerciseInfo> exercises, 
														  final String videoThumbUrl,
														  final String customImageUrl /* nullable */) throws JSONException {
        JSONObject sessionJSON = new JSONObject();
        sessionJSON.put(SESSION_TYPE, FitnessFlowApplication.isProApp() ? EXTRA_PRO_APP : EXTRA_LITE_APP);
        sessionJSON.put(SESSION_TITLE, "");
        sessionJSON.put(SESSION_NOTE, "");
        final String dateString = DateUtil.formattedFullDateWithUSLocale();
        sessionJSON.put(SESSION_DATE, dateString);
        // Null URLs are left out rather than stored, so the constructor reads them back as null
        // and getThumbnailUrl falls back to the longest exercise's video id.
        if (videoThumbUrl != null) {
        	sessionJSON.put(SESSION_THUMBNAIL, videoThumbUrl);
        }
        if (customImageUrl != null) {
        	sessionJSON.put(SESSION_IMAGE_URL, customImageUrl);
        }
        JSONArray jsonArray = new JSONArray();
        for(ExerciseInfo exercise : exercises){
        	// Each exercise is converted back to JSON, so the new session parses it like a stored
        	// one and recomputes the duration and the longest exercise.
        	jsonArray.put(ExerciseInfo.getJsonFromInfo(exercise));
        }
        
        sessionJSON.put(SESSION_EXERCISES, jsonArray);
        
        return new FitnessSession(sessionJSON);
	}
	
	static public FitnessSession addTitleToSession(FitnessSession session, String title) throws JSONException{
		// The title is put into the JSON object obtained from the given session, and a new session
		// is parsed from it so every derived field reflects the stored data.
		JSONObject sessionObj = session.getJSONObject();
		sessionObj.put(SESSION_TITLE, title);
		return new FitnessSession(sessionObj);
	}
	
	static public FitnessSession addNoteToSession(FitnessSession session, String note) throws JSONException{
		JSONObject sessionObj = session.getJSONObject();
		sessionObj.put(SESSION_NOTE, note);
		return new FitnessSession(sessionObj);
	}
}
