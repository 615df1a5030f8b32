/*
 * Runs a background service that queues text from start intents and speaks it through the platform
 * TextToSpeech engine, on the music stream or over Bluetooth SCO. onStartCommand adds text and the
 * stream choice, then restarts a one-second poll that feeds one item per tick through speakNext
 * until the queue empties or the engine is not ready. For SCO, speakNext switches audio to
 * communication mode and delays the first phrase. The utterance listener raises volume on start
 * and sends tts_status messages with the current and next word. After the last phrase, a stop or
 * an error, it puts audio back after the configured delay. The static helpers drive the service
 * only through start intents.
 */
package com.solrinex.tucsy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayDeque;

public class TTS extends Service implements TextToSpeech.OnInitListener
{
    static String TAG = "TTS";

    private TextToSpeech tts;
    /**
     * Set only in onInit on success; until then speakNext returns false and the poll chain ends.
     */
    private boolean ttsReady = false;
    /**
     * Holds text not yet handed to the engine; speakNext takes from the front, and onStop and
     * onError empty it.
     */
    private ArrayDeque<String> queue = new ArrayDeque<>();
    /**
     * Follows the "stream" extra of the latest intent that carried one.
     */
    private boolean useSco = false;
    /**
     * True from the SCO setup in speakNext until a done, stop or error callback schedules
     * restoreAudio; while it is set, later items skip the SCO setup.
     */
    private boolean scoStarted = false;
    /**
     * Runs the poll, the delayed SCO speak and the delayed audio restore on the thread that
     * created the service.
     */
    private Handler handler = new Handler();

    /**
     * Reposts itself after one second only while speakNext handed out an item; an empty queue or
     * an unready engine ends the chain until the next start command.
     */
    private Runnable pollRunnable = new Runnable()
    {
        public void run()
        {
            if (speakNext()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onDestroy()
    {
        // Pending polls and speaks are dropped, and audio left on SCO is put back.
        handler.removeCallbacksAndMessages(null);
        if (useSco) {
            restoreAudio();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onInit(int status)
    {
        AppLogger.debug(getApplicationContext(), TAG, "TTS status is " + status);
        // On failure ttsReady stays false, and queued text is not spoken by this engine instance.
        if (status == TextToSpeech.SUCCESS)
        {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(final String utteranceId) {
                    AppLogger.info(getApplicationContext(), TAG, "Speech [" + utteranceId + "] started...");
                    // raiseVolume acts once per SCO session, because restoreAudio re-arms it.
                    raiseVolume();
                    CommandMessage cm = new CommandMessage();
                    cm.putString("command", "tts_status");
                    cm.putString("status", "speaking");
                    NetworkCommunicationsService.broadcastMessage(getApplicationContext(), cm);
                }

                @Override
                public void onDone(final String utteranceId) {
                    AppLogger.info(getApplicationContext(), TAG, "One phrase [" + utteranceId + "] done");
                    // Only a session that started SCO reports "done" and restores audio, so
                    // music-stream speech sends no done message; the empty-queue check keeps SCO
                    // up while more text waits.
                    if (queue.isEmpty() && scoStarted) {
                        scoStarted = false;
                        String scoDelaySeconds = PreferenceManager.getDefaultSharedPreferences(TTS.this).getString("tts_sco_delay", "1");
                        // The preference holds seconds as a string, so "1" gives a 1000 ms delay. A
                        // non-numeric value falls back to 1 second, as in speakNext.
                        int scoDelay = 1;
                        try {
                            scoDelay = Integer.valueOf(scoDelaySeconds);
                        } catch (Throwable t) {}

                        handler.postDelayed(() -> {
                            restoreAudio();
                            CommandMessage cm = new CommandMessage();
                            cm.putString("command", "tts_status");
                            cm.putString("status", "done");
                            NetworkCommunicationsService.broadcastMessage(getApplicationContext(), cm);
                        }, scoDelay * 1000);
                    }
                }

                @Override
                public void onStop(final String utteranceId, boolean interrupted) {
                    String reason = interrupted ? "interrupted" : "dropped";
                    // Clearing the queue drops text that had not reached the engine yet, so a stop
                    // ends the whole sequence rather than one phrase.
                    queue.clear();
                    if (scoStarted) {
                        scoStarted = false;
                        String scoDelaySeconds = PreferenceManager.getDefaultSharedPreferences(TTS.this).getString("tts_sco_delay", "1");
                        int scoDelay = 1;
                        try {
                            scoDelay = Integer.valueOf(scoDelaySeconds);
                        } catch (Throwable t) {}

                        handler.postDelayed(() -> {
                            restoreAudio();
                            CommandMessage cm = new CommandMessage();
                            cm.putString("command", "tts_status");
                            cm.putString("status", "done");
                            NetworkCommunicationsService.broadcastMessage(getApplicationContext(), cm);
                        }, scoDelay * 1000);
                    }
                    AppLogger.error(getApplicationContext(), TAG, "Speech " + reason + ": <" + utteranceId + ">");
                }

                @Override
                public void onError(final String utteranceId) {
                    String message = "Speech failed: <" + utteranceId + ">";
                    // As in onStop, pending text is dropped and SCO is released after the
                    // configured delay.
                    queue.clear();
                    if (scoStarted) {
                        scoStarted = false;
                        String scoDelaySeconds = PreferenceManager.getDefaultSharedPreferences(TTS.this).getString("tts_sco_delay", "1");
                        int scoDelay = 1;
                        try {
                            scoDelay = Integer.valueOf(scoDelaySeconds);
                        } catch (Throwable t) {}

                        handler.postDelayed(() -> {
                            restoreAudio();
                            CommandMessage cm = new CommandMessage();
                            cm.putString("command", "tts_status");
                            cm.putString("status", "done");
                            NetworkCommunicationsService.broadcastMessage(getApplicationContext(), cm);
                        }, scoDelay * 1000);
                    }
                    AppLogger.error(getApplicationContext(), TAG, message);
                }

                @Override
                public void onRangeStart(final String utteranceId, int start, int end, int frame)
                {
                    try {
                        // speakNow passes the text as the utterance id, so the reported range
                        // slices the spoken text directly.
                        String text = utteranceId.substring(start, end);

                        String nextText = "";
                        // Example: "hello world!" with range 0..5 gives text "hello". textAfter is
                        // "world!", which yields next "world". The last word has an empty next.
                        // Any index error is swallowed and no message is sent.
                        String textAfter = utteranceId.substring(Math.min(end + 1, utteranceId.length()));
                        int startAfterOffset = findWordStart(textAfter);
                        if (startAfterOffset != -1) {
                            // end + 1 skips the one character right after the current word, and
                            // the offset then skips any further characters that are not letters or
                            // digits.
                            int realStart = end + 1 + startAfterOffset;
                            textAfter = utteranceId.substring(realStart);
                            // Example: for "hello world" with nothing after it and range 0..5,
                            // realStart is 6 and findWordEnd("world") finds no end, so next stays
                            // empty.
                            int endAfterOffset = findWordEnd(textAfter);
                            if (endAfterOffset != -1) {
                                nextText = utteranceId.substring(realStart, realStart + endAfterOffset);
                            }
                        }

                        CommandMessage cm = new CommandMessage();
                        cm.putString("command", "tts_status");
                        cm.putString("status", "speaking");
                        cm.putString("text", text);
                        cm.putString("next", nextText);
                        NetworkCommunicationsService.broadcastMessage(getApplicationContext(), cm);
                    }
                    catch (Throwable ex) {}
                }

                // Gives the index of the first letter or digit, or -1 when the text is null, empty
                // or has none.
                int findWordStart(String text) {
                    if (text == null) {
                        return -1;
                    }

                    if (text.isEmpty()) {
                        return -1;
                    }

                    int charCount = text.length();
                    for (int ii = 0; ii < charCount; ii++) {
                        if (Character.isLetterOrDigit(text.charAt(ii))) {
                            return ii;
                        }
                    }

                    return -1;
                }

                // Gives the index of the first character that is neither letter nor digit, or -1
                // when the text is null, empty or the word runs to its end.
                int findWordEnd(String text) {
                    if (text == null) {
                        return -1;
                    }

                    if (text.isEmpty()) {
                        return -1;
                    }

                    int charCount = text.length();
                    for (int ii = 0; ii < charCount; ii++) {
                        if (!Character.isLetterOrDigit(text.charAt(ii))) {
                            return ii;
                        }
                    }

                    return -1;
                }
            });

            AppLogger.debug(getApplicationContext(), TAG, "TTS succesfully initialized");
            ttsReady = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // A stop request ends the service before any other extra in the same intent is
            // handled.
            if (intent.hasExtra("stop")) {
                stopSelf();
                return START_NOT_STICKY;
            }

            if (intent.hasExtra("text")) {
                queue.add(intent.getStringExtra("text"));
            }

            // Any value other than "sco" selects the music stream, and an intent without this
            // extra keeps the earlier choice.
            if (intent.hasExtra("stream")) {
                if (intent.getStringExtra("stream").equals("sco")) {
                    useSco = true;
                } else {
                    useSco = false;
                }
            }

            if (intent.hasExtra("stop_speaking")) {
                // Stopping the engine drops its current and pending speech, which can reach
                // onStop, where the local queue is cleared and SCO is released.
                if (tts != null) {
                    tts.stop();
                }
            }
        }

        // The engine is built on the first start command, and onInit arrives later to set
        // ttsReady.
        if (tts == null) {
            try {
                tts = new TextToSpeech(this, this);
            } catch (Throwable ex) {
                Log.e(TAG, "Error onCreate TTS");
            }
        }

        try {
            // One poll chain at a time: a pending poll is replaced, not joined by another.
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 1000);
        } catch (Throwable ex) {
            ex.printStackTrace();
            return START_NOT_STICKY;
        }

        // START_STICKY asks the system to recreate the service after it is killed; NOT_STICKY is
        // returned only when posting the poll fails.
        return START_STICKY;
    }

    private boolean speakNext() {
        if (!ttsReady) {
            return false;
        }

        if (queue.isEmpty()) {
            return false;
        }

        // The preference is read in seconds, so "2" gives a 2000 ms wait before the first SCO
        // phrase, and a non-numeric value keeps 1 second.
        String scoDelaySeconds = PreferenceManager.getDefaultSharedPreferences(this).getString("tts_sco_delay", "1");
        int scoDelay = 1;
        try {
            scoDelay = Integer.valueOf(scoDelaySeconds);
        } catch (Throwable t) {}

        final String text = queue.removeFirst();

        // SCO setup runs only for the first item of a session; items handled while scoStarted is
        // set take the else branch.
        if (useSco && !scoStarted) {
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
            // Flag 0 sets voice-call volume to its maximum without showing the volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            scoStarted = true;
            // The text is captured here, so the poll can keep taking items while this phrase waits
            // out the delay.
            handler.postDelayed(() -> {
                speakNow(text, AudioManager.STREAM_VOICE_CALL);
            }, scoDelay * 1000);
        } else {
            speakNow(text, AudioManager.STREAM_MUSIC);
        }

        // True tells the poll to run again in one second.
        return true;
    }

    /**
     * Undoes the SCO setup from speakNext, turns the speakerphone on and re-arms raiseVolume for
     * the next session.
     */
    void restoreAudio() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        volumeRaised = false;
    }

    private void speakNow(String text, int streamType) {
        // A "text" extra that held null is skipped here.
        if (text == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        AppLogger.info(getApplicationContext(), TAG, "Speak [" + text + "] added to queue");
        // QUEUE_ADD appends behind anything the engine is already speaking, and the text doubles
        // as utterance id for onRangeStart.
        tts.speak(text, TextToSpeech.QUEUE_ADD, params, text);
    }

    /**
     * Always asks for the SCO stream.
     */
    public static void speak(Context context, String text) {
        Intent intent = new Intent(context, TTS.class);
        intent.putExtra("text", text);
        intent.putExtra("stream", "sco");
        context.startService(intent);
    }

    /**
     * Only stops current speech; the service keeps running.
     */
    public static void stopSpeaking(Context context) {
        Intent intent = new Intent(context, TTS.class);
        intent.putExtra("stop_speaking", true);
        context.startService(intent);
    }

    /**
     * With startOnly set, the intent carries no stop extra, so it only starts the service or restarts
     * polling.
     */
    public static void requestStop(Context context, boolean startOnly) {
        Intent intent = new Intent(context, TTS.class);
        if (!startOnly) {
            intent.putExtra("stop", true);
        }
        context.startService(intent);
    }

    /**
     * Keeps later utterance starts in one SCO session from setting the volume again; restoreAudio
     * clears it.
     */
    boolean volumeRaised = false;
    void raiseVolume() {
        if (volumeRaised) {
            return;
        }
        volumeRaised = true;
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
    }
}
