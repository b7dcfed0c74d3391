package com.ralvodor.fitnessflow.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds basic information about a single exercise: its id, title and video id.
 */
public class BaseExerciseInfo {
    private static final String ID = "id";
    /**
     * The video id is stored under the JSON key "url".
     */
    private static final String VIDEO_ID = "url";
    private static final String TITLE = "title";

    public static final int EXERCISE_ID_ERROR = -1;

    protected final int mId;

    protected final String mVideoId;

    protected final String mTitle;

    /**
     * Creates an "error" exercise with id {@link #EXERCISE_ID_ERROR}
     */
    public BaseExerciseInfo() {
        this(EXERCISE_ID_ERROR, null, null);
    }

    /**
     * Create a base exercise info directly from a JSON object.
     * @param exerciseObj json object for exercise
     * @throws JSONException if the title or video id is missing
     */
    protected BaseExerciseInfo(JSONObject exerciseObj) throws JSONException {
        // A missing "id" becomes EXERCISE_ID_ERROR instead of throwing. "title" and "url" are
        // required.
        this(exerciseObj.has(ID) ? exerciseObj.getInt(ID) : EXERCISE_ID_ERROR, exerciseObj.getString(TITLE),
                exerciseObj.getString(VIDEO_ID));
    }

    /**
     * Create a new exercise information object.
     *
     * @param id exercise id
     * @param title exercise title
     * @param videoId exercise video id
     */
    public BaseExerciseInfo(int id, String title, String videoId) {
        mId = id;
        mTitle = title;
        mVideoId = videoId;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getVideoId() {
        return mVideoId;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares ids only, and only between objects of the same runtime class. Two
        // error exercises (id -1) are therefore equal, and a subclass never equals a base
        // instance.
        if ((obj != null) && (obj == this)) {
            return true;
        } else if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        // same class: equal when the exercise ids match
        final BaseExerciseInfo test = (BaseExerciseInfo) obj;
        return mId == test.mId;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which also uses only the id.
        return mId;
    }

    /**
     * Writes the same keys the JSON constructor reads, so the result can be parsed back.
     */
    public static JSONObject getJsonFromInfo(BaseExerciseInfo info) throws JSONException {
        JSONObject object = new JSONObject();
        object.put(ID, info.getId());
        object.put(TITLE, info.getTitle());
        object.put(VIDEO_ID, info.getVideoId());
        return object;
    }
}
