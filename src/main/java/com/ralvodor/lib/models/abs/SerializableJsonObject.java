/*
 * Stores one object as a raw JSON string in a file and restores it from there. The string given to
 * the constructor or read by deserialize is kept in mBackingJsonString and then handed to the
 * subclass's setDataFromJson. serialize writes that saved string back unchanged rather than
 * regenerating it. File reads and writes in every instance pass through one static lock, so two
 * objects never touch a file at the same time.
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

/**
 * Base class for an object that can be serialized to disk and loaded from disk using json
 */
public abstract class SerializableJsonObject implements SerializableObject {
    private static final int BUFFER_SIZE = 4096;
    private static final String TAG = SerializableJsonObject.class.getSimpleName();

    /**
     * Lock shared by all objects, ensuring only one reader or writer accesses a backing file at a
     * time, also when two objects use the same file.
     */
    private static final Object sFileLock = new Object();

    /**
     * Holds the exact text last loaded, from the constructor or a file. Since serialize writes
     * only this string, changes to the parsed fields never reach the file. It stays null after the
     * no-argument constructor until deserialize runs.
     */
    private String mBackingJsonString;

    public SerializableJsonObject() {

    }

    public SerializableJsonObject(final String json) {
         // Saved before parsing so the string is already in place if setDataFromJson reads it
         // through getBackingJsonString.
         mBackingJsonString = json;
        setDataFromJson(json);
    }

    @Override
    public abstract boolean hasData();

    public String getBackingJsonString() {
        return mBackingJsonString;
    }

    protected abstract void setDataFromJson(final String json);

    @Override
    public final void deserialize(File file) throws IOException {
        if (file == null || !file.exists())
            throw new FileNotFoundException();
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
                // Line terminators are dropped and lines joined directly, so the stored string is
                // the file's text without line breaks.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                jsonStr = sb.toString();
            } finally {
                FileUtil.close(reader);
            }
        }
        // Stored before setDataFromJson, so a later serialize writes back what was read even if
        // the subclass then throws.
        mBackingJsonString = jsonStr;
        setDataFromJson(jsonStr);
    }

    @Override
    public final void serialize(File file) {
        if (file == null) {
            return;
        }
        Log.verbose(TAG, "Serializing to: %s", file.toString());
        BufferedWriter writer = null;
        synchronized (sFileLock) {
            try {
                writer = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(file), "UTF-8"),
                        BUFFER_SIZE);
                // Opening the stream already truncated the file, so an IOException or
                // OutOfMemoryError here leads to the file being deleted rather than left partial.
                writer.write(mBackingJsonString);
                writer.flush();
            } catch (IOException ioe) {
                Log.warning(TAG, "IOException in serialization: %s", ioe.getMessage());
                FileUtil.safeDelete(file);
            } catch (OutOfMemoryError oom) {
                Log.warning(TAG, "OOM in serialization: %s", oom.getMessage());
                FileUtil.safeDelete(file);
            } finally {
                FileUtil.close(writer);
            }
        }
    }

}
