/*
 * Reads a program goal's required name and optional target areas from JSON. A missing name throws
 * JSONException; missing target areas become an empty string.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGoal extends JSONBackedObject {

    private static final String NAME = "name";
    private static final String TARGET_AREAS = "target_areas";

    public final String mName;
    public final String mTargetAreas;


    public ProgramGoal(JSONObject jo) throws JSONException {
        super(jo);
        mName = jo.getString(NAME);
        mTargetAreas = jo.optString(TARGET_AREAS);
    }

}
