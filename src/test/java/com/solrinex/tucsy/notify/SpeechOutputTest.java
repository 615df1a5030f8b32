/*
 * Tests spoken output. A head-unit command, or TTS.speak, starts the TTS service by intent.
 * Robolectric records such starts without running them, so nextSpeechStart finds each one and the
 * test delivers it to a TTS controller by hand. The shadow engine's init callback is then fired
 * with SUCCESS, and what the engine spoke, together with the tts_status messages sent to the head
 * unit, is checked.
 */
package com.solrinex.tucsy.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.solrinex.tucsy.TTS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechOutputTest {
    private HeadUnit headUnit;

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) headUnit.close();
    }

    /** The next start of the speech service whose intent has the given extra; other starts are passed over. */
    private Intent nextSpeechStart(String extra) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        headUnit.until(() -> {
            // getNextStartedService consumes each start, so starts passed over here are gone for
            // later calls.
            for (Intent started; (started = shadowOf(headUnit.context).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(TTS.class.getName()) && started.hasExtra(extra)) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void playSpeaksTheNotificationAndStopSpeakingStopsTheSpeech() throws Exception {
        headUnit = HeadUnit.connect();
        StatusBarNotification sbn = ForwardingTest.posted("com.whatsapp", 4,
                ForwardingTest.message(headUnit.context, "Anna", "Parking is on the left").build());
        ((ShadowNotificationListenerService) Shadow.extract(headUnit.listener)).addActiveNotification(sbn);

        headUnit.send("command=play;key=" + sbn.getKey() + ";");
        // The first speech start creates the service and delivers its intent as startId 1.
        ServiceController<TTS> tts = Robolectric.buildService(TTS.class, nextSpeechStart("text")).create().startCommand(0, 1);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is fired by hand; until then the engine is not ready.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Each await takes the first queued tts_status, so "speaking" and then "done" are read in
        // the order they came.
        String speaking = headUnit.await("tts_status").get("status");
        String spoken = engine.getLastSpokenText();
        String done = headUnit.await("tts_status").get("status");
        headUnit.send("command=stop_speaking;");
        // The stop intent goes to the same service instance, as startId 2.
        tts.withIntent(nextSpeechStart("stop_speaking")).startCommand(0, 2);

        // trim allows for surrounding whitespace in the text the engine got.
        assertEquals("Parking is on the left", spoken.trim());
        assertEquals("speaking", speaking);
        assertEquals("done", done);
        assertTrue(engine.isStopped());
        tts.destroy();
    }

    @Test
    public void textsSentTogetherAreSpokenInTurnAndAnUnreadableScoDelayStillEndsTheSpeech() throws Exception {
        headUnit = HeadUnit.connect();
        // "one" is not a number, so the delay preference cannot be read as one.
        PreferenceManager.getDefaultSharedPreferences(headUnit.context).edit().putString("tts_sco_delay", "one").commit();
        TTS.speak(headUnit.context, "Turn left");
        TTS.speak(headUnit.context, "Then right");
        ServiceController<TTS> tts = Robolectric.buildService(TTS.class, nextSpeechStart("text")).create().startCommand(0, 1);
        // The second text is delivered to the same instance, so both are queued in one service.
        tts.withIntent(nextSpeechStart("text")).startCommand(0, 2);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        headUnit.until(() -> engine.getSpokenTextList().size() == 2);
        String done;
        // Statuses before "done" are skipped; each await fails after 20 s.
        do {
            done = headUnit.await("tts_status").get("status");
        } while (!done.equals("done"));

        assertEquals(List.of("Turn left", "Then right"), engine.getSpokenTextList());
        tts.destroy();
    }
}
