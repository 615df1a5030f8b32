/*
 * Receives one session's events from ServiceHelper; onResult comes at most once and ends the
 * session, after which no further callback for that session is made.
 */
package com.solrinex.tucsy.speech;

import java.util.List;

/**
 * Callbacks of one recognition session started with ServiceHelper.startListening, in the order
 * they come: active, rms changes and partial results while the user speaks, end of speech, then
 * the result (empty text when recognition failed).
 */
public interface SpeechListener {

    void onActive();

    void onRmsChanged(float rmsdB);

    void onPartialResults(List<String> partialResults);

    void onEnd();

    void onResult(String result);
}
