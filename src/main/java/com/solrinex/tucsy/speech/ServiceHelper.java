/*
 * Owns one process-wide SpeechRecognizer and routes its callbacks to whichever SpeechListener
 * started the current session. The inner Listener is registered once, when the recognizer is
 * created, and reads the listener field at each event, so replacing that field is how sessions are
 * switched and ended. onError and onResults end a session by clearing the field, which stops later
 * events for it. stop() destroys the recognizer and drops the instance, so start() must be called
 * again before getInstance().
 */
package com.solrinex.tucsy.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Speech recognition over the platform SpeechRecognizer (needs RECORD_AUDIO). start() readies it
 * for the calling package, getInstance().startListening(listener) runs one session, stop() frees
 * the recognizer. All calls belong on the main thread.
 */
public class ServiceHelper {
    private static final String TAG = "speech";
    private static ServiceHelper instance = null;

    /**
     * The application context, so the singleton holds on to no activity.
     */
    private final Context context;
    private final String callingPackage;
    private SpeechRecognizer recognizer = null;
    private SpeechListener listener = null;

    private ServiceHelper(Context context, String callingPackage) {
        this.context = context;
        this.callingPackage = callingPackage;
    }

    public static void start(Context context, String callingPackage) {
        // Later calls keep the first instance, including its calling package, until stop().
        if (instance == null) {
            instance = new ServiceHelper(context.getApplicationContext(), callingPackage);
        }
    }

    public static void stop() {
        if (instance == null) {
            return;
        }
        if (instance.recognizer != null) {
            instance.recognizer.destroy();
            instance.recognizer = null;
        }
        instance.listener = null;
        instance = null;
    }

    /**
     * Throws IllegalStateException before start().
     */
    public static ServiceHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Speech recognition not started");
        }
        return instance;
    }

    /**
     * Starts a new session; one still running is cancelled and its listener gets no more calls.
     */
    public void startListening(SpeechListener speechListener) {
        if (recognizer == null) {
            // Created on the first session and reused until stop(); each later session cancels the
            // current one first.
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(new Listener());
        } else {
            recognizer.cancel();
        }
        listener = speechListener;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Turns on the onPartialResults callbacks while the user speaks.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, callingPackage);
        recognizer.startListening(intent);
    }

    private static List<String> matches(Bundle results) {
        ArrayList<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Never null: a missing bundle or a missing result list gives an empty list.
        return texts == null ? new ArrayList<>() : texts;
    }

    private class Listener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            if (listener != null) listener.onActive();
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (listener != null) listener.onRmsChanged(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            if (listener != null) listener.onEnd();
        }

        @Override
        public void onError(int error) {
            Log.w(TAG, "recognition error " + error);
            SpeechListener done = listener;
            // Cleared before the call, so a listener that starts a new session from onResult keeps
            // its new listener, and a late second result is not delivered.
            listener = null;
            // The error code goes only to the log; the listener gets the same empty text as a
            // recognition that heard nothing.
            if (done != null) done.onResult("");
        }

        @Override
        public void onResults(Bundle results) {
            List<String> texts = matches(results);
            SpeechListener done = listener;
            listener = null;
            // The first candidate is the recognizer's best guess, since the platform orders
            // results by confidence.
            if (done != null) done.onResult(texts.isEmpty() ? "" : texts.get(0));
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (listener != null) listener.onPartialResults(matches(partialResults));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
