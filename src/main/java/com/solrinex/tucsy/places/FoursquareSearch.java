/*
 * Finds Foursquare venues around a location within a radius. searchWithRadius runs fetchVenues on
 * a new thread. fetchVenues maps the query word to category IDs, downloads the venues JSON, turns
 * each usable venue into a Place and hands the list, sorted by distance, to the callback. Download
 * or parse failures are logged and produce an empty list.
 */
package com.solrinex.tucsy.places;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.mapbox.geojson.Point;
import com.solrinex.tucsy.AppLogger;
import com.solrinex.tucsy.TucsyHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

    /**
     * Foursquare API client
     */
    public class FoursquareSearch extends PlaceSearch
    {
        private static String tag = "FourSquareAPI";
        /**
         * Sent, with clientSecret, as query parameters on every request.
         */
        private static String clientId = "YOUR_FOURSQUARE_CLIENT_ID";
        private static String clientSecret = "YOUR_FOURSQUARE_CLIENT_SECRET";

        /**
         * Keys are query words; values are one or more comma-separated category IDs, sent as a
         * single categoryId parameter.
         */
        private static final Map<String, String> categoryIds = new HashMap<>();
        static
        {
            categoryIds.put("fuel",  "4bf58dd8d48988d113951735");
            categoryIds.put("restaurant",  "4d4b7105d754a06374d81259");
            categoryIds.put("hotel",  "4bf58dd8d48988d1fa931735");
            categoryIds.put("parking",  "4c38df4de52ce0d596b336e1");

            categoryIds.put("atm",  "52f2ab2ebcbc57f1066b8b56,4bf58dd8d48988d10a951735");
            categoryIds.put("foodstore",  "4bf58dd8d48988d1f9941735,52f2ab2ebcbc57f1066b8b1c");
            categoryIds.put("pharmacy",  "5745c2e4498e11e7bccabdbd");
            categoryIds.put("hospital",  "4bf58dd8d48988d196941735,4bf58dd8d48988d194941735,56aa371be4b08b9a8d573526");
            categoryIds.put("airport",  "4bf58dd8d48988d1ed931735,4bf58dd8d48988d1f0931735");
        }

        /**
         * The callback runs on the new thread. If fetchVenues throws past its own handling, for
         * example on a null location, the error is logged and the callback is never called.
         */
        public static void searchWithRadius(Context context, Location location, String a_query, int a_radius, PlaceCallback callback)
        {
            Thread t = new Thread(()->
            {
                try
                {
                    fetchVenues(context, location, a_query, a_radius, callback);
                }
                catch (Throwable e)
                {
                    AppLogger.error(context, tag, TucsyHelpers.describeThrowable(e));
                }
            });

            t.start();
        }

        /**
         * Synchronous network call; called directly, it blocks the caller's thread until the
         * download finishes.
         */
        public static void fetchVenues(Context context, Location location, String a_query, int a_radius, PlaceCallback callback)
        {
            String time = String.valueOf(System.currentTimeMillis());
            String lat = String.valueOf(location.getLatitude());
            String lng = String.valueOf(location.getLongitude());

            // Null for any word that is not a key, for example "cafe". The request then has no
            // category filter at all, since the query text itself is never sent.
            String categoryId = categoryIds.get(a_query);

            // The base address is a setting whose default is the service's own address.
            String url = PreferenceManager.getDefaultSharedPreferences(context).getString("foursquare_base_url", "https://api.foursquare.com") + "/v2/venues/search" +
                    "?client_id=" + clientId +
                    "&client_secret=" + clientSecret +
                    "&v=" + time +
                    "&ll=" + lat + "," + lng +
                    "&intent=browse" +
                    "&radius=" + a_radius +
                    (categoryId == null ? "" : "&categoryId=" + categoryId);

            // Stays empty if the download or the top-level parse fails; the callback is still
            // called with it.
            List<PlaceSearch.Place> result = new ArrayList<>();

            try
            {
                String downloadedText = TucsyHelpers.downloadText(url);

                JSONObject obj = new JSONObject(downloadedText);
                JSONObject responseObj = obj.getJSONObject("response");
                JSONArray venuesArr = responseObj.getJSONArray("venues");

                for(int i = 0; i < venuesArr.length(); ++i)
                {
                    // A venue lacking name, location, lat, lng, distance or formattedAddress
                    // throws inside this block and is skipped silently; the rest are kept.
                    try
                    {
                        JSONObject venueObj = venuesArr.getJSONObject(i);
                        JSONObject locationObj = venueObj.getJSONObject("location");

                        PlaceSearch.Place place = new PlaceSearch.Place();

                        place.name = venueObj.getString("name");
                        place.location = Point.fromLngLat(locationObj.getDouble("lng"),locationObj.getDouble("lat"));
                        // The distance comes from the service's response, not from a local
                        // calculation.
                        place.distance = locationObj.getLong("distance");

                        JSONArray addressLines = locationObj.getJSONArray("formattedAddress");
                        int len=addressLines.length();

                        // The lines are joined with ", ". For example, ["1 Main St",
                        // "Springfield"] gives "1 Main St, Springfield", and an empty array leaves
                        // "".
                        place.address="";
                        for (int j=0;j<len;j++)
                        {
                            if (!place.address.isEmpty()) { place.address += ", ";}
                            place.address += addressLines.getString(j);
                        }

                        result.add(place);

                     }
                    catch (Throwable e)
                    {
                        //do nothing...
                    }
                }
            }
            catch (Throwable e)
            {
                AppLogger.error(context, tag, TucsyHelpers.describeThrowable(e));
            }

            // Ascending by distance through Place.compareTo, nearest first.
            Collections.sort(result);
            callback.onResults(result);
        }

    }
