/*
 * Wraps a program template parsed from a JSON string in the serializable base type. Parse failures
 * are reported through a log entry and an analytics event rather than an exception.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonObject;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;

import org.json.JSONException;

public class SerializableProgramTemplate extends SerializableJsonObject {
    private static final String TAG = SerializableProgramTemplate.class.getSimpleName();

    private ProgramTemplate mProgramTemplate;
    private boolean mHasData;

    /**
     * Starts with no template; hasData stays false until setDataFromJson runs.
     */
    public SerializableProgramTemplate() {
    	// allow empty population of class
    }
    
	public SerializableProgramTemplate(String jsonString) {
		super(jsonString);
	}
	
    public ProgramTemplate getProgramTemplate() {
        return mProgramTemplate;
    }

	@Override
	protected void setDataFromJson(String json) {
		// Set before parsing, so hasData reports true even when parsing fails and
		// getProgramTemplate then returns null.
		mHasData = true;
        try {
            mProgramTemplate = new ProgramTemplate(json);
        } catch (JSONException e) {
            Log.error(TAG, "JSON exception");
            GanUtil.trackEventCategory("errors", "program#template");
        }
	}

	@Override
	public boolean hasData() {
		return mHasData;
	}
}
