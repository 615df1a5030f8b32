package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.data.FuelDB;
import com.solrinex.tucsy.data.Trip;
import com.solrinex.tucsy.data.Trip2;
import com.solrinex.tucsy.data.TripDB;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.LocalSettings;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class FuelHistoryActivityTest {
    private HttpServer server;
    private String webBase;
    private FuelHistoryActivity activity;
    private RecyclerView list;

    @Before
    public void openFuelHistory() throws Exception {
        // Set before anything starts work, so tasks the screen queues have finished by the time
        // the assertions read their results.
        TestSupport.runTasksInline();
        server = WebStandIn.start(0, new File("stubs/data"));
        // Saved before it is overwritten so close() can restore it.
        webBase = LocalSettings.webBase;
        LocalSettings.webBase = WebStandIn.baseUrl(server);
        Application app = RuntimeEnvironment.getApplication();
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(app));

        // The last trip ended in Viale Monza at 1040 km; the last full tank was at 600 km
        long now = System.currentTimeMillis();
        // Ends one hour ago at 1040; the saved record's "+440 KM" is measured from this end.
        Trip2 last = AppScreens.trip(now - 3600000L, 30, 1000, 1040, "Milano", "Milano");
        last.turnScore = 45.4951f;
        last.speedScore = 9.2231f;
        TripDB.getInstance(app).tripDao().insert(last);
        Trip full = new Trip();
        full.startTimestamp = now - 10 * 86400000L;
        // This field holds 600, and 1040 - 600 gives the 440 expected in the saved row.
        full.endTimestamp = 600;
        full.avgSpeed = 40;
        full.avgConsumption = 70;
        full.totalFuelUsage = 1.75f;
        full.hardBrakesCount = 1;
        FuelDB.getInstance(app).getFuelDao().insert(full);

        // Reaches the screen the way a user does, through the tools tab and the refuel button, so
        // the intent the activity is built from is the real one.
        MainActivity main = AppScreens.launch();
        AppScreens.tab(main, R.id.nav_tools);
        main.findViewById(R.id.insert_refuel).performClick();
        activity = AppScreens.follow(main, FuelHistoryActivity.class);
        // Kept for every test, which checks record counts through its adapter.
        list = activity.findViewById(R.id.recyclerView);
    }

    @After
    public void close() throws Exception {
        server.stop(0);
        LocalSettings.webBase = webBase;
        TestSupport.closeDatabases();
    }

    private AlertDialog newRecord() {
        // Idling after the click lets the dialog finish showing and its station lookup fill the
        // fields before they are read.
        activity.findViewById(R.id.fab).performClick();
        AppScreens.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText field(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void nearestStationPriceSaveAndDelete() {
        // Only the seeded fuel record is listed at first.
        assertEquals(1, list.getAdapter().getItemCount());

        AlertDialog dialog = newRecord();
        assertEquals("Q8\nViale Monza 120, Milano", text(dialog.findViewById(R.id.fuel_station_info)));
        assertEquals("1.899", text(field(dialog, R.id.price_per_litre)));
        ((CheckBox) dialog.findViewById(R.id.self)).setChecked(true);
        // Checking self switches the price to the self-service value from the same reply.
        assertEquals("1.749", text(field(dialog, R.id.price_per_litre)));
        field(dialog, R.id.litres).setText("20");
        // The expense is price times litres: 1.749 × 20 = 34.98.
        assertEquals(34.98f, Float.parseFloat(text(field(dialog, R.id.expense))), 0.001f);
        ((CheckBox) dialog.findViewById(R.id.fill_tank)).setChecked(true);
        AppScreens.confirm();

        // The new record is listed first, at position 0, above the seeded one.
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder saved = list.findViewHolderForAdapterPosition(0);
        assertEquals("Q8", text(saved.itemView.findViewById(R.id.brand)));
        assertEquals("+440 KM", text(saved.itemView.findViewById(R.id.km_since_last_fuel)));
        assertEquals("20.0L", text(saved.itemView.findViewById(R.id.litres)));
        // Saving also stores the price used as the default price preference.
        assertEquals("1.749", PreferenceManager.getDefaultSharedPreferences(activity).getString("fuel_price_euro_litre", ""));

        // An empty field saves nothing
        dialog = newRecord();
        field(dialog, R.id.price_per_litre).setText("");
        field(dialog, R.id.litres).setText("30");
        AppScreens.confirm();
        assertEquals(2, list.getAdapter().getItemCount());
        // So does a field that holds no number
        dialog = newRecord();
        field(dialog, R.id.litres).setText("20");
        // "." parses as no number, so the expense counts as missing.
        field(dialog, R.id.expense).setText(".");
        AppScreens.confirm();
        assertEquals(2, list.getAdapter().getItemCount());

        // A long press deletes the record once confirmed
        saved.itemView.performLongClick();
        AppScreens.confirm();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aDatePickedInACancelledDialogIsNotSavedLater() {
        AlertDialog dialog = newRecord();
        dialog.findViewById(R.id.timestamp).performClick();
        // Clicking the date field opens a date picker, which becomes the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.YEAR, 1);
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling the record dialog must drop the date that was picked a year ahead.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppScreens.idle();

        dialog = newRecord();
        String today = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
        // The field shows today unpadded (d/M/yyyy), while the list row shows it zero-padded
        // (dd/MM/yyyy).
        assertEquals(new SimpleDateFormat("d/M/yyyy").format(Calendar.getInstance().getTime()), text(field(dialog, R.id.timestamp)));
        field(dialog, R.id.litres).setText("20");
        AppScreens.confirm();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(today, text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.timestamp)));
    }

    @Test
    public void litresExpenseAndPriceCompleteEachOther() {
        AlertDialog dialog = newRecord();
        EditText litres = field(dialog, R.id.litres);
        EditText price = field(dialog, R.id.price_per_litre);
        EditText expense = field(dialog, R.id.expense);

        // price and litres give the expense
        price.setText("1.8");
        litres.setText("20");
        // 1.8 × 20 = 36.
        assertEquals(36f, Float.parseFloat(text(expense)), 0.001f);
        // expense and price give the litres when litres are cleared
        litres.setText("");
        // Clearing litres makes them come back as 36 / 1.8 = 20.
        assertEquals(20f, Float.parseFloat(text(litres)), 0.001f);
        // expense and litres give the price when there is none
        price.setText("");
        expense.setText("45");
        litres.setText("25");
        // 45 / 25 = 1.8.
        assertEquals(1.8f, Float.parseFloat(text(price)), 0.001f);
        // a wrong or non-positive number counts as missing
        price.setText("");
        expense.setText("");
        // With "." as litres and the other two empty, nothing can be derived, so both stay empty.
        litres.setText(".");
        assertEquals("", text(price));
        assertEquals("", text(expense));
        expense.setText("-5");
        litres.setText("10");
        // A price of -5 / 10 is not filled in, because the non-positive expense counts as missing.
        assertEquals("", text(price));
    }
}
