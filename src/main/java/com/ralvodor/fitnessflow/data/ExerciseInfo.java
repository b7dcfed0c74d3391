/*
 * Pairs a BaseExerciseInfo with a duration in seconds. The JSON constructor and getJsonFromInfo
 * both use one flat object that holds the base fields plus "duration", so the output of one can be
 * read by the other.
 */
package com.ralvodor.fitnessflow.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds information about a single exercise, including its duration.
 */
public class ExerciseInfo {
    private static final String DURATION = "duration";

    protected final BaseExerciseInfo mInfo;

    protected int mDurationSecs;

    public ExerciseInfo(BaseExerciseInfo info) {
        mInfo = info;
        // A duration of zero is set until setDurationSecs is called.
        mDurationSecs = 0;
    }

    public ExerciseInfo(JSONObject exerciseObj) throws JSONException {
        mInfo = new BaseExerciseInfo(exerciseObj);
        // Throws JSONException when "duration" is missing, as well as when the base fields are.
        mDurationSecs = exerciseObj.getInt(DURATION);
    }

    public BaseExerciseInfo getBaseInfo() {
        return mInfo;
    }

    public int getId() {
        return mInfo.mId;
    }

    public String getTitle() {
        return mInfo.mTitle;
    }

    public String getVideoId() {
        return mInfo.mVideoId;
    }

    public void setDurationSecs(int durationSecs) {
        mDurationSecs = durationSecs;
    }

    public int getDurationSecs() {
        return mDurationSecs;
    }

    public static JSONObject getJsonFromInfo(ExerciseInfo info) throws JSONException {
        JSONObject object = BaseExerciseInfo.getJsonFromInfo(info.mInfo);
        object.put(DURATION, info.mDurationSecs);
        return object;
    }
}
