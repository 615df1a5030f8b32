/*
 * Checks the trips tab against a real Room database. Three trips inserted through TripDao3 show
 * newest first, and a tap opens that trip's details. A long press deletes one trip after
 * confirmation, and the floating button deletes them all, leaving the empty view. The inserts
 * happen before launch, and Room work runs inline, so the list is filled by the time the tab
 * shows.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.data.TripDB;
import com.solrinex.tucsy.data.TripDao3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripsFragmentTest {
    @Before
    public void inline() {
        TestSupport.runTasksInline();
    }

    @After
    public void close() throws Exception {
        TestSupport.closeDatabases();
    }

    @Test
    public void listsNewestFirstOpensDetailsAndDeletesAfterConfirming() {
        TripDao3 dao = TripDB.getInstance(RuntimeEnvironment.getApplication()).tripDao();
        // The start times are a day, an hour and two days before now (86400000 ms a day, 3600000
        // ms an hour). They are inserted out of order, so the list's order must come from sorting,
        // not insertion.
        long now = System.currentTimeMillis();
        dao.insert(AppScreens.trip(now - 86400000L, 30, 1000, 1025, "Milano", "Monza"));
        dao.insert(AppScreens.trip(now - 3600000L, 20, 1025, 1040, "Monza", "Lecco"));
        dao.insert(AppScreens.trip(now - 2 * 86400000L, 40, 960, 1000, "Como", "Milano"));
        MainActivity activity = AppScreens.launch();
        AppScreens.tab(activity, R.id.nav_trips);

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Newest first: Monza - Lecco (an hour ago), then Milano - Monza (a day ago), then Como -
        // Milano (two days ago).
        assertEquals("Monza - Lecco", place(list, 0));
        assertEquals("Milano - Monza", place(list, 1));
        assertEquals("Como - Milano", place(list, 2));

        // A tap opens that trip's details
        list.getChildAt(1).performClick();
        TripDetailsScrollingActivity details = AppScreens.follow(activity, TripDetailsScrollingActivity.class);
        assertEquals("25 KM", ((TextView) details.findViewById(R.id.trip_details_distance)).getText().toString());

        // A long press deletes that trip once confirmed
        list.getChildAt(1).performLongClick();
        AppScreens.confirm();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Como - Milano", place(list, 1));

        // The button deletes them all once confirmed
        activity.findViewById(R.id.fab).performClick();
        AppScreens.confirm();
        // With no trips left, the list is hidden and the empty message is shown in its place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_trips).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Reads the places text from the row's child view, so that row must already be laid out, as
     * all three are here.
     */
    private static String place(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.trip_places)).getText().toString();
    }
}
