/*
 * Refreshes the car status screen from the latest engine data message and the OBD service
 * connection state. updateStatus takes pending data from TucsyHelpers.ConfirmDialogHelper and
 * decides whether anything needs redrawing. It then switches between the no-connection notice and
 * the engine, DPF and trip-cost cards, and when connected fills each field. Oil and coolant
 * temperatures are remembered across calls, so a message without them keeps showing the previous
 * reading.
 */
package com.solrinex.tucsy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class CarStatusFragment extends Fragment {

    /**
     * The last connection string seen; a disconnected state is redrawn only when it differs from
     * this.
     */
    private String lastConnectionState = "";
    private String lastOilTemp = "";
    private String lastCoolantTemp = "";

    /**
     * Searches the host activity's whole view hierarchy, not only this fragment's, and returns
     * null while detached. The generic return lets callers assign the result to a TextView without
     * a cast.
     */
    public <T extends View> T findView(int id) {
        Activity a = getActivity();
        if (a == null) {
            return null;
        }
        return a.findViewById(id);
    }

    public void updateStatus() {
        CommandMessage data = TucsyHelpers.ConfirmDialogHelper.takePendingEngineData();

        String connectionState = TucsyHelpers.ObdServiceController.getStatus();
        // With no new data, a connected state has nothing to show and an unchanged state needs no
        // redraw. A changed state gets an empty message so the visibility code below still runs.
        if (data == null) {
            if (connectionState.equals("connected")) {
                return; // no data to process!
            }
            if (connectionState.equals(lastConnectionState)) {
                return;
            }
            data = new CommandMessage();
        }
        lastConnectionState = connectionState;

        if (getActivity() == null) {
            return; // no views to update - maybe next time
        }
        // A connected state shows the three cards and hides the notice; any other state does the
        // reverse.
        findView(R.id.no_obd_connection).setVisibility(
                connectionState.equals("connected") ? View.GONE : View.VISIBLE);
        findView(R.id.engine_card).setVisibility(
                connectionState.equals("connected") ? View.VISIBLE : View.GONE);
        findView(R.id.dpf_card).setVisibility(
                connectionState.equals("connected") ? View.VISIBLE : View.GONE);
        findView(R.id.trip_costs).setVisibility(
                connectionState.equals("connected") ? View.VISIBLE : View.GONE);
        if (!connectionState.equals("connected")) {
            return; // not connected: only the card visibility is updated
        }

        try {
            // The typed getters return 0 for missing keys. getInt accepts a decimal such as
            // "2150.0" by truncating it through getFloat to 2150.
            float rpm = data.getInt("!rpm");
            float instavg = data.getFloat("!Km/L");
            float speed = data.getFloat("!Km/h");
            String engine_load = data.getString("ENGINE_LOAD", "-- %");
            // Ensures one trailing V: "12.4" becomes "12.4V", "12.4V" stays the same, and the
            // default "--" becomes "--V".
            String module_voltage = data.getString("CONTROL_MODULE_VOLTAGE", "--").replaceFirst("V?$", "V");
            // Falls back to the remembered value when the key is absent. A non-empty result
            // replaces that value; an empty one leaves it unchanged.
            String oil_temp = data.getString("ENGINE_OIL_TEMP", lastOilTemp);
            String coolant_temp = data.getString("ENGINE_COOLANT_TEMP", lastCoolantTemp);
            if (!oil_temp.isEmpty()) {
                lastOilTemp = oil_temp;
            }
            if (!coolant_temp.isEmpty()) {
                lastCoolantTemp = coolant_temp;
            }

            String dpf_status = data.getString("!dpf_status", "unknown");
            float egt = data.getFloat("!egt");
            String egr = data.getString("COMMANDED_EGR", "--%");
            long dpfLastTimeLength = data.getLong("!last_regeneration_length_time");
            float dpfLastKmLength = data.getFloat("!last_regeneration_length_km");
            float dpfSinceRegen = data.getFloat("!since_last_regeneration_km");

            TextView dpf = findView(R.id.trip_dpf_status);
            dpf.setText(dpf_status);
            // Only the exact status "ok" gets the OK colour; anything else, including the
            // "unknown" default, uses the regeneration colour.
            dpf.setTextColor(this.getResources().getColor(
                    dpf_status.equals("ok") ? R.color.colorTripsDPFStatusOK : R.color.colorTripsDPFStatusRGN));

            TextView egt_view = findView(R.id.trip_egt);
            egt_view.setText(String.format("%.0f° C", egt));

            TextView value = findView(R.id.trip_egr);
            value.setText(egr);

            value = findView(R.id.last_rgn_lenght_time);
            value.setText(TucsyHelpers.formatDuration(dpfLastTimeLength));

            value = findView(R.id.last_rgn_lenght_km);
            // %.0f rounds to whole units, so 12.6 is shown as 13 KM.
            value.setText(String.format("%.0f KM", dpfLastKmLength));

            value = findView(R.id.engine_rpm);
            value.setText(String.format("%.0f", rpm));

            value = findView(R.id.since_last_rgn_km);
            value.setText(String.format("%.0f KM", dpfSinceRegen));

            value = findView(R.id.engine_load);
            value.setText(engine_load);

            value = findView(R.id.engine_speed);
            value.setText(String.format("%.0f Km/h", speed));

            value = findView(R.id.engine_consumption);
            value.setText(String.format("%.0f Km/L", instavg));

            value = findView(R.id.engine_oil_temp);
            value.setText(oil_temp.isEmpty() ? "-- °C" : oil_temp);

            value = findView(R.id.engine_coolant_temp);
            value.setText(coolant_temp.isEmpty() ? "-- °C" : coolant_temp);

            value = findView(R.id.module_voltage);
            value.setText(module_voltage);

            value = findView(R.id.fuel_usage);
            float fuelMeter = data.getFloat("!TotalFuel-L");
            value.setText(String.format("%.1f L", fuelMeter));

            value = findView(R.id.fuel_cost);
            float totalMoney = data.getFloat("!FuelPrice-E");
            value.setText(String.format("%.1f €", totalMoney));
        } catch (Throwable e) {
            TucsyHelpers.describeThrowable(e);
        }
    }

    public CarStatusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_car_status, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
