/*
 * Extends utterance completion callbacks with an error callback keyed by utterance id.
 */
package com.ralvodor.lib.utils;

import android.speech.tts.TextToSpeech;

public interface CompatibleUtteranceProgressListener extends TextToSpeech.OnUtteranceCompletedListener {
    void onUtteranceError(String utteranceId);
}
