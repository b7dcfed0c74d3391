/*
 * Persists a list of parsed items as one JSON document in a file and rebuilds the list from that
 * file. Both the JSON constructor and deserialize pass a JSONObject to the subclass's
 * setFieldsFromJson. That method can call createListFromJsonArray to replace the contents with one
 * item per array element, built by createObjectFromJson. serialize writes whatever getJsonObject
 * returns, so each subclass decides whether the saved JSON is stored or regenerated. File reads
 * and writes in every instance go through one static lock, while the flag accessors and list
 * rebuilding synchronize on the instance.
 */
package com.ralvodor.lib.models.abs;

import com.ralvodor.lib.models.iface.SerializableObject;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple list class which has json to parse and serialize its objects
 */
public abstract class SerializableJsonList<T> extends ArrayList<T> implements SerializableObject {
    private static final long serialVersionUID = -2140154093154285846L;
    private static final int BUFFER_SIZE = 4096;
    private static final String TAG = SerializableJsonBackedList.class.getSimpleName();

    /**
     * Lock shared by all lists, ensuring only one reader or writer accesses a backing file at a
     * time, also when two lists use the same file.
     */
    private static final Object sFileLock = new Object();

    /**
     * Never assigned in this class; it stays false until a subclass sets it, and the public
     * accessors read and write it under the instance lock.
     */
    protected boolean mHasMore;

    /**
     * Never assigned in this class, so hasData reports false unless a subclass sets it.
     */
    protected boolean mHasData;

    public SerializableJsonList() {
        super();
    }

    /**
     * Delegates straight to the subclass parser, so a JSONException or ParseException from bad
     * input escapes the constructor.
     */
    public SerializableJsonList(final JSONObject json) throws JSONException, ParseException {
        setFieldsFromJson(json);
    }

    @Override
    public final synchronized boolean hasData() {
        return mHasData;
    }

    public final synchronized boolean hasMore() {
        return mHasMore;
    }

    public final synchronized void setHasMore(boolean hasMore) {
        this.mHasMore = hasMore;
    }

    @Override
    public final void deserialize(final File file) throws JSONException, ParseException, IOException {
        // A missing or null file is an error here, unlike serialize, where a null file is silently
        // ignored.
        if (file == null || !file.exists()) {
            throw new FileNotFoundException();
        }
        Log.verbose(TAG, "Deserializing from: %s", file.toString());
        String jsonStr;

        BufferedReader reader = null;
        synchronized (sFileLock) {
            try {
                reader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(file), "UTF-8"),
                        BUFFER_SIZE);
                StringBuilder sb = new StringBuilder();
                String line = "";
                // readLine strips line terminators and the lines are appended without separators,
                // so a two-line file holding "{\"a\":" and "1}" becomes "{\"a\":1}".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                jsonStr = sb.toString();
            } finally {
                // Runs whether reading succeeds or throws; an IOException still reaches the caller
                // after the reader is closed.
                FileUtil.close(reader);
            }
        }
        // Parsing happens after the lock is released, so the lock covers only the file access.
        JSONObject jsonInput = new JSONObject(jsonStr);
        setFieldsFromJson(jsonInput);
    }

    @Override
    public final void serialize(final File file) {
        if (file == null) {
            return;
        }
        // Called before the file lock is taken; a null result returns early and leaves any
        // existing file untouched.
        JSONObject json = getJsonObject();
        if (json == null) {
            Log.error(TAG, "Backing JSON object is null - bailing");
            return;
        }
        Log.verbose(TAG, "Serializing to: %s", file.toString());
        BufferedWriter writer = null;
        synchronized (sFileLock) {
            try {
                // FileOutputStream truncates an existing file when it opens, so the old contents
                // are gone from this point on.
                writer = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(file), "UTF-8"),
                        BUFFER_SIZE);
                writer.write(json.toString());
                writer.flush();
            } catch (IOException ioe) {
                Log.warning(TAG, "IOException in serialization: %s", ioe.getMessage());
                // Deletes the partly written file rather than leave truncated JSON that a later
                // deserialize would fail to parse.
                FileUtil.safeDelete(file);
            } catch (OutOfMemoryError oom) {
                Log.warning(TAG, "OOM in serialization: %s", oom.getMessage());
                FileUtil.safeDelete(file);
            } finally {
                FileUtil.close(writer);
            }
        }
    }

    protected abstract JSONObject getJsonObject();

    protected abstract T createObjectFromJson(final JSONObject json) throws JSONException, ParseException;

    protected abstract void setFieldsFromJson(final JSONObject json) throws JSONException, ParseException;

    protected synchronized void createListFromJsonArray(final JSONArray jsonInput) throws JSONException, ParseException {
        // Clears first, so if createObjectFromJson throws on element i, the list keeps only
        // elements 0 to i-1; for example, a failure on the third of three elements leaves two
        // items.
        clear();
        for (int i = 0; i < jsonInput.length(); i++) {
            add(createObjectFromJson(jsonInput.getJSONObject(i)));
        }
    }
}
