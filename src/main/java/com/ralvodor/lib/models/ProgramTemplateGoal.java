/*
 * Parses one goal entry of a program template: its id is required and its nested goal object is
 * optional.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a program goal for a program template
 */
public class ProgramTemplateGoal extends JSONBackedObject {

    private static final String ID = "id";
    private static final String PROGRAM_GOAL = "program_goal";

    public final int mId;
    public final ProgramGoal mProgramGoal;

    public ProgramTemplateGoal(JSONObject input_json) throws JSONException {
        super(input_json);

        // getInt throws when the id is missing, which fails the enclosing template's parse. A
        // missing goal object leaves mProgramGoal null, and getGoalsString skips such entries.
        mId = input_json.getInt(ID);
        ProgramGoal goal = null;
        JSONObject goal_json = input_json.optJSONObject(PROGRAM_GOAL);
        if (goal_json != null) {
            goal = new ProgramGoal(goal_json);
        }
        mProgramGoal = goal;
    }
}
