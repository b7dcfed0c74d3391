/*
 * Parses a page of program instances into the shared JSON-backed list base. The base class builds
 * each element through createObjectFromJson.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonBackedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInstancesList extends SerializableJsonBackedList<ProgramInstance> {

    private static final long serialVersionUID = -7847308794497729588L;

    private static final String JSON_HAS_MORE = "has_more";
    private static final String JSON_PROGRAM_INSTANCES = "program_instances";

    public ProgramInstancesList() {
        super();
    }

    public ProgramInstancesList(JSONObject json) throws JSONException, ParseException {
        super(json);
    }

    @Override
    protected synchronized void setFieldsFromJson(JSONObject json) throws JSONException, ParseException {
        JSONObject programInstances = json.getJSONObject(JSON_PROGRAM_INSTANCES);
        JSONArray programsListArray = programInstances.getJSONArray(JSON_PROGRAM_INSTANCES);
        createListFromJsonArray(programsListArray);
        mHasMore = programInstances.getBoolean(JSON_HAS_MORE);
        mHasData = true;
    }

    @Override
    protected ProgramInstance createObjectFromJson(JSONObject json) throws JSONException,
            ParseException {
        return new ProgramInstance(json);
    }
}
