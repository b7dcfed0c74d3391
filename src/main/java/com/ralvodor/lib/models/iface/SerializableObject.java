package com.ralvodor.lib.models.iface;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/** Encapsulates an object which can be serialized to and deserialized from a file */
public interface SerializableObject {

    /** Returns true iff the object has data */
    boolean hasData();

    /** Serialize object to disk */
    void serialize(File file);

    /** Deserialize object from disk */
    void deserialize(File file) throws JSONException, ParseException, IOException;

}
