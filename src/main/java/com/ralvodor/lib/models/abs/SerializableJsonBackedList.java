package com.ralvodor.lib.models.abs;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A serializable list which saves a copy of the json object (list) it is backed by and uses that
 * json to do the serialization, rather than re-generating json on the fly.
 * This implementation performs json parsing at object creation and on request to get the json object for
 * the serialization process
 */
public abstract class SerializableJsonBackedList<T> extends SerializableJsonList<T> {
    private static final long serialVersionUID = 213212786626479050L;

    protected final JSONObject mBackingJsonObject;

    public SerializableJsonBackedList() {
        super();
        mBackingJsonObject = null;
    }

    /**
     * The superclass constructor runs setFieldsFromJson before this field is assigned, so subclass
     * parsing cannot read mBackingJsonObject yet.
     */
    public SerializableJsonBackedList(final JSONObject json) throws JSONException, ParseException {
        super(json);
        mBackingJsonObject = json;

    }

    /**
     * serialize writes this stored object. After the no-argument constructor it is null, so
     * serialize logs and writes nothing.
     */
    @Override
    protected JSONObject getJsonObject() {
        return mBackingJsonObject;
    }

}
