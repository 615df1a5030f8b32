/*
 * Exercises the phone features over a connected HeadUnit. Before each test, fillProviders
 * registers in-memory contacts, call log and calendar providers, while RecordingTelecom and
 * Texting, installed through @Config, record call-control requests and make SMS splitting return
 * one part. One test waits until PhoneActionHandler reports its contacts loaded, read by
 * reflection, then asks for the three lists and checks their flattened key=value fields. The other
 * sends call, text, position, answer and end commands and checks the started intent, the sent SMS
 * parts and the telecom requests. tearDown closes the head unit, which resets the app's static
 * state between tests.
 */
package com.solrinex.tucsy.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneTest.RecordingTelecom.class, PhoneTest.Texting.class})
public class PhoneTest {
    // Stays null when a test fails before connecting, which is why tearDown checks it.
    private HeadUnit headUnit;

    /** The telecom service, remembering what it was asked to do with the ringing call. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * Static, so the shadow instance Robolectric makes and the test read one list; it outlives
         * each test, so fillProviders clears it.
         */
        static final List<String> requests = new ArrayList<>();

        @Implementation
        @Override
        protected void acceptRingingCall() {
            // Only records the request; no call state changes.
            requests.add("answer");
        }

        @Implementation
        @Override
        public boolean endCall() {
            // Returns true, reporting the call as ended.
            requests.add("end");
            return true;
        }
    }

    /** The SMS service of a phone with telephony: a text fits in one message. */
    @Implements(SmsManager.class)
    public static class Texting extends ShadowSmsManager {
        /**
         * Wrapped in a new ArrayList because that is the declared return type; each text is sent
         * as a single part.
         */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(Collections.singletonList(text));
        }
    }

    /** A provider answering every query with its rows, in the columns asked for. */
    public static class Rows extends ContentProvider {
        /**
         * Each row maps column name to value; a column a row lacks comes back as null.
         */
        final List<Map<String, Object>> rows = new ArrayList<>();

        /**
         * Arguments alternate name and value: add("a", 1, "b", 2) gives {a=1, b=2}. An odd count
         * throws ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
         */
        Rows add(Object... columnsAndValues) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < columnsAndValues.length; i += 2) row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
            rows.add(row);
            return this;
        }

        /**
         * Ignores the uri, selection, arguments and sort order and returns every row in insertion
         * order, so any grouping or ordering the tests assert is done by the code under test.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The projection must be non-null: its length sizes each row.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are ignored; the tests only query.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Before
    public void fillProviders() {
        // Three phone rows, two of which share contact id 2 and a name, so the expected result is
        // two contacts, one of them with two numbers.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Rows()
                .add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, "1", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Mario Rossi",
                        ContactsContract.CommonDataKinds.Phone.NUMBER, "+39 320 1111111")
                .add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, "2", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Anna Bianchi",
                        ContactsContract.CommonDataKinds.Phone.NUMBER, "555-0100")
                .add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, "2", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Anna Bianchi",
                        ContactsContract.CommonDataKinds.Phone.NUMBER, "555-0199"));
        // A missed call with no cached name, whose number matches a contact row, and an outgoing
        // call with a cached name and a duration of 95.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new Rows()
                .add(CallLog.Calls.NUMBER, "555-0100", CallLog.Calls.CACHED_NAME, null, CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE,
                        CallLog.Calls.DATE, 1700000000000L, CallLog.Calls.DURATION, 0L)
                .add(CallLog.Calls.NUMBER, "02 7654321", CallLog.Calls.CACHED_NAME, "Office", CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE,
                        CallLog.Calls.DATE, 1690000000000L, CallLog.Calls.DURATION, 95L));
        // One event that is not all-day (ALL_DAY 0), ending 3,600,000 ms after it begins.
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, new Rows()
                .add(CalendarContract.Instances.TITLE, "Service", CalendarContract.Instances.EVENT_LOCATION, "Garage",
                        CalendarContract.Instances.BEGIN, 1800000000000L, CalendarContract.Instances.END, 1800003600000L,
                        CalendarContract.Instances.ALL_DAY, 0));
        // The request list is static and must start empty for the size check in
        // headUnitCallsTextsAndAnswers.
        RecordingTelecom.requests.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) headUnit.close();
    }

    // Gets PhoneActionHandler's static instance and calls its private isContactsLoaded by
    // reflection; && skips the invoke while there is no instance yet. Reflection errors become
    // AssertionError because a BooleanSupplier cannot throw checked exceptions.
    static boolean contactsLoaded() {
        try {
            Class<?> handler = Class.forName("com.solrinex.tucsy.PhoneActionHandler");
            Object instance = HeadUnit.field(handler, "instance").get(null);
            Method loaded = handler.getDeclaredMethod("isContactsLoaded");
            loaded.setAccessible(true);
            return instance != null && (Boolean) loaded.invoke(instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void headUnitGetsTheContactsTheCallLogAndTheCalendar() throws Exception {
        headUnit = HeadUnit.connect();
        // Waits for the handler to report its contacts loaded before asking for them.
        headUnit.until(PhoneTest::contactsLoaded);

        // Each reply is awaited before the next request, though await would also find replies out
        // of order, since it searches the queue by command.
        headUnit.send("command=get_contacts;");
        Map<String, String> contacts = headUnit.await("contacts_list");
        headUnit.send("command=get_call_log;");
        Map<String, String> calls = headUnit.await("calls_list");
        headUnit.send("command=get_calendar;");
        Map<String, String> events = headUnit.await("events_list");

        // Three rows become two contacts; index 01 is the one with two numbers, in the order the
        // app gives them.
        assertEquals("2", contacts.get("count"));
        assertEquals("Anna Bianchi", contacts.get("contact_01_name"));
        assertEquals(Arrays.asList("2", "555-0100", "555-0199"), Arrays.asList(contacts.get("contact_01_numbers_count"),
                contacts.get("contact_01_number_00"), contacts.get("contact_01_number_01")));
        assertEquals("2", calls.get("count"));
        // The missed call's empty cached name is expected to be filled from the matching contact,
        // its type written as "missed" and its date as the millisecond string.
        assertEquals(Arrays.asList("555-0100", "Anna Bianchi", "missed", "1700000000000"), Arrays.asList(calls.get("call_00_number"),
                calls.get("call_00_name"), calls.get("call_00_type"), calls.get("call_00_timestamp")));
        assertEquals(Arrays.asList("Office", "outgoing", "95"), Arrays.asList(calls.get("call_01_name"), calls.get("call_01_type"),
                calls.get("call_01_duration")));
        // ALL_DAY 0 is expected to come back as "FALSE".
        assertEquals("1", events.get("count"));
        assertEquals(Arrays.asList("Service", "Garage", "1800000000000", "1800003600000", "FALSE"), Arrays.asList(events.get("event_00_title"),
                events.get("event_00_location"), events.get("event_00_begin"), events.get("event_00_end"), events.get("event_00_all_day")));
    }

    @Test
    public void headUnitCallsTextsAndAnswers() throws Exception {
        headUnit = HeadUnit.connect();
        // shadowOf returns the shadow installed through @Config, here a Texting.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Location here = new Location("gps");
        here.setLatitude(41.9);
        here.setLongitude(12.5);
        // Gives LocationService.lastLocation a position, whose coordinates the position text is
        // expected to carry.
        HeadUnit.field(Class.forName("com.solrinex.tucsy.LocationService"), "lastLocation").set(null, here);

        headUnit.send("command=phone_action;action=call;number=555-0100;");
        // The call shows up as a started activity; peek leaves it in place and get takes it out.
        headUnit.until(() -> shadowOf(headUnit.context).peekNextStartedActivity() != null);
        Intent call = shadowOf(headUnit.context).getNextStartedActivity();
        headUnit.send("command=phone_action;action=smsto;number=555-0100;message=On my way;");
        headUnit.until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        // The parts are read now, because the next send replaces the last-sent parameters.
        String firstText = sms.getLastSentMultipartTextMessageParams().getParts().get(0);
        headUnit.send("command=phone_action;action=send_position;number=555-0199;");
        // Waits for the destination to change to the second number, which shows the position text,
        // not the earlier message, was sent.
        headUnit.until(() -> sms.getLastSentMultipartTextMessageParams().getDestinationAddress().equals("555-0199"));
        // The two commands are sent back to back and until waits for both requests; the list order
        // then shows they were handled in sending order.
        headUnit.send("command=phone_command;set_call=answer;");
        headUnit.send("command=phone_command;set_call=end;");
        headUnit.until(() -> RecordingTelecom.requests.size() == 2);

        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getData().toString());
        assertEquals("On my way", firstText);
        assertEquals("http://maps.google.com/?q=41.9,12.5", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
        assertEquals(Arrays.asList("answer", "end"), RecordingTelecom.requests);
    }
}
