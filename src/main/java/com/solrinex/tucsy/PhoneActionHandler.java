/*
 * Keeps an in-memory copy of the address book, turns it and the call log into CommandMessage
 * replies, and places calls and sends SMS through the platform. init creates the single instance
 * and starts a background load that swaps in a whole new contact list, so matchNumber,
 * findContactByName and the build methods each see either the old list or the new one, never a
 * half-built one. Number lookups use PhoneNumberUtils.compare, and the first match in name order
 * wins. Each platform call catches Throwable and logs it, so a missing permission gives an empty
 * or partial result instead of an exception.
 */
package com.solrinex.tucsy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone actions for the head unit and the voice commands: the address book (loaded in the
 * background by init), the call log, calls and SMS. getInstance() is null until init runs.
 * The head unit's get_contacts and get_call_log are answered like its get_reminders
 * (reminders_list, count, reminder_NN_...): contacts_list and calls_list.
 */
public class PhoneActionHandler {
    private static String logTag = "PhoneActionHandler";
    /**
     * Set once by init and never cleared, so callers of getInstance and the static lookups must
     * handle null only until the first init.
     */
    private static PhoneActionHandler instance = null;
    /**
     * Upper bound on call entries in a calls_list reply; with %02d numbering, 50 keeps the keys at
     * call_00 to call_49.
     */
    private static final int CALL_LOG_SIZE = 50;

    public static class ContactEntry {
        String id;
        String name;
        /** Base64 JPEG thumbnail, loaded on the first lookup by number; "" when the contact has none. */
        String photo;
        /**
         * Distinct raw number strings in query order; equality is exact text, so "+1 555" and
         * "1555" are both kept.
         */
        List<String> numbers = new ArrayList<>();
    }

    private final Context context;
    /**
     * Replaced as a whole, never edited in place; volatile makes a list swapped in by the loader
     * thread visible to other threads.
     */
    private volatile List<ContactEntry> contacts = new ArrayList<>();
    /**
     * Becomes true after the first successful load and stays true; a later failed reload keeps the
     * previous list and this flag.
     */
    private volatile boolean contactsLoaded = false;
    /**
     * Guarded by the instance lock: non-null while a load runs, and cleared by the loader itself
     * when it finishes.
     */
    private Thread loaderThread = null;

    private PhoneActionHandler(Context context) {
        this.context = context;
    }

    /**
     * Creates the handler once and (re)loads the address book on a background thread.
     */
    static synchronized void init(Context context) {
        if (instance == null) {
            // The application context is kept so that the long-lived singleton holds no Activity.
            instance = new PhoneActionHandler(context.getApplicationContext());
        }
        // Runs on every init call, so a later init refreshes the contacts; if a load is still
        // running the call does nothing.
        instance.loadContactsAsync();
    }

    static PhoneActionHandler getInstance() {
        return instance;
    }

    boolean isContactsLoaded() {
        return contactsLoaded;
    }

    private synchronized void loadContactsAsync() {
        // Skipping here means at most one loader thread at a time.
        if (loaderThread != null) return;
        loaderThread = new Thread(() -> {
            try {
                contacts = loadContacts();
                contactsLoaded = true;
                AppLogger.info(context, logTag, "Contacts loaded: " + contacts.size());
            } catch (Throwable ex) {
                AppLogger.error(context, logTag, "Unable to load contacts: " + TucsyHelpers.describeThrowable(ex));
            }
            // Cleared under the same lock that loadContactsAsync checks, and only after the list
            // is published, so a new load can start once this one has fully ended.
            synchronized (PhoneActionHandler.this) {
                loaderThread = null;
            }
        });
        loaderThread.start();
    }

    private List<ContactEntry> loadContacts() {
        // One row per phone number comes back, so rows are grouped by contact id; the
        // LinkedHashMap keeps first-seen order, which is display-name order from the query.
        Map<String, ContactEntry> byId = new LinkedHashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            // A null cursor, as when the provider is unavailable, yields an empty list.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String number = cursor.getString(2);
                    // Rows without an id or number cannot be grouped or dialled and are dropped.
                    if (id == null || number == null) continue;
                    ContactEntry entry = byId.get(id);
                    if (entry == null) {
                        entry = new ContactEntry();
                        entry.id = id;
                        // The name is taken from the contact's first row; a contact with no
                        // display name is listed under its number, so name is never null.
                        entry.name = cursor.getString(1) == null ? number : cursor.getString(1);
                        byId.put(id, entry);
                    }
                    if (!entry.numbers.contains(number)) entry.numbers.add(number);
                }
            }
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * Null when the number is null, the handler is not initialised or no contact has the number.
     */
    static ContactEntry findContactByNumber(String number) {
        if (number == null || instance == null) return null;
        ContactEntry entry = instance.matchNumber(number);
        // photo null means not tried yet; "" means tried and none found, so each entry loads its
        // photo at most once. A reload creates new entries, so their photos are loaded again.
        if (entry != null && entry.photo == null) entry.photo = instance.loadPhoto(entry.id);
        return entry;
    }

    private ContactEntry matchNumber(String number) {
        for (ContactEntry entry : contacts) {
            for (String n : entry.numbers) {
                // A loose comparison, so formatting and prefix differences between the stored and
                // given number can still match; the first contact in name order wins.
                if (PhoneNumberUtils.compare(n, number)) return entry;
            }
        }
        return null;
    }

    /**
     * The contact whose lower-case name is the longest one that begins the given text as whole
     * words (a voice SMS gives the name followed by the message), else the first whose name
     * starts with the text (a name said in part); null when none does.
     */
    ContactEntry findContactByName(String lowerText) {
        ContactEntry leading = null;
        ContactEntry partial = null;
        for (ContactEntry entry : contacts) {
            // lowerText must already be lower case and non-null, since only the names are lowered
            // here.
            String name = entry.name.toLowerCase();
            // Example with contacts "ann" and "ann lee" and text "ann lee see you": both begin the
            // text as whole words, and the longer "ann lee" replaces "ann". With text "an",
            // neither does, and partial becomes the first name starting with "an".
            if ((lowerText.equals(name) || lowerText.startsWith(name + " "))
                    && (leading == null || name.length() > leading.name.length())) leading = entry;
            // Only the first partial match is kept, so with several candidates the earliest in
            // name order is chosen.
            if (partial == null && name.startsWith(lowerText)) partial = entry;
        }
        return leading != null ? leading : partial;
    }

    private String loadPhoto(String contactId) {
        try {
            // A non-numeric id throws here and ends in the catch below, giving "".
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri)) {
                // No photo for the contact: "" marks it as checked so findContactByNumber does not
                // try again.
                if (in == null) return "";
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                String encoded = TucsyHelpers.encodeThumbnail(bitmap, Color.BLACK);
                return encoded == null ? "" : encoded;
            }
        } catch (Throwable ex) {
            AppLogger.warning(context, logTag, "Unable to load contact photo: " + TucsyHelpers.describeThrowable(ex));
        }
        return "";
    }

    void callNumber(String number) {
        try {
            // Uri.encode keeps characters such as '#' in the number from being read as URI syntax.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
            // Needed because the stored context is the application context, not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable ex) {
            AppLogger.error(context, logTag, "Unable to call " + number + ": " + TucsyHelpers.describeThrowable(ex));
        }
    }

    void sendSms(String number, String text) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits text that does not fit one SMS into parts that each do; sending
            // them as a multipart message lets the recipient join them back.
            ArrayList<String> parts = smsManager.divideMessage(text);
            // No sent or delivery intents are passed, so no status comes back; the log line below
            // means the message was handed over, not delivered.
            smsManager.sendMultipartTextMessage(number, null, parts, null, null);
            AppLogger.info(context, logTag, "SMS sent to " + number);
        } catch (Throwable ex) {
            AppLogger.error(context, logTag, "Unable to send SMS to " + number + ": " + TucsyHelpers.describeThrowable(ex));
        }
    }

    /**
     * command=contacts_list with count and, per contact NN, contact_NN_id, _name, _numbers_count
     * and _number_MM.
     */
    CommandMessage buildContactsParams() {
        CommandMessage message = new CommandMessage();
        message.putString("command", "contacts_list");
        // A local snapshot, so a reload finishing during the loop cannot make count and the
        // written entries disagree.
        List<ContactEntry> list = contacts;
        message.putInt("count", list.size());
        int index = 0;
        for (ContactEntry entry : list) {
            // %02d sets a minimum width, so the 1st contact is contact_00 and the 101st is
            // contact_100.
            String prefix = String.format("contact_%02d", index++);
            message.putString(prefix + "_id", entry.id);
            message.putString(prefix + "_name", entry.name);
            message.putInt(prefix + "_numbers_count", entry.numbers.size());
            for (int i = 0; i < entry.numbers.size(); i++) {
                message.putString(prefix + String.format("_number_%02d", i), entry.numbers.get(i));
            }
        }
        return message;
    }

    /**
     * command=calls_list with count and, for the latest calls, call_NN_number, _name (the contact's,
     * or the cached one), _type (incoming/outgoing/missed/rejected/other), _timestamp (ms) and
     * _duration (s).
     */
    CommandMessage buildCallLogParams() {
        CommandMessage message = new CommandMessage();
        message.putString("command", "calls_list");
        int index = 0;
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE + " DESC")) {
            // Newest first because of DATE DESC; the index check stops after CALL_LOG_SIZE rows
            // even when the log holds more.
            while (cursor != null && cursor.moveToNext() && index < CALL_LOG_SIZE) {
                String number = cursor.getString(0);
                ContactEntry contact = number == null ? null : matchNumber(number);
                // The address-book name is preferred over the call log's cached name; a call
                // without a number keeps the cached name.
                String name = contact != null ? contact.name : cursor.getString(1);
                String prefix = String.format("call_%02d", index++);
                message.putString(prefix + "_number", number);
                message.putString(prefix + "_name", name);
                message.putString(prefix + "_type", callTypeName(cursor.getInt(2)));
                message.putLong(prefix + "_timestamp", cursor.getLong(3));
                message.putLong(prefix + "_duration", cursor.getLong(4));
            }
        } catch (Throwable ex) {
            AppLogger.error(context, logTag, "Unable to read call log: " + TucsyHelpers.describeThrowable(ex));
        }
        // Written after the loop so it always equals the number of call entries written, including
        // after a failure partway through.
        message.putInt("count", index);
        return message;
    }

    static String callTypeName(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE: return "incoming";
            case CallLog.Calls.OUTGOING_TYPE: return "outgoing";
            case CallLog.Calls.MISSED_TYPE: return "missed";
            case CallLog.Calls.REJECTED_TYPE: return "rejected";
            // Any other type the call log may hold is reported as "other".
            default: return "other";
        }
    }
}
