package com.ralvodor.lib.models.abs;

import com.ralvodor.lib.utils.GanUtil;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A serializable object which generates and parses it's own json dynamically, rather than being
 * backed by a static copy of the initial json.
 * This implementation performs json parsing at object creation and on request to get the json object for
 * the serialization process
 */
public abstract class SerializableJsonDerivedList<T> extends SerializableJsonList<T> {
    private static final long serialVersionUID = 6123886594480178508L;

    public SerializableJsonDerivedList() {
        super();
    }

    /**
     * Parsing happens in the superclass constructor, before this subclass's own field initializers
     * run.
     */
    public SerializableJsonDerivedList(final JSONObject json) throws JSONException, ParseException {
        super(json);
    }

    public abstract JSONObject generateJSONObject() throws JSONException;

    /**
     * Final so serialization always writes freshly generated json. On JSONException the error is
     * tracked, null is returned, and serialize writes nothing.
     */
    @Override
    protected final JSONObject getJsonObject() {
        JSONObject json = null;
        try {
            json = generateJSONObject();
        } catch(JSONException e) {
            GanUtil.trackEventCategory("errors", "serializable_json_derived_list", getClass().getSimpleName());
        }
        return json;
    }
}
