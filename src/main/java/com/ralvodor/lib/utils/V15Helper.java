/*
 * Hooks a text-to-speech engine's progress callbacks to the caller's listener: start events are
 * only logged, while error and done events are passed on with the same utterance id.
 */
package com.ralvodor.lib.utils;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Wrappers for new APIs not part of the support library
 */
public class V15Helper {
    private static final String TAG = V15Helper.class.getSimpleName();

    private V15Helper() {
        // not allowed to instantiate
    }

    public static void setUtteranceProgressListener(TextToSpeech tts,
                                                    final CompatibleUtteranceProgressListener listener) {
        // The anonymous adapter keeps the given listener reachable for as long as tts holds this
        // callback.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.verbose(TAG, "Starting utterance: %s", utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                listener.onUtteranceError(utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onUtteranceCompleted(utteranceId);
            }
        });
    }
}
