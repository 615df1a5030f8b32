package com.solrinex.tucsy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.solrinex.tucsy.data.MediaInfo;
import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.MediaInfoStore;
import com.solrinex.tucsy.places.PlaceSearch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Follows the phone's location while it runs (started and stopped through
 * TucsyHelpers.LocationController). It keeps the last location and the sun times for it, saves the
 * car's place for "find my car", sends location_info to the head unit and to the current trip,
 * detects refuel stops and keeps the messages the head unit has not received yet.
 */
public class LocationService extends Service implements LocationListener
{
    static String TAG = "LocationService";

    private static volatile LocationService instance;
    private static volatile Location lastLocation;
    /**
     * Google API key for the place searches, read from the manifest meta-data
     * com.google.android.geo.API_KEY when the service starts.
     */
    public static String mapsApiKey = "";

    // location updates: at most every 10 s, and only after 20 m
    private static final long UPDATE_INTERVAL = 10000;
    private static final float UPDATE_DISTANCE = 20;
    // a fuel station this close to where the car stopped makes the stop a refuel stop
    private static final int FUEL_STATION_RADIUS = 150;

    /** Messages made while no head unit was connected, the latest of each command. */
    private static final Map<String, CommandMessage> pendingMessages = new LinkedHashMap<>();

    // refuel stop: where and when the car stopped, and the station found there
    private static Location fuelStopLocation;
    private static long fuelStopTime;
    private static PlaceSearch.Place fuelStation;

    private LocationManager locationManager;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Location startLocation;
    private String startAddress = "";
    private String startLocality = "";
    private final List<Point> tripPoints = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.hasExtra("stop")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start leaves the running updates alone.
        if (instance == this) {
            return START_STICKY;
        }
        instance = this;
        String key = TucsyHelpers.readMetaData(this, "com.google.android.geo.API_KEY");
        mapsApiKey = key == null ? "" : key;
        startLocationUpdates();
        AppLogger.info(this, TAG, "Location service started");
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        worker.shutdown();
        if (instance == this) {
            instance = null;
        }
        AppLogger.info(this, TAG, "Location service stopped");
        super.onDestroy();
    }

    private void startLocationUpdates()
    {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        Location known = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            try {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (known == null || last.getTime() > known.getTime())) {
                    known = last;
                }
            } catch (SecurityException e) {
                AppLogger.error(this, TAG, "No location permission for " + provider);
            }
        }
        if (known != null) {
            onLocationChanged(known);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // A fix older than the last one taken is ignored.
        Location previous = lastLocation;
        if (previous != null && location.getTime() < previous.getTime()) {
            return;
        }
        lastLocation = location;
        if (startLocation == null) {
            startLocation = location;
        }
        tripPoints.add(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
        // "find my car" reads these
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putFloat("last_location_lat", (float) location.getLatitude());
        editor.putFloat("last_location_lon", (float) location.getLongitude());
        editor.apply();
        final Location start = startLocation;
        final String history = PolylineUtils.encode(new ArrayList<>(tripPoints), 5);
        // addresses and the trip database are not touched on the main thread
        worker.execute(() -> sendLocationInfo(start, location, history));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    private void sendLocationInfo(Location start, Location current, String history)
    {
        Address currentPlace = addressOf(current);
        if (start == current || startAddress.isEmpty()) {
            Address startPlace = start == current ? currentPlace : addressOf(start);
            startAddress = addressLine(startPlace);
            startLocality = startPlace == null || startPlace.getLocality() == null ? "" : startPlace.getLocality();
        }
        CommandMessage msg = new CommandMessage();
        msg.putString("command", "location_info");
        msg.putString("!startAddress", startAddress);
        msg.putString("!startLocation", startLocality);
        msg.putString("!currentAddress", addressLine(currentPlace));
        msg.putString("!currentLocation", currentPlace == null || currentPlace.getLocality() == null ? "" : currentPlace.getLocality());
        msg.putString("!startLatitude", Double.toString(start.getLatitude()));
        msg.putString("!startLongitude", Double.toString(start.getLongitude()));
        msg.putString("!currentLatitude", Double.toString(current.getLatitude()));
        msg.putString("!currentLongitude", Double.toString(current.getLongitude()));
        msg.putString("!tripLocationHistory", history);
        NetworkCommunicationsService.updateCurrentTrip(getApplicationContext(), msg, false);
        post(getApplicationContext(), msg);
    }

    private Address addressOf(Location location)
    {
        try {
            List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                return found.get(0);
            }
        } catch (Throwable e) {
            AppLogger.warning(getApplicationContext(), TAG, "No address: " + e.getMessage());
        }
        return null;
    }

    private static String addressLine(Address address)
    {
        if (address == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    /**
     * Sends to the head unit when one is connected; otherwise keeps the message (the latest one of
     * each command) for sendPendingMessages.
     */
    private static void post(Context context, CommandMessage msg)
    {
        if (NetworkCommunicationsService.isConnected()) {
            NetworkCommunicationsService.broadcastMessage(context, msg);
            return;
        }
        synchronized (pendingMessages) {
            pendingMessages.put(msg.getString("command"), msg);
        }
    }

    // static interface

    static boolean isRunning()
    {
        return instance != null;
    }

    /** The last known location, or null before the first fix. */
    static Location getLastLocation()
    {
        return lastLocation;
    }

    /** Today's sunrise at the last location, in epoch ms; -1 when unknown. */
    static long getSunRise()
    {
        Location location = lastLocation;
        return location == null ? -1 : sunTime(location.getLatitude(), location.getLongitude(), System.currentTimeMillis(), true);
    }

    /** Today's sunset at the last location, in epoch ms; -1 when unknown. */
    static long getSunSet()
    {
        Location location = lastLocation;
        return location == null ? -1 : sunTime(location.getLatitude(), location.getLongitude(), System.currentTimeMillis(), false);
    }

    /**
     * Sunrise or sunset (sun 0.833 degrees below the horizon) on the local day of the given time, by
     * the almanac sunrise equation. Returns -1 where the sun does not rise or set that day.
     */
    static long sunTime(double latitude, double longitude, long now, boolean rising)
    {
        double lngHour = longitude / 15;
        // the day as it is at that longitude
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(now + (long) (lngHour * 3600000));
        int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
        double t = dayOfYear + ((rising ? 6 : 18) - lngHour) / 24;
        double meanAnomaly = 0.9856 * t - 3.289;
        double trueLongitude = normalize(meanAnomaly + 1.916 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly) + 282.634, 360);
        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(trueLongitude)))), 360);
        rightAscension += Math.floor(trueLongitude / 90) * 90 - Math.floor(rightAscension / 90) * 90;
        rightAscension /= 15;
        double sinDec = 0.39782 * sin(trueLongitude);
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * sin(latitude)) / (cosDec * Math.cos(Math.toRadians(latitude)));
        if (cosH > 1 || cosH < -1) {
            return -1;
        }
        double hourAngle = (rising ? 360 - Math.toDegrees(Math.acos(cosH)) : Math.toDegrees(Math.acos(cosH))) / 15;
        double localMeanTime = hourAngle + rightAscension - 0.06571 * t - 6.622;
        double utcHours = normalize(localMeanTime - lngHour, 24);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // the UTC day starts lngHour earlier or later than the local one
        long result = day.getTimeInMillis() + (long) (utcHours * 3600000);
        long localMidnight = day.getTimeInMillis() - (long) (lngHour * 3600000);
        if (result < localMidnight) {
            result += 24 * 3600000L;
        } else if (result >= localMidnight + 24 * 3600000L) {
            result -= 24 * 3600000L;
        }
        return result;
    }

    private static double sin(double degrees)
    {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double value, double range)
    {
        double result = value % range;
        return result < 0 ? result + range : result;
    }

    /**
     * The car has stopped: remembers where and when, and looks for a fuel station there. With
     * notifyNow the head unit is asked for the refuel at once; otherwise notifyFuelStop asks when the
     * car moves on.
     */
    static void startFuelStopDetection(Context context, boolean notifyNow)
    {
        final Location here = lastLocation;
        final long stopTime = System.currentTimeMillis();
        synchronized (LocationService.class) {
            fuelStopLocation = here;
            fuelStopTime = stopTime;
            fuelStation = null;
        }
        if (here == null) {
            if (notifyNow) {
                notifyFuelStop(context, true);
            }
            return;
        }
        final Context appContext = context.getApplicationContext();
        PlaceSearch.searchWithRadius(appContext, here, "fuel", FUEL_STATION_RADIUS, places -> {
            synchronized (LocationService.class) {
                // a newer stop replaces this one
                if (fuelStopTime != stopTime) {
                    return;
                }
                if (places != null && !places.isEmpty()) {
                    fuelStation = places.get(0);
                    AppLogger.info(appContext, TAG, "Stopped at fuel station " + fuelStation.name);
                }
            }
            if (notifyNow) {
                notifyFuelStop(appContext, false);
            }
        });
    }

    /**
     * Asks the head unit for the details of a refuel (a save_refuel comes back), with what is known
     * of the stop: time, km, place and the station's name and address. Without force only a stop at a
     * fuel station is notified. The stop is then forgotten.
     */
    static void notifyFuelStop(Context context, boolean force)
    {
        CommandMessage msg = new CommandMessage();
        synchronized (LocationService.class) {
            if (fuelStation == null && !force) {
                return;
            }
            Location where = fuelStopLocation != null ? fuelStopLocation : lastLocation;
            msg.putString("command", "last_refuel_info");
            msg.putLong("timestamp", fuelStopTime > 0 ? fuelStopTime : System.currentTimeMillis());
            msg.putLong("km", NetworkCommunicationsService.currentCarKm);
            if (fuelStation != null && fuelStation.location != null) {
                msg.putDouble("latitude", fuelStation.location.latitude());
                msg.putDouble("longitude", fuelStation.location.longitude());
            } else if (where != null) {
                msg.putDouble("latitude", where.getLatitude());
                msg.putDouble("longitude", where.getLongitude());
            }
            msg.putString("brand", fuelStation == null ? "" : fuelStation.name);
            msg.putString("address", fuelStation == null ? "" : fuelStation.address);
            msg.putString("price_per_litre", PreferenceManager.getDefaultSharedPreferences(context).getString("fuel_price_euro_litre", ""));
            fuelStopLocation = null;
            fuelStopTime = 0;
            fuelStation = null;
        }
        post(context.getApplicationContext(), msg);
    }

    /** Sends the messages kept while no head unit was connected (asked for with get_weather). */
    static void sendPendingMessages()
    {
        LocationService service = instance;
        if (service == null) {
            return;
        }
        List<CommandMessage> messages;
        synchronized (pendingMessages) {
            messages = new ArrayList<>(pendingMessages.values());
            pendingMessages.clear();
        }
        for (CommandMessage msg : messages) {
            NetworkCommunicationsService.broadcastMessage(service.getApplicationContext(), msg);
        }
    }

    /**
     * Saves (starred) or removes a news item in the saved news, keyed by its address. This is the
     * only writer of saved news.
     */
    static void setNewsStarred(Context context, String source, boolean starred)
    {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            MediaInfoStore news = MediaInfoDB.getInstance(appContext).getNewsInfoDao();
            if (starred) {
                MediaInfo item = new MediaInfo();
                item.keyName = source;
                item.insertTimestamp = System.currentTimeMillis();
                item.artist = source;
                news.insert(item);
            } else {
                news.deleteByKey(source);
            }
        }).start();
    }
}
