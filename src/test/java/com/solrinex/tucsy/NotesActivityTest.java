/*
 * Drives the reminders screen through Robolectric: each test reaches it from the tools tab of
 * MainActivity, adds reminders through the dialog raised by the floating button, and checks the
 * rows the RecyclerView shows. Background tasks run inline from the @Before, so database writes
 * and list refreshes finish before the next assertion. The databases are closed after each test,
 * so the next one starts from an empty store. The first test also seeds a trip and an overdue
 * reminder straight through the DAOs before launching, so the screen opens with that state already
 * there.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.data.Reminder;
import com.solrinex.tucsy.data.ReminderDB;
import com.solrinex.tucsy.data.TripDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
    @Before
    public void inline() {
        TestSupport.runTasksInline();
    }

    @After
    public void close() throws Exception {
        TestSupport.closeDatabases();
    }

    @Test
    public void newRemindersByDistanceAndDateMarkDoneAndDelete() {
        Application app = RuntimeEnvironment.getApplication();
        // now anchors every timestamp. Each reminder added later lands at position 0, and the oil
        // change, stamped a day back, ends at position 3.
        long now = System.currentTimeMillis();
        // The odometer reads 12000 km (the last trip's end); the oil change was due at 11900 km
        TripDB.getInstance(app).tripDao().insert(AppScreens.trip(now - 3600000L, 30, 11980, 12000, "Milano", "Monza"));
        Reminder oil = new Reminder();
        oil.text = "Change the oil";
        oil.insertTimestamp = now - 86400000L;
        oil.insertKm = 2000;
        oil.expireKm = 11900;
        ReminderDB.getInstance(app).getReminderDao().insert(oil);

        MainActivity main = AppScreens.launch();
        AppScreens.tab(main, R.id.nav_tools);
        main.findViewById(R.id.insert_note).performClick();
        NotesActivity activity = AppScreens.follow(main, NotesActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerNotesView);
        // The overdue distance is the odometer minus expireKm: 12000 − 11900 = 100. It is shown
        // with "fa" and in the driveQualityBrakes colour.
        assertEquals("100 KM fa", text(list, 0, R.id.note_due_km));
        assertEquals(activity.getColor(R.color.driveQualityBrakes), ((TextView) row(list, 0, R.id.note_due_km)).getCurrentTextColor());

        // A custom reminder due in 500 km
        AlertDialog dialog = newReminder(activity);
        Spinner types = dialog.findViewById(R.id.reminder_selector);
        // The last spinner entry is the custom one, and only it shows the free-text field.
        types.setSelection(types.getCount() - 1);
        // idle() lets the posted selection callback run; without it the visibility check would see
        // the dialog as it was before the pick.
        AppScreens.idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.reminder_text).getVisibility());
        ((TextView) dialog.findViewById(R.id.reminder_text)).setText("New wipers");
        // With the by-km box ticked, the 500 typed below is shown as a distance still to go,
        // without "fa".
        dialog.findViewById(R.id.reminder_expire_by_km).performClick();
        ((TextView) dialog.findViewById(R.id.reminder_expire_km)).setText("500");
        AppScreens.confirm();
        // The seeded oil change plus the new one, which sorts to the top.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("New wipers", text(list, 0, R.id.note_text));
        assertEquals("500 KM", text(list, 0, R.id.note_due_km));

        // A listed reminder due on a date picked a year ahead
        dialog = newReminder(activity);
        types = dialog.findViewById(R.id.reminder_selector);
        // Entry 3 is a listed type, so the free-text field hides and the row text comes from the
        // entry itself, "Car wash".
        types.setSelection(3);
        AppScreens.idle();
        assertEquals(View.GONE, dialog.findViewById(R.id.reminder_text).getVisibility());
        dialog.findViewById(R.id.reminder_expire_by_date).performClick();
        dialog.findViewById(R.id.reminder_expire_date).performClick();
        // The date field opens its own DatePickerDialog, which is now the latest dialog. Its
        // positive button must be pressed before the reminder dialog's own button, so the picked
        // date is in place when the reminder is saved.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar due = Calendar.getInstance();
        // A year ahead keeps the due date in the future whatever day the test runs.
        due.add(Calendar.YEAR, 1);
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The buttons were pressed directly here, so idle() flushes the posted save and list
        // refresh before the count is read.
        AppScreens.idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Car wash", text(list, 0, R.id.note_text));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(due.getTime()), text(list, 0, R.id.note_due_date));
        // A reminder limited by date hides its km label.
        assertEquals(View.GONE, row(list, 0, R.id.note_due_km).getVisibility());

        // One with no limit keeps none of the last one's
        dialog = newReminder(activity);
        // Confirmed untouched: the default spinner entry supplies the text, and neither limit box
        // is ticked, so neither the date nor the km label may show.
        AppScreens.confirm();
        assertEquals("Check the tyre pressure", text(list, 0, R.id.note_text));
        assertEquals(View.GONE, row(list, 0, R.id.note_due_date).getVisibility());
        assertEquals(View.GONE, row(list, 0, R.id.note_due_km).getVisibility());

        // A tap marks the overdue oil change done
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        AppScreens.confirm();
        TextView done = (TextView) row(list, 3, R.id.note_text);
        // Done shows three ways: the strike-through paint flag, the done text colour, and a grey
        // km label in place of the brake colour.
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(activity.getColor(R.color.reminderTextColorDone), done.getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) row(list, 3, R.id.note_due_km)).getCurrentTextColor());

        // A long press deletes one once confirmed
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        AppScreens.confirm();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("New wipers", text(list, 1, R.id.note_text));
    }

    @Test
    public void anEmptyDistanceFieldSavesNoDistanceLimit() {
        MainActivity main = AppScreens.launch();
        AppScreens.tab(main, R.id.nav_tools);
        main.findViewById(R.id.insert_note).performClick();
        NotesActivity activity = AppScreens.follow(main, NotesActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerNotesView);

        // The distance box ticked and its field cleared: saved with no distance limit
        AlertDialog dialog = newReminder(activity);
        // Ticking the box and clearing the field still saves exactly one reminder, and its km
        // label stays hidden.
        dialog.findViewById(R.id.reminder_expire_by_km).performClick();
        ((TextView) dialog.findViewById(R.id.reminder_expire_km)).setText("");
        AppScreens.confirm();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(list, 0, R.id.note_due_km).getVisibility());
    }

    /**
     * Opens the add dialog from the floating button. idle() lets it show, so ShadowDialog can hand
     * it back.
     */
    private static AlertDialog newReminder(NotesActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        AppScreens.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The row must be laid out: findViewHolderForAdapterPosition returns null otherwise, and this
     * call then throws.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position, id)).getText().toString();
    }
}
