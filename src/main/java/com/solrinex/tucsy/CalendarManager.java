package com.solrinex.tucsy;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Upcoming calendar events for the head unit (needs READ_CALENDAR), its answer to get_calendar
 * shaped like reminders_list. getInstance() is null until init runs.
 */
public class CalendarManager {
    private static String logTag = "CalendarManager";
    private static CalendarManager instance = null;
    private static final long LOOKAHEAD_MS = 7L * 24 * 60 * 60 * 1000;
    private static final int MAX_EVENTS = 50;

    private final Context context;

    private CalendarManager(Context context) {
        this.context = context;
    }

    static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CalendarManager(context.getApplicationContext());
        }
    }

    static CalendarManager getInstance() {
        return instance;
    }

    /**
     * command=events_list with count and, for the visible event instances from now to seven
     * days ahead in start order, event_NN_title, _location, _begin, _end (ms) and _all_day.
     */
    CommandMessage buildEventsParams() {
        CommandMessage message = new CommandMessage();
        message.putString("command", "events_list");
        long now = System.currentTimeMillis();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, now);
        ContentUris.appendId(builder, now + LOOKAHEAD_MS);
        String[] projection = {
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY};
        int index = 0;
        try (Cursor cursor = context.getContentResolver().query(builder.build(), projection,
                CalendarContract.Instances.VISIBLE + " = ?", new String[] {"1"}, CalendarContract.Instances.BEGIN + " ASC")) {
            while (cursor != null && cursor.moveToNext() && index < MAX_EVENTS) {
                String prefix = String.format("event_%02d", index++);
                message.putString(prefix + "_title", cursor.getString(0));
                message.putString(prefix + "_location", cursor.getString(1));
                message.putLong(prefix + "_begin", cursor.getLong(2));
                message.putLong(prefix + "_end", cursor.getLong(3));
                message.putBoolean(prefix + "_all_day", cursor.getInt(4) == 1);
            }
        } catch (Throwable ex) {
            AppLogger.error(context, logTag, "Unable to read calendar: " + TucsyHelpers.describeThrowable(ex));
        }
        message.putInt("count", index);
        return message;
    }
}
