/*
 * Seeds three trips at 6, 8 and 32 days back and one full-tank refuel, then opens the statistics
 * tab and checks the weekly, monthly and all-time cards and the regeneration and fuel figures.
 * Several Trip2 and Trip fields carry other quantities, as their inline comments say. Each
 * expected figure below is traced from those values.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.solrinex.tucsy.data.FuelDB;
import com.solrinex.tucsy.data.Trip;
import com.solrinex.tucsy.data.Trip2;
import com.solrinex.tucsy.data.TripDB;
import com.solrinex.tucsy.data.TripDao3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {
    /**
     * Milliseconds in a day: 24 × 3600 × 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void inline() {
        TestSupport.runTasksInline();
    }

    @After
    public void close() throws Exception {
        TestSupport.closeDatabases();
    }

    @Test
    public void weekMonthAndAllTimeCardsWithPlacesAndRegenerations() {
        long now = System.currentTimeMillis();
        TripDao3 trips = TripDB.getInstance(RuntimeEnvironment.getApplication()).tripDao();
        // 6 days ago: this week; 8 days ago: this month only; 32 days ago: all time only
        Trip2 week = AppScreens.trip(now - 6 * DAY, 60, 1000, 1100, "Milano", "Torino");
        week.averageSpeed = 15;             // km/L
        week.endKm = 1050;                  // regeneration start km
        week.brakeCount = 20;               // regeneration length km: ended inside the trip
        week.overallScore = 6;              // litres used
        Trip2 month = AppScreens.trip(now - 8 * DAY, 30, 900, 950, "Torino", "Milano");
        month.averageSpeed = 13;
        month.endKm = 940;
        month.brakeCount = 30;              // still regenerating when the trip ended
        Trip2 old = AppScreens.trip(now - 32 * DAY, 120, 500, 700, "Milano", "Roma");
        old.averageSpeed = 11;
        trips.insert(week);
        trips.insert(month);
        trips.insert(old);
        Trip refuel = new Trip();           // full tank at 1000 km
        refuel.startTimestamp = now - 7 * DAY;
        refuel.endTimestamp = 1000;
        refuel.hardBrakesCount = 1;
        FuelDB.getInstance(RuntimeEnvironment.getApplication()).getFuelDao().insert(refuel);

        MainActivity activity = AppScreens.launch();
        AppScreens.tab(activity, R.id.nav_statistics);

        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stats_weekly_card).getVisibility());
        // Each card shows the date derived from its trip's tripId, in day/month/year.
        assertEquals(date.format(new Date(week.tripId)), text(activity, R.id.wStartDate));
        // The km pairs given to trip() are 1000–1100, 900–950 and 500–700, that is 100, 50 and 200
        // km; the week holds only the first.
        assertEquals("100 KM", text(activity, R.id.wDistance));
        assertEquals("15.0 km/L", text(activity, R.id.wConsumption));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stats_monthly_card).getVisibility());
        assertEquals(date.format(new Date(month.tripId)), text(activity, R.id.mStartDate));
        // The month holds the 6- and 8-day trips: 100 + 50 = 150 km over 2 trips, 75 km each.
        assertEquals("150 KM", text(activity, R.id.mDistance));
        assertEquals("75 KM", text(activity, R.id.mAvgTripLength));
        // Milano and Torino are each in both of the month's trips, once as start and once as end,
        // so the top place counts 2.
        assertEquals("2 times", text(activity, R.id.mPlace1Count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stats_all_card).getVisibility());
        // All time: 100 + 50 + 200 = 350 km. Milano is in all three trips, Torino in two and Roma
        // in one.
        assertEquals("350 KM", text(activity, R.id.allDistance));
        assertEquals("Milano", text(activity, R.id.allPlace1));
        assertEquals("3 times", text(activity, R.id.allPlace1Count));
        assertEquals("Torino", text(activity, R.id.allPlace2));
        assertEquals("Roma", text(activity, R.id.allPlace3));
        assertEquals("1 times", text(activity, R.id.allPlace3Count));

        // The regeneration lengths 20 and 30 average 25.0. Their starts at 1050 and 940 km are
        // 1050 − 940 = 110 km apart, and the month's one, cut off by its trip's end, counts as
        // interrupted.
        assertEquals("25.0 KM", text(activity, R.id.statsAvgRgnLength));
        assertEquals("110 KM", text(activity, R.id.statsAvgRgnDistance));
        assertEquals("1", text(activity, R.id.interruptedRgn));
        // Only the 6-day trip comes after the refuel 7 days back, so its 6 L is all the usage
        // since then.
        assertEquals("6 L", text(activity, R.id.fuelUsageSinceLastRefuel));
    }

    /**
     * Reads a view's text from the current activity layout; the id must belong to a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
