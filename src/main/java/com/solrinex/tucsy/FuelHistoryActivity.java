/*
 * Shows the saved fuel records in a list and lets the user add one through a dialog that is
 * prefilled from the nearest stations with listed prices around the last trip's position. The view
 * model supplies the last trip and the fuel list as observed data, and the add button works only
 * once a last trip has arrived. Showing the dialog starts FetchStationsTask, which posts the four
 * corners of a square around that position as a form, parses the JSON reply into up to four
 * stations sorted by distance, and hands them back to fill the station and price fields. On OK the
 * entered values are packed into a Trip and inserted by SaveFuelRecordTask, which also stores the
 * price per litre in the default shared preferences. The activity's date, station and price fields
 * carry state from the dialog's show listener and callbacks to its OK handler.
 */
package com.solrinex.tucsy;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.solrinex.tucsy.data.FuelAdapter;
import com.solrinex.tucsy.data.FuelDB;
import com.solrinex.tucsy.data.FuelViewModel;
import com.solrinex.tucsy.data.Trip;
import com.solrinex.tucsy.data.Trip2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both listeners passed to FuelAdapter: a long click on a row asks to delete that
 * record, and a plain click does nothing.
 */
public class FuelHistoryActivity extends AppCompatActivity implements View.OnLongClickListener, View.OnClickListener {
    private FuelAdapter adapter;
    private RecyclerView recyclerView;
    private FuelViewModel viewModel;
    /**
     * Latest trip from the view model, and null until one arrives; the add button refuses to open
     * the dialog while it is null, and its endTimestamp and turnScore/speedScore pair are read
     * when saving and searching.
     */
    Trip2 trip = null;
    /**
     * Starts at -1 and is set to the current time each time the dialog shows, then to the picked
     * day if the user picks a date.
     */
    long selectedDateMillis = -1;
    /**
     * Shared by the show listener and the date picker, so the saved timestamp keeps the time of
     * day from when the dialog was shown.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Null until a station search returns a result; once set it is never cleared, so later dialogs
     * in the same activity instance keep using it.
     */
    LatLng stationLocation;
    /**
     * Price strings as given by the station search; the self box switches the price field between
     * servedPrice and selfPrice.
     */
    String servedPrice ;
    String selfPrice ;
    String stationName,stationAddress;

    /**
     * Today's date, taken when the activity is created; it is the dialog's default date and the
     * lower bound for the picker, and month is zero-based as in Calendar.
     */
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The list starts empty and is replaced each time the observed fuel list changes.
        adapter = new FuelAdapter(new ArrayList<>(), this, this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        viewModel = ViewModelProviders.of(this).get(FuelViewModel.class);
        // A null value is ignored, so an earlier trip stays usable.
        viewModel.getLastTrip().observe(this, last_trip -> {
            if (last_trip == null) {
                return;
            }
            trip = last_trip;
        });
        viewModel.getFuels().observe(this,fuels ->{
            if (fuels == null) {
                return;
            }
            // The list is hidden while there are no records.
            recyclerView.setVisibility(fuels.isEmpty() ? View.GONE : View.VISIBLE);
            adapter.setItems(fuels);
        });
        FloatingActionButton addFuelRecord = findViewById(R.id.fab);
        addFuelRecord.setOnClickListener((v) -> {
            if (trip == null) {
                Snackbar.make(recyclerView, "No trips informations found!", Snackbar.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(FuelHistoryActivity.this);
            builder.setView(FuelHistoryActivity.this.getLayoutInflater().inflate(R.layout.new_fuel_record, null));
            builder.setTitle("Fuel record");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", (dialog, whichButton) -> {
                AppCompatDialog alertDialog = (AlertDialog) dialog;
                EditText litresField = alertDialog.findViewById(R.id.litres);
                EditText expenseField = alertDialog.findViewById(R.id.expense);
                EditText priceLitreField = alertDialog.findViewById(R.id.price_per_litre);
                CheckBox selfServedField = alertDialog.findViewById(R.id.self);
                CheckBox fillTankField = alertDialog.findViewById(R.id.fill_tank);
                // If any of the three numeric fields is empty, OK just closes the dialog without
                // saving.
                if (litresField.getText().length() > 0 && expenseField.getText().length() > 0 && priceLitreField.getText().length() > 0) {
                    Trip record = new Trip();

                    // The start timestamp is the chosen day, while the end timestamp set below
                    // comes from the last trip; SaveFuelRecordTask uses that end value to compute
                    // idleTime.
                    record.startTimestamp = selectedDateMillis;
                    // Field mapping: avgSpeed holds litres, avgConsumption holds expense and
                    // totalFuelUsage holds price per litre. hardBrakesCount holds the fill_tank
                    // box and hardAccelsCount the self box, each as 1 or 0.
                    // A field holding no number, such as "." alone, saves nothing, as an empty one.
                    try {
                        record.avgSpeed = Float.parseFloat(litresField.getText().toString());
                        record.avgConsumption = Float.parseFloat(expenseField.getText().toString());
                        record.totalFuelUsage = Float.parseFloat(priceLitreField.getText().toString());
                    } catch (Throwable e) {
                        return;
                    }
                    record.hardBrakesCount = fillTankField.isChecked() ? 1 : 0;
                    record.hardAccelsCount = selfServedField.isChecked() ? 1 : 0;
                    record.endTimestamp = trip.endTimestamp;
                    // Without a fetched station, the trip's turnScore and speedScore fill the
                    // latitude and longitude slots, the same pair that is sent to the station
                    // search below.
                    if (stationLocation != null) {//chosen station
                        record.startLatitude = stationLocation.latitude;
                        record.startLongitude = stationLocation.longitude;
                        record.encodedLocationHistory = stationName;
                        record.speedHistory = stationAddress;
                    } else {
                        record.startLatitude = trip.turnScore;
                        record.startLongitude = trip.speedScore;
                    }

                    // After the insert, onPostExecute runs this callback on the UI thread, and it
                    // attaches an observer that pushes the fuel list into the adapter.
                    new SaveFuelRecordTask(this, () -> {
                        viewModel.getFuels().observe(FuelHistoryActivity.this, fuels -> {
                            if (fuels == null) {
                                return;
                            }
                            recyclerView.setVisibility(fuels.isEmpty() ? View.GONE : View.VISIBLE);
                            adapter.setItems(fuels);
                        });
                    }).execute(record);
                }
            });
            builder.setNegativeButton("Cancel", (dialog, whichButton) -> {
                dialog.cancel();
            });
            AlertDialog alertDialog = builder.create();
            // The views are looked up in the show listener because the dialog's inflated layout is
            // only reachable after it is shown.
            alertDialog.setOnShowListener(dialog -> {
                EditText dateField = alertDialog.findViewById(R.id.timestamp);
                // Calendar months start at 0, so day 5 of Calendar month 2 is shown as 5/3
                // followed by the year.
                dateField.setText(FuelHistoryActivity.this.dayOfMonth + "/" + (FuelHistoryActivity.this.month + 1) + "/" + FuelHistoryActivity.this.year);
                EditText litresField = alertDialog.findViewById(R.id.litres);
                CheckBox selfService = alertDialog.findViewById(R.id.self);
                // The field shows today, so a date picked in an earlier dialog is dropped.
                calendar.setTimeInMillis(System.currentTimeMillis());
                selectedDateMillis = calendar.getTimeInMillis();
                // Runs a narrow search (1 km half-width unless a debugger is attached) on the
                // thread-pool executor, centred on the last trip's position; a null or empty
                // result leaves the fields as they are.
                new FuelHistoryActivity.FetchStationsTask(FuelHistoryActivity.this, false, (stations) -> {
                    if (stations == null) {
                        return;
                    }
                    if (stations.isEmpty()) {
                        return;
                    }
                    // The list comes back sorted by distance, so index 0 is the nearest station;
                    // its served price goes into the price field by default.
                    FuelHistoryActivity.this.stationName = stations.get(0).brand;
                    FuelHistoryActivity.this.stationAddress = stations.get(0).address;
                    FuelHistoryActivity.this.stationLocation = stations.get(0).location;
                    FuelHistoryActivity.this.servedPrice = stations.get(0).servedPrice ;
                    FuelHistoryActivity.this.selfPrice = stations.get(0).selfPrice;
                    ((TextView) alertDialog.findViewById(R.id.fuel_station_info)).setText(FuelHistoryActivity.this.stationName+"\n"+FuelHistoryActivity.this.stationAddress);
                    ((EditText) alertDialog.findViewById(R.id.price_per_litre)).setText(stations.get(0).servedPrice);
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new LatLng(trip.turnScore,trip.speedScore));

               // The picker opens on the date captured when the activity was created.
               dateField.setOnClickListener(view -> {
                    DatePickerDialog dialog2 = new DatePickerDialog(FuelHistoryActivity.this, (picker, year, month, dayOfMonth) -> {
                        // These three checks move the picker back to the creation date whenever an
                        // earlier year, month or day was chosen; setMinDate below also keeps past
                        // days from being offered.
                        if (year < FuelHistoryActivity.this.year)
                            picker.updateDate(FuelHistoryActivity.this.year, FuelHistoryActivity.this.month, FuelHistoryActivity.this.dayOfMonth);

                        if (month < FuelHistoryActivity.this.month && year == FuelHistoryActivity.this.year)
                            picker.updateDate(FuelHistoryActivity.this.year, FuelHistoryActivity.this.month, FuelHistoryActivity.this.dayOfMonth);

                        if (dayOfMonth < FuelHistoryActivity.this.dayOfMonth && year == FuelHistoryActivity.this.year && month == FuelHistoryActivity.this.month)
                            picker.updateDate(FuelHistoryActivity.this.year, FuelHistoryActivity.this.month, FuelHistoryActivity.this.dayOfMonth);

                        dateField.setText(dayOfMonth + "/" + (month + 1) + "/" + year);

                        // Calendar.set(y, m, d) changes only the date fields, so the hour and
                        // minute taken at dialog show are kept in selectedDateMillis.
                        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        selectedDateMillis = calendar.getTimeInMillis();

                    }, FuelHistoryActivity.this.year, FuelHistoryActivity.this.month, FuelHistoryActivity.this.dayOfMonth);
                    dialog2.getDatePicker().setMinDate(System.currentTimeMillis());
                    dialog2.show();
                });
                // Checking the box puts the self-service price into the price field and unchecking
                // it puts back the served price, replacing whatever was typed.
                selfService.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    ((EditText) alertDialog.findViewById(R.id.price_per_litre)).setText(isChecked?FuelHistoryActivity.this.selfPrice:FuelHistoryActivity.this.servedPrice);
                });
                // The watcher is attached to the litres field only.
                FuelHistoryWatcher watcher = new FuelHistoryWatcher(this, alertDialog);
                litresField.addTextChangedListener(watcher);
            });
            alertDialog.show();
        });
    }

    /**
     * Fills in one of the three linked fields from the other two, with price per litre taking
     * priority: price 2 and litres 10 set expense to 20.0; price 2, empty litres and expense 20
     * set litres to 10.0; no price, expense 20 and litres 10 set price to 2.0.
     */
    void recalculateFuelFields(AlertDialog dialog) {
        EditText litresField = dialog.findViewById(R.id.litres);
        EditText pricePerLitreField = dialog.findViewById(R.id.price_per_litre);
        EditText expenseField = dialog.findViewById(R.id.expense);

        // empty or invalid fields count as 0
        float litres = 0.0f;
        try {
            litres = Float.parseFloat(litresField.getText().toString());
        } catch (Throwable e) {
        }

        float pricePerLitre = 0.0f;
        try {
            pricePerLitre = Float.parseFloat(pricePerLitreField.getText().toString());
        } catch (Throwable e) {
        }

        float expense = 0.0f;
        try {
            expense = Float.parseFloat(expenseField.getText().toString());
        } catch (Throwable e) {
        }

        // When price and litres are both positive, a typed expense is overwritten; a price is only
        // derived when no positive price is present.
        if (pricePerLitre > 0) {
            //expense from price per litre and litres
            if (litres > 0) {
                expenseField.setText(Float.toString(pricePerLitre * litres));
            } else if (expense > 0) {
                //litres from expense and price per litre
                litresField.setText(Float.toString(expense / pricePerLitre));
            }
        } else {
            if (expense > 0 && litres > 0) {
                pricePerLitreField.setText(Float.toString(expense / litres));
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The row's Trip record is read from the clicked view's tag.
        final Trip record = (Trip) v.getTag();

        // The record is deleted through the view model only after the user confirms, and returning
        // true consumes the long click.
        TucsyHelpers.ConfirmDialogHelper.showConfirmDialog(FuelHistoryActivity.this, R.string.starred_music, R.string.delete_starred_music, () -> {
            viewModel.deleteFuel(record);
        });
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Inserts one record off the main thread and then, on the UI thread, saves its price and runs
     * the callback; the context is passed in explicitly because the class is static.
     */
    public static class SaveFuelRecordTask extends AsyncTask<Trip, Void, Void> {
        public interface SaveCallback {
            void run();
        }

        SaveCallback callback = null;
        Context context;
        Trip trip = null;

        SaveFuelRecordTask(Context _context, SaveCallback _callback) {
            context = _context;
            callback = _callback;
        }

        @Override
        protected Void doInBackground(Trip... params) {
            trip = params[0];
            FuelDB db = FuelDB.getInstance(context);
            // idleTime is the record's end timestamp minus the DAO's getMaxKm value, or 0 when
            // that value is not positive; for example, 1500 and 1000 give 500.
            long lastTrip = db.getFuelDao().getMaxKm();
            if (lastTrip > 0) {
                trip.idleTime = trip.endTimestamp - lastTrip;
            } else {
                trip.idleTime = 0;
            }
            db.getFuelDao().insert(trip);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = settings.edit();
            // The price per litre is saved as a string, so 1.5 is stored as "1.5".
            ed.putString("fuel_price_euro_litre", Float.toString(trip.totalFuelUsage));
            ed.apply();

            if (callback != null) {
                callback.run();
            }
        }
    }


    /**
     * Queries a remote price search around one position and returns the stations that have a
     * brand, nearest first, through the callback on the UI thread.
     */
    static class FetchStationsTask extends AsyncTask<LatLng,Void,Void> {
        public interface StationsCallback {
            void onStations(ArrayList<Station> stations);
        }
        /**
         * Ordered by distance, smallest first; any station compares as greater than null.
         */
        public class Station implements Comparable<Station>{
            LatLng location;
            String servedPrice = "";
            String selfPrice = "";
            String brand = "";
            String address = "";
            float distance = 0.0f;


            @Override
            public int compareTo(Station arg0) {
                if (arg0 == null)
                    return 1;
                if (distance > arg0.distance)
                    return 1;
                else if (distance < arg0.distance)
                    return -1;
                return 0;
            }
        }
        StationsCallback listener = null;
        Context context;
        FetchStationsTask(Context _context, boolean _wide_search,StationsCallback callback){
            context = _context;
            listener = callback;
            wide_search = _wide_search;
        }
        /**
         * Stays null when the request or the JSON parsing fails, and in that case the callback is
         * never called.
         */
        JSONObject response;
        LatLng location = null;
        boolean wide_search = false;
        /**
         * Haversine great-circle distance, computed with Earth's radius in miles and then
         * multiplied by 1609 to get metres; a latitude difference of 0.01 degrees gives about 1112
         * m.
         */
        public float distanceMeters(LatLng p1,LatLng p2){
            final double r_earth = 3958.75;
            double lat_diff = Math.toRadians(p1.latitude - p2.latitude);
            double long_diff = Math.toRadians(p2.longitude - p1.longitude);
            double a = (Math.sin(lat_diff / 2) * Math.sin(lat_diff / 2))
                    + (Math.cos(Math.toRadians(p1.latitude)) * Math.cos(Math.toRadians(p2.latitude))
                    * Math.sin(long_diff / 2) * Math.sin(long_diff / 2));

            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            return (float)(r_earth*c)*1609;

        }
        /**
         * Returns four corners in loop order around the centre, each offset by distance km; 1 km
         * is about 0.00898 degrees of latitude, and the longitude offset is divided by
         * cos(latitude), so at 60 degrees it is twice as wide in degrees.
         */
        ArrayList<LatLng> squareAround(LatLng location,double distance/*km*/) {
            double latitude = location.latitude;
            double longitude = location.longitude;
            ArrayList<LatLng> path = new ArrayList<LatLng> ();
            double earth = 6378;  //km

            double m = (1 / ((2 * Math.PI / 360) * earth)) * distance; //distance in degrees of latitude
            double top_left_latitude = latitude - m;
            double top_left_longitude = longitude - m / Math.cos(latitude * (Math.PI / 180));
            double bottom_rigth_latitude = latitude + m;
            double bottom_rigth_longitude = longitude + m / Math.cos(latitude * (Math.PI / 180));

            path.add(new LatLng(top_left_latitude,top_left_longitude));
            path.add(new LatLng(bottom_rigth_latitude,top_left_longitude));

            path.add(new LatLng(bottom_rigth_latitude,bottom_rigth_longitude));
            path.add(new LatLng(top_left_latitude,bottom_rigth_longitude));

            return path;
        }
        /**
         * Builds an application/x-www-form-urlencoded body, joining pairs with '&' and encoding
         * each key and value in UTF-8, so a value of "x y" becomes "x+y"; HashMap iteration leaves
         * the pair order unspecified.
         */
        private String encodeForm(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for(Map.Entry<String,String> entry : params.entrySet()){
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();
        }
        /**
         * Returns the response body with its lines joined without separators, or an empty string
         * on any exception or on a status other than 200; both timeouts are 15 seconds.
         */
        public String postRequest(String _url  ,HashMap<String,String> params) {
            URL url;
            String response = "";
            try {
                url = new URL(_url);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Host", "carburanti.mise.gov.it");
                conn.setRequestProperty("Origin", "https://carburanti.mise.gov.it");
                conn.setRequestProperty("Referer", "https://carburanti.mise.gov.it/OssPrezziSearch/ricerca");

                String urlParameters = this.encodeForm(params);
                conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(urlParameters);
                writer.flush();
                writer.close();
                os.close();
                // Reading the response code completes the request and blocks until the server
                // answers or the timeout is reached.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                }
            } catch (Exception  e) {
                e.printStackTrace();
            }

            return response;

        }
        @Override
        protected Void doInBackground(LatLng... params) {
            location = params[0];
            String points = "";
            // The square's half-width is 2 km when a debugger is attached or a wide search was
            // asked for, otherwise 1 km.
            ArrayList<LatLng> path = squareAround(location,Debug.isDebuggerConnected()||wide_search?2:1);
            for(int i =0;i < path.size();i++){
                // Each corner becomes "lat-lon#", so a corner at 45.0, 9.0 adds "45.0-9.0#".
                points += path.get(i).latitude+"-"+path.get(i).longitude+"#";
            }

            HashMap<String,String> r = new HashMap<String,String>();
            r.put("pointsListStr", points);
            r.put("carb", "2-x");
            r.put("ordPrice", "asc");
            r.put("searchTypes", "");

            try {
                // The base URL can be overridden through a default shared preference, and the
                // fixed search path is appended to it.
                String url = PreferenceManager.getDefaultSharedPreferences(context).getString("osservaprezzi_base_url", "https://carburanti.mise.gov.it") + "/OssPrezziSearch/ricerca/position";
                String responseStr = postRequest(url,r);
                // An empty reply from postRequest cannot be parsed, so response stays null.
                response = new JSONObject(responseStr);
            }catch (Throwable e){
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void v) {
            if (response == null)
                return;
            // The size check comes after each add, so the loop stops once four stations are
            // collected.
            final int limit = 3;
            ArrayList<Station> stations = new ArrayList<Station> ();
            try {
                JSONArray array = response.getJSONArray("array");
                for (int i = 0;i < array.length();i++){
                    JSONObject record = array.getJSONObject(i);
                    JSONArray carburanti = record.getJSONArray("carburanti");
                    Station station = this.new Station();
                    station.brand = record.getString("bnd");
                    // Entries with an empty brand are skipped and do not count toward the limit.
                    if (station.brand.isEmpty())
                        continue;
                    station.address = record.getString("addr");
                    for (int j = 0;j < carburanti.length();j++){
                        JSONObject carburante = carburanti.getJSONObject(j);
                        // Only fuel entries with idCarb 2 are read: isSelf 1 fills the self price
                        // and any other value fills the served price, and the inner loop ends once
                        // both are set.
                        if (carburante.getInt("idCarb") == 2) {
                            if (carburante.getInt("isSelf") == 1)
                                station.selfPrice = carburante.getString("prezzo");
                            else
                                station.servedPrice = carburante.getString("prezzo");
                            if (!station.selfPrice.isEmpty()&& !station.servedPrice.isEmpty())
                                break;
                        }
                    }
                    // Coordinates arrive as strings; location is set only when a non-empty lat is
                    // present.
                    if (record.has("lat")&&!record.getString("lat").isEmpty()) {
                        float lat = Float.parseFloat(record.getString("lat"));
                        float lon = Float.parseFloat(record.getString("lon"));
                        station.location = new LatLng(lat, lon);
                    }
                    // Distance is in metres from the search centre.
                    station.distance = distanceMeters(station.location,location);
                    stations.add(station);
                    if (stations.size()>limit)
                        break;
                }
            }catch (Throwable e){
                return;
            }

            Collections.sort(stations);
            if (listener!= null)
                listener.onStations(stations);
        }
    }
}
