/*
 * Builds a pageable list of program templates from a response wrapper, turning each array element
 * into a ProgramTemplate and recording whether more pages exist.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonBackedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Contains an ordered list of ProgramTemplate objects
 * Also implements the Serializable interface
 */
public class ProgramTemplateList extends SerializableJsonBackedList<ProgramTemplate> {

    private static final long serialVersionUID = 3558613358051460733L;

    protected static final String JSON_PROGRAM_TEMPLATES = "program_templates";
    protected static final String JSON_PROGRAMS = "programs";
    protected static final String JSON_HAS_MORE = "has_more";

    /**
     * An empty list for later population.
     */
    public ProgramTemplateList() {
    }

    /**
     * Initialize ProgramTemplateList from json
     */
    public ProgramTemplateList(JSONObject input_json) throws JSONException, ParseException {
        super(input_json);
    }

    @Override
    protected ProgramTemplate createObjectFromJson(JSONObject objectJson)
            throws JSONException {
        // Each array element becomes a ProgramTemplate, so a missing name in any element throws.
        return new ProgramTemplate(objectJson);
    }

    @Override
    protected synchronized void setFieldsFromJson(
            JSONObject input_json) throws JSONException, ParseException {
        // Expects program_templates to be an object holding a programs array and a has_more
        // boolean; if any of them is missing, JSONException is thrown. mHasData is set only after
        // all three are read, so this method does not set it on a failed parse.
        JSONObject top_level_template_json = input_json.getJSONObject(JSON_PROGRAM_TEMPLATES);

        JSONArray programs = top_level_template_json.getJSONArray(JSON_PROGRAMS);
        createListFromJsonArray(programs);
        mHasMore = top_level_template_json.getBoolean(JSON_HAS_MORE);
        mHasData = true;
    }
}
