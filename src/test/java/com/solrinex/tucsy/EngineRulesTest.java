/*
 * Checks the rules under the engine-data jobs without a live adapter: how command names become
 * reading keys, and how EgtCommand and CommandedEgrCommand parse raw replies. It also covers which
 * commands CommandQueue.build adds, the fuel economy, cost, history and stop sums, and the
 * regeneration and fuel-stop decisions of NetworkCommunicationsService.handleEngineStatus. The
 * last two need a created NetworkCommunicationsService whose data loader has finished, so they
 * build and destroy one around their checks. handleEngineStatus's result is read back from the
 * pending engine data.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.solrinex.tucsy.obd.io.CommandedEgrCommand;
import com.solrinex.tucsy.obd.io.EgtCommand;
import com.solrinex.tucsy.obd.io.ObdGatewayService;
import com.solrinex.tucsy.obd.io.ObdService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LocalSettings;

/** The rules the engine-data jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    @Test
    public void readingsAreKeyedByTheirCommandsNamesAndConvertedToUnits() throws Exception {
        assertEquals("CONTROL_MODULE_VOLTAGE", Pid.keyOf(new ModuleVoltageCommand().getName())); // that name ends in a space
        assertEquals("EXAUST_GAS_TEMPERATURE_BANK1_SENSOR2", Pid.keyOf(new EgtCommand().getName()));
        assertEquals("COMMANDED_EGR", Pid.keyOf(new CommandedEgrCommand().getName()));
        assertEquals("Reset OBD", Pid.keyOf(new ObdResetCommand().getName())); // setup commands keep their name

        // sensor 2 of PID 78 in a two-frame CAN reply: (0x1A2C / 10) - 40 = 630 °C
        EgtCommand egt = new EgtCommand();
        // The reply has a byte-count line, then indexed CAN frames, then the prompt; the command
        // must join the frames before decoding.
        run(egt, "00B\r0: 41 78 03 1C 20 1A\r1: 2C 00 00 00 00 00 00\r\r>");
        assertEquals(630f, egt.getTemperature(), 0.01);
        assertEquals("630° C", egt.getFormattedResult());
        CommandedEgrCommand egr = new CommandedEgrCommand();
        run(egr, "41 2C 80\r\r>");
        // 0x80 is 128, and 128 × 100 / 255 = 50.196, so the result is 50.2%.
        assertEquals(50.2f, egr.getPercentage(), 0.05);
    }

    @Test
    public void commandQueueAddsItsGroupsAsNewCommands() {
        List<String> base = Arrays.asList("SPEED", "ENGINE_RPM", "FUEL_CONSUMPTION_RATE", "MAF", "ENGINE_LOAD",
                "THROTTLE_POS", "DISTANCE_TRAVELED_AFTER_CODES_CLEARED");
        // With no flags and a gasoline engine, only the seven base commands are built, in this
        // order.
        assertEquals(base, keys(CommandQueue.build("gasoline", false, false, false)));
        List<String> diesel = new ArrayList<>(base);
        diesel.addAll(Arrays.asList("EXAUST_GAS_TEMPERATURE_BANK1_SENSOR2", "COMMANDED_EGR"));
        assertEquals(diesel, keys(CommandQueue.build("diesel", false, false, false)));
        List<String> everything = new ArrayList<>(diesel);
        everything.addAll(Arrays.asList("ENGINE_OIL_TEMP", "ENGINE_COOLANT_TEMP", "CONTROL_MODULE_VOLTAGE", "DTC_NUMBER",
                "TROUBLE_CODES", "DISTANCE_TRAVELED_MIL_ON", "VIN", "AIR_FUEL_RATIO"));
        // Diesel appends EGT and EGR, and all three flags true append eight more after those.
        assertEquals(everything, keys(CommandQueue.build("diesel", true, true, true)));
        // Each build returns new command instances, so two queues never share a command's state.
        assertNotSame(CommandQueue.build("diesel", false, false, false).get(0), CommandQueue.build("diesel", false, false, false).get(0));
    }

    @Test
    public void consumptionAndTripCostSums() throws Exception {
        // 9.27 g/s of air: 33372 g/h, over 14.6 gives 2285.8 g/h of diesel, 2.63 L/h; at 36 km/h 13.7 km/L
        assertEquals(13.7f, ObdService2.calcKmPerLitre("diesel", 9.27f, 36), 0.05);
        // With zero air flow and zero speed the result is 0 rather than a division by zero.
        assertEquals(0f, ObdService2.calcKmPerLitre("diesel", 0, 0), 0); // engine off, standing: no air flow
        // 10 g/s of air in a petrol engine: 3.38 L/h; at 60 km/h 17.8 km/L; no air flow: 30
        assertEquals(17.8f, ObdGatewayService.estimateFuelEconomy("gasoline", 10, 60), 0.05);
        assertEquals(30f, ObdGatewayService.estimateFuelEconomy("gasoline", 0, 60), 0);

        TripFuelTracker trip = new TripFuelTracker();
        trip.fuelPrice = 1.8;
        long start = System.currentTimeMillis();
        trip.addFuelRate(36);
        Thread.sleep(500);
        trip.addFuelRate(36); // 36 L/h for half a second: 5 mL
        // Upper bound from the time that really passed, since the sleep can overrun; the lower
        // bound is 36 × 0.5 / 3600 = 0.005 L.
        float most = 36f * (System.currentTimeMillis() - start) / 3600000f;
        assertTrue(trip.getTotalFuel() >= 0.005f && trip.getTotalFuel() <= most);
        assertEquals(1.8f * trip.getTotalFuel(), trip.getFuelCost(), 1e-6);

        trip.consumptionHistory.load("20.0+12.5".split("\\+")); // the last trip's minutes, newest first
        trip.consumptionHistory.add(0);   // standing
        trip.consumptionHistory.add(10);
        trip.consumptionHistory.add(72);  // coasting: clamped to 30
        // 20 matches (10 + 30) / 2: the standing 0 is left out, and the loaded minutes are not
        // part of the average.
        assertEquals(20f, trip.consumptionHistory.getAverage(), 0.001);
        // The recent history returns the loaded minutes as they were loaded, and the complete
        // history is still empty.
        assertEquals("20.0+12.5", trip.consumptionHistory.getRecentHistory(15));
        assertEquals("", trip.consumptionHistory.getCompleteHistory());
    }

    @Test
    public void aStopIsTimedUntilTheCarMovesAgain() throws Exception {
        TripFuelTracker trip = new TripFuelTracker();
        Bundle data = new Bundle();
        trip.drivingEvents.update(0, 40, 1800);
        // Dropping from 40 to 0 km/h starts the stop timer; after 1.1 s fillBundle reports 1 whole
        // second.
        trip.drivingEvents.update(0, 0, 800);
        Thread.sleep(1100);
        trip.drivingEvents.fillBundle(data);
        assertEquals(1, data.getLong("!stopTime"));
        trip.drivingEvents.update(0.2f, 10, 1200); // moving again, and a hard acceleration
        trip.drivingEvents.fillBundle(data);
        // Moving again resets the stop time to 0, and the jump from 0 to 10 km/h counts as one
        // hard acceleration.
        assertEquals(0, data.getLong("!stopTime"));
        assertEquals(1, data.getLong("!hardAccelsCount"));
    }

    @Test
    public void regenerationStartsOnHotExhaustWithEgrClosedAndEndsWhenItCools() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LocalSettings.apply(prefs);
        ServiceController<NetworkCommunicationsService> service = Robolectric.buildService(NetworkCommunicationsService.class,
                new Intent(context, NetworkCommunicationsService.class)).create().startCommand(0, 1);
        try {
            while (NetworkCommunicationsService.dataLoaderThread != null) Thread.sleep(10);
            assertEquals("ok", status(context, 420, 20, 1000, false));
            assertEquals("ok", status(context, 520, 5, 1000, false)); // hot, but the EGR is open
            assertFalse(prefs.getBoolean("isRegenerating", false));

            // Exhaust at 520 with EGR at 0 starts a regeneration at km 1000.
            assertEquals("regenerating", status(context, 520, 0, 1000, false));
            assertEquals(1000, prefs.getFloat("lastRegenerationStartKM", 0), 0);
            assertEquals(500, prefs.getFloat("kmBetweenRegenerations", 0), 0); // the first one: the default
            assertEquals("regenerating", status(context, 470, 0, 1008, false)); // between 450 and 500: still on
            assertEquals("ok", status(context, 450, 15, 1012, false));
            assertFalse(prefs.getBoolean("isRegenerating", true));
            // Length 12 = end 1012 − start 1000.
            assertEquals(12, prefs.getFloat("lastRegenerationLengthKM", 0), 0);
            assertEquals(1012, prefs.getFloat("lastRegenerationEndKM", 0), 0);

            assertEquals("regenerating", status(context, 600, 0, 1400, true)); // a simulation keeps nothing
            // The simulated pass reports regenerating but leaves isRegenerating false in
            // preferences.
            assertFalse(prefs.getBoolean("isRegenerating", true));
            // With the EGR check off, hot exhaust alone starts a regeneration even with the EGR at
            // 5.
            prefs.edit().putBoolean("regeneration_check_egr", false).commit();
            assertEquals("regenerating", status(context, 600, 5, 1600, false));
            // 600 = 1600 − 1000, counted from the last stored start, because the simulated one at
            // 1400 was not kept.
            assertEquals(600, prefs.getFloat("kmBetweenRegenerations", 0), 0); // since the last start
            assertEquals("unknown", status(context, 0, 0, 1600, false)); // no exhaust reading
        } finally {
            service.destroy();
            TestSupport.closeDatabases();
        }
    }

    @Test
    public void aStopOfOverAMinuteStartsFuelStopDetection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(context));
        ServiceController<NetworkCommunicationsService> service = Robolectric.buildService(NetworkCommunicationsService.class,
                new Intent(context, NetworkCommunicationsService.class)).create().startCommand(0, 1);
        try {
            // stopDetected is static, so an earlier test could leave it set.
            NetworkCommunicationsService.stopDetected = false;
            Bundle stopped = new Bundle();
            stopped.putLong("!stopTime", 60);
            NetworkCommunicationsService.handleEngineStatus(context, stopped, false);
            assertFalse(NetworkCommunicationsService.stopDetected);
            stopped.putLong("!stopTime", 61);
            // 60 s does not set the flag and 61 s does: a stop must be longer than a minute.
            NetworkCommunicationsService.handleEngineStatus(context, stopped, false);
            assertTrue(NetworkCommunicationsService.stopDetected);
            // A status without a stop time clears the flag again.
            NetworkCommunicationsService.handleEngineStatus(context, new Bundle(), false);
            assertFalse(NetworkCommunicationsService.stopDetected);
        } finally {
            service.destroy();
            TestSupport.closeDatabases();
        }
    }

    private static String status(Context context, float egt, float egr, float km, boolean simulation) {
        Bundle readings = new Bundle();
        readings.putFloat("!egt", egt);
        readings.putFloat("!egr", egr);
        readings.putFloat("!km", km);
        NetworkCommunicationsService.handleEngineStatus(context, readings, simulation);
        // handleEngineStatus publishes its result as the pending engine data, which is read here
        // to get the DPF status.
        return TucsyHelpers.ConfirmDialogHelper.takePendingEngineData().getString("!dpf_status");
    }

    private static List<String> keys(List<ObdCommand> commands) {
        List<String> keys = new ArrayList<>();
        for (ObdCommand command : commands) keys.add(Pid.keyOf(command.getName()));
        return keys;
    }

    private static void run(ObdCommand command, String reply) throws Exception {
        // run writes the command to the discarded output stream and parses the canned reply, which
        // ends at the '>' prompt.
        command.run(new ByteArrayInputStream(reply.getBytes(StandardCharsets.US_ASCII)), new ByteArrayOutputStream());
    }
}
