/*
 * Starts LocationService through the app's own helper, feeds it one GPS fix and checks what it
 * derives from it: sunrise and sunset, the fix saved to preferences, the latitude given to a head
 * unit that connects only later, and the fuel station found during an engine stop and reported
 * once driving resumes. MapTestRig creates the services as the app starts them and runs the main
 * looper. It is closed after each test so that static state does not carry over.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The phone's location service, started as the app starts it and heard by the head unit. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private MapTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new MapTestRig(NetworkCommunicationsService.class, LocationService.class);
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /**
     * Reads LocationService's private static fuelStation by reflection so the test can wait for
     * the station lookup to finish; a missing field fails the test as an AssertionError.
     */
    private static Object fuelStation() {
        try {
            Field field = LocationService.class.getDeclaredField("fuelStation");
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void followsThePhoneForTheHeadUnitAndTellsOfTheFuelStop() throws Exception {
        TucsyHelpers.LocationController.controlLocationService(rig.app, "start");
        rig.moveTo(44.9421, 10.4852); // at a fuel station
        // The fix is delivered on the main looper, so the looper must run until LocationService
        // has kept it.
        rig.await(() -> LocationService.getLastLocation() != null, 5000);
        assertTrue(LocationService.getSunRise() > 0);
        assertTrue(LocationService.getSunRise() < LocationService.getSunSet());
        // The preference is stored as a float, hence the 1e-4 tolerance.
        assertEquals(44.9421, PreferenceManager.getDefaultSharedPreferences(rig.app).getFloat("last_location_lat", 0), 1e-4);

        rig.connectHeadUnit(); // the location came while no head unit was there
        rig.send("command=get_weather;");
        assertEquals("44.9421", rig.awaitMessage("location_info", 5000).getString("!currentLatitude"));

        Bundle engine = new Bundle();
        // handleEngineStatus is given the stop time directly: a non-zero value leads to the
        // station lookup awaited below, and zero ends the stop, after which the refuel report is
        // awaited.
        engine.putLong("!stopTime", 120); // stopped for two minutes
        NetworkCommunicationsService.handleEngineStatus(rig.app, engine, false);
        rig.await(() -> fuelStation() != null, 5000);
        engine.putLong("!stopTime", 0); // on the move again
        NetworkCommunicationsService.handleEngineStatus(rig.app, engine, false);
        CommandMessage refuel = rig.awaitMessage("last_refuel_info", 5000);
        assertEquals("Distributore Via Emilia", refuel.getString("brand"));
        assertEquals("Via Emilia 120, Borgo Nord", refuel.getString("address"));

        TucsyHelpers.LocationController.controlLocationService(rig.app, "stop");
        rig.await(() -> rig.service(LocationService.class) == null, 5000);
        assertFalse(LocationService.isRunning());
    }
}
