/*
 * Shows reminders tied to a car's distance and date, and lets the user add, complete or delete
 * them. The odometer reading comes from NetworkCommunicationsService, or from the view model when
 * that has none yet. The floating button opens a dialog whose check boxes and date picker write
 * into the fields expireTimestamp and expireKm. Its OK button reads the form and sends a
 * CommandMessage through NetworkCommunicationsService.saveReminder. A tap marks a reminder done
 * and a long press deletes it, each after confirmation.
 */
package com.solrinex.tucsy;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrinex.tucsy.data.Reminder;
import com.solrinex.tucsy.data.ReminderViewModel;
import com.solrinex.tucsy.data.ReminderAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class NotesActivity extends AppCompatActivity implements View.OnLongClickListener, View.OnClickListener {
    private ReminderViewModel viewModel;
    private ReminderAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Current odometer value in km, and the base that the expiry distance is added to.
     */
    long odometer = -1;
    /**
     * Expiry as epoch milliseconds, or -1 for no date limit.
     */
    long expireTimestamp = -1;
    /**
     * Expiry distance in km as entered, relative to odometer, or -1 for none.
     */
    long expireKm = -1;
    /**
     * calendar is shared by the date check box and the date picker. year, month and day are read
     * once, when the activity is created, and serve as the earliest allowed date; month is
     * zero-based, as in Calendar.
     */
    final Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    @Override
    public void onClick(View view) {
        // The tag is expected to be the row's Reminder; toggleReminderDone runs only after
        // confirmation.
        Reminder reminder = (Reminder)view.getTag();

        TucsyHelpers.ConfirmDialogHelper.showConfirmDialog(
                this,
                R.string.reminders,
                R.string.mark_as_done_reminders,
                () -> {
                    viewModel.toggleReminderDone(reminder);
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A negative value means no current reading. In that case the value from getCurrentCarKm
        // is used once it arrives.
        odometer = NetworkCommunicationsService.currentCarKm;

        // The adapter receives the odometer value as it is now, possibly negative; setCurrentKm
        // updates it later.
        this.adapter = new ReminderAdapter(new ArrayList<>(), odometer, this, this);
        this.recyclerView = findViewById(R.id.recyclerNotesView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        this.viewModel = ViewModelProviders.of(this).get(ReminderViewModel.class);

        if (odometer < 0) {
            // This is observed only when no reading was available. Each non-null value replaces
            // odometer, which later reminders are measured from.
            viewModel.getCurrentCarKm().observe(this, (km) -> {
                if(km == null) return;
                this.odometer = km;
                adapter.setCurrentKm(odometer);
            });
        }

        viewModel.getReminders().observe(this, (items) -> {
            if (items == null) return;
            recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            adapter.setItems(items);
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener((view) -> {
            // a new reminder starts without the last one's date limit
            expireTimestamp = -1;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(getLayoutInflater().inflate(R.layout.new_reminder, null));
            builder.setTitle("New reminder");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", (dialogInterface, i) -> {
                final AlertDialog dialog = (AlertDialog)dialogInterface;

                String message = "";
                Spinner spinner = dialog.findViewById(R.id.reminder_selector);
                // The last spinner entry stands for custom text, so the typed text is used instead
                // of that entry's label. With four entries, position 3 reads reminder_text.
                if (spinner.getSelectedItemPosition() == spinner.getCount() - 1) {
                    TextView custom = dialog.findViewById(R.id.reminder_text);
                    message = custom.getText().toString();
                } else
                    message = spinner.getSelectedItem().toString();

                CheckBox checkKm = dialog.findViewById(R.id.reminder_expire_by_km);
                TextView tvExpireKm = dialog.findViewById(R.id.reminder_expire_km);
                if (checkKm.isChecked()) {
                    // An empty field is no distance limit, as when the box is unchecked.
                    try {
                        expireKm = Long.parseLong(tvExpireKm.getText().toString());
                        // a distance limit replaces any date limit
                        expireTimestamp = -1;
                    } catch (Throwable e) {
                        expireKm = -1;
                    }
                } else
                    expireKm = -1;

                Calendar now = Calendar.getInstance();
                CommandMessage cmd = new CommandMessage();
                // The distance limit is stored as an absolute odometer value: with odometer 12000
                // and expireKm 10 it is 12010. With no limit, -1 is sent as is.
                cmd.putLong("expire_km", expireKm != -1 ? odometer + expireKm : -1);
                cmd.putLong("expire_timestamp", expireTimestamp);
                cmd.putLong("insert_km", odometer);
                // insert_timestamp is the moment OK was pressed, in epoch milliseconds.
                cmd.putLong("insert_timestamp", now.getTimeInMillis());
                cmd.putString("text", message);
                // Once the save completes, another observer is attached to getReminders, with the
                // same handling as the one in onCreate.
                NetworkCommunicationsService.saveReminder(this, cmd, () -> viewModel.getReminders().observe(this, (items) -> {
                    if (items == null) return;
                    recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                    adapter.setItems(items);
                }));
            });

            // Cancel closes the dialog. expireTimestamp is reset when the button opens the next
            // dialog, and expireKm is worked out again on OK.
            builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.cancel());

            final AlertDialog alert = builder.create();

            // The dialog's views exist only once it is shown, so the listeners are attached in the
            // show listener rather than before show().
            alert.setOnShowListener(dialogInterface -> {
                CheckBox checkDate = alert.findViewById(R.id.reminder_expire_by_date);
                TextView tvExpireDate = alert.findViewById(R.id.reminder_expire_date);
                checkDate.setOnClickListener(clicked -> {
                    boolean isChecked = checkDate.isChecked();
                    tvExpireDate.setEnabled(isChecked);

                    if (isChecked) {
                        // Shows the date as d/m/yyyy. month is zero-based, hence +1.
                        // expireTimestamp takes the current time, as shown, not a date picked
                        // earlier.
                        tvExpireDate.setText(day + "/" + (month+1) + "/" + year);
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        expireTimestamp = calendar.getTimeInMillis();
                    } else
                        expireTimestamp = -1;
                });

                tvExpireDate.setOnClickListener(clicked -> {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(this, (v, newYear, newMonth, newDay) -> {
                        // Each check compares against the date fixed at creation and moves the
                        // picker back to it. The year is checked first, then the month within the
                        // same year, then the day within the same month. For example, a day before
                        // today in the current month and year calls updateDate(year, month, day).
                        if (newYear < year)
                            v.updateDate(year, month, day);

                        if (newMonth < month && newYear == year)
                            v.updateDate(year, month, day);

                        if (newDay < day && newYear == year && newMonth == month)
                            v.updateDate(year, month, day);

                        tvExpireDate.setText(newDay + "/" + (newMonth+1) + "/" + newYear);

                        // The timestamp is read back from the picker, so it reflects any reset
                        // above. The time of day is whatever calendar already held.
                        calendar.set(v.getYear(), v.getMonth(), v.getDayOfMonth());
                        expireTimestamp = calendar.getTimeInMillis();
                    }, year, month, day);

                    // setMinDate with the current time also stops earlier days from being picked
                    // in the picker itself.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                    datePickerDialog.show();
                });

                CheckBox checkKm = alert.findViewById(R.id.reminder_expire_by_km);
                TextView tvExpireKm = alert.findViewById(R.id.reminder_expire_km);

                checkKm.setOnClickListener(clicked -> {
                    boolean isChecked = checkKm.isChecked();
                    tvExpireKm.setEnabled(isChecked);

                    if (isChecked) {
                        // Checking the box fills in 10 km as the starting distance; unchecking
                        // clears both the field and the distance.
                        tvExpireKm.setText("10");
                        expireKm = 10L;
                    } else {
                        tvExpireKm.setText("");
                        expireKm = -1L;
                    }
                });

                Spinner reminder_selection = alert.findViewById(R.id.reminder_selector);
                // The entries come from the reminder_types array resource; OK treats the last of
                // them as custom text.
                ArrayAdapter<CharSequence> reminder_adapter = ArrayAdapter.createFromResource(this, R.array.reminder_types, android.R.layout.simple_spinner_item);
                reminder_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                reminder_selection.setAdapter(reminder_adapter);
                reminder_selection.setOnItemSelectedListener(new ReminderTypeListener(alert, reminder_adapter));
            });

            alert.show();
        });
    }

    @Override
    public boolean onLongClick(View view) {
        // The tag is expected to be the row's Reminder; it is deleted only after confirmation, and
        // returning true consumes the long press.
        Reminder reminder = (Reminder)view.getTag();

        TucsyHelpers.ConfirmDialogHelper.showConfirmDialog(
                this,
                R.string.reminders,
                R.string.delete_reminder,
                () -> {
                    viewModel.deleteReminder(reminder);
                }
        );

        return true;
    }
}
