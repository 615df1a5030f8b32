package com.solrinex.tucsy.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;

import com.solrinex.tucsy.NetworkCommunicationsService;
import com.solrinex.tucsy.speech.ServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneTest.Texting.class)
public class VoiceTest {
    private HeadUnit headUnit;
    private final Locale locale = Locale.getDefault();

    @Before
    public void fillContacts() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneTest.Rows()
                .add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, "1", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Mario",
                        ContactsContract.CommonDataKinds.Phone.NUMBER, "555-0101")
                .add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, "2", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Mario Rossi",
                        ContactsContract.CommonDataKinds.Phone.NUMBER, "+39 320 1111111")
                .add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, "3", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Anna Bianchi",
                        ContactsContract.CommonDataKinds.Phone.NUMBER, "555-0100"));
        NetworkCommunicationsService.currentCarKm = 12000;
    }

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) headUnit.close();
        Locale.setDefault(locale);
        NetworkCommunicationsService.currentCarKm = -1;
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /** The intent of the next activity the app starts. */
    private Intent nextActivity() throws Exception {
        headUnit.until(() -> shadowOf(headUnit.context).peekNextStartedActivity() != null);
        return shadowOf(headUnit.context).getNextStartedActivity();
    }

    private String say(String text) throws Exception {
        headUnit.send("command=voice_command;request_text=" + text + ";");
        return text;
    }

    @Test
    public void voiceInputReportsItsProgressAndResult() throws Exception {
        headUnit = HeadUnit.connect();
        ServiceHelper.stop();
        headUnit.send("command=voice_input;");
        assertEquals("error", headUnit.await("voice_input_status").get("status"));
        ServiceHelper.start(headUnit.context, headUnit.context.getPackageName());

        headUnit.send("command=voice_input;");
        headUnit.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Map<String, String> started = headUnit.await("voice_input_status");
        recognizer.triggerOnPartialResults(results("call Anna"));
        Map<String, String> partial = headUnit.await("voice_input_status");
        recognizer.triggerOnResults(results("call Anna Bianchi", "call and a bianchi"));
        Map<String, String> finished = headUnit.await("voice_input_status");

        assertEquals("started", started.get("status"));
        assertEquals(Arrays.asList("partial_result", "call Anna"), Arrays.asList(partial.get("status"), partial.get("text")));
        assertEquals(Arrays.asList("finished", "call Anna Bianchi"), Arrays.asList(finished.get("status"), finished.get("text")));
    }

    @Test
    public void englishVoiceCommandsCallTextRemindOrSearch() throws Exception {
        Locale.setDefault(Locale.US);
        headUnit = HeadUnit.connect();
        headUnit.until(PhoneTest::contactsLoaded);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        say("call Anna");
        Intent callContact = nextActivity();
        say("call number 5551234");
        Intent callNumber = nextActivity();
        say("send message to Anna");
        say("send message to Mario Rossi I am late");
        headUnit.until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        say("remember to change the oil after 500 km");
        Map<String, String> reminders = headUnit.await("reminders_list");
        String question = say("how far is the moon");
        Intent search = nextActivity();
        headUnit.await("mirroring_required");

        assertEquals("tel:555-0100", callContact.getData().toString());
        assertEquals("tel:5551234", callNumber.getData().toString());
        assertEquals("+39 320 1111111", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("I am late", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
        assertEquals(Arrays.asList("1", "Change the oil", "12000", "12500", "-1"), Arrays.asList(reminders.get("count"),
                reminders.get("reminder_00_text"), reminders.get("reminder_00_insert_km"), reminders.get("reminder_00_expire_km"),
                reminders.get("reminder_00_expire_timestamp")));
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals(question, search.getStringExtra("query"));
    }

    @Test
    public void italianVoiceCommandsCallANumberSendThePositionAndRemindByDate() throws Exception {
        Locale.setDefault(Locale.ITALY);
        headUnit = HeadUnit.connect();
        headUnit.until(PhoneTest::contactsLoaded);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Location here = new Location("gps");
        here.setLatitude(45.5);
        here.setLongitude(9.25);
        HeadUnit.field(Class.forName("com.solrinex.tucsy.LocationService"), "lastLocation").set(null, here);

        say("chiama il numero 3200000000");
        Intent call = nextActivity();
        say("manda la posizione ad Anna");
        headUnit.until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        say("ricordami di pagare il bollo entro il 4 aprile 2031");
        Map<String, String> reminders = headUnit.await("reminders_list");

        assertEquals("tel:3200000000", call.getData().toString());
        assertEquals("555-0100", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("http://maps.google.com/?q=45.5,9.25", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
        assertEquals(Arrays.asList("Pagare il bollo", "-1", String.valueOf(new GregorianCalendar(2031, Calendar.APRIL, 4).getTimeInMillis())),
                Arrays.asList(reminders.get("reminder_00_text"), reminders.get("reminder_00_expire_km"),
                        reminders.get("reminder_00_expire_timestamp")));
    }
}
