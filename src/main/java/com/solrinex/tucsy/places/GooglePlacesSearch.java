/*
 * Queries the Google Places text search endpoint in two ways. search sends free text.
 * searchWithRadius sends a place type with a location and radius. Both build a URL and pass it to
 * fetchPlaces, which downloads and parses the results. It computes each place's distance from the
 * given location, sorts by distance and calls back once. Public entry points run the work on a new
 * thread.
 */
package com.solrinex.tucsy.places;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.mapbox.turf.TurfMeasurement;

import com.mapbox.geojson.Point;
import com.solrinex.tucsy.LocationService;
import com.solrinex.tucsy.AppLogger;
import com.solrinex.tucsy.TucsyHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

    /**
     * Google Places API client
     */
    public class GooglePlacesSearch extends PlaceSearch
    {
        private static String tag = "GooglePlacesAPI";

        /**
         * Maps the app's query words to Places type names; fetchNearby sends any other word
         * unchanged as the type.
         */
        private static final Map<String, String> categoryTypes = new HashMap<>();
        static
        {
            categoryTypes.put("fuel",  "gas_station");
            categoryTypes.put("hotel",  "lodging");
            categoryTypes.put("foodstore",  "grocery_or_supermarket");
        }

        /**
         * Runs fetchNearby on a new thread; its callback runs on that thread.
         */
        public static void searchWithRadius(Context context, Location location, String a_query, int a_radius, PlaceCallback callback)
        {
            Thread t = new Thread(()->
            {
                try
                {
                    fetchNearby(context, location, a_query, a_radius, callback);
                }
                catch (Throwable e)
                {
                    AppLogger.error(context, tag, TucsyHelpers.describeThrowable(e));
                }
            });

            t.start();
        }

        /**
         * The callback receives an empty list when the download or the top-level parse of
         * "results" fails, since both are logged and then passed over.
         */
        private static void fetchPlaces(Context context, Location location, String url, PlaceCallback callback)
        {
            List<Place> result = new ArrayList<>();

            try
            {
                String downloadedText = TucsyHelpers.downloadText(url);

                JSONObject obj = new JSONObject(downloadedText);
                JSONArray venuesArr = obj.getJSONArray("results");

                int len=venuesArr.length();
                for(int i = 0; i < len; ++i)
                {
                    // Unlike the Foursquare parser, a malformed result is logged as a warning
                    // before being skipped.
                    try
                    {
                        JSONObject venueObj = venuesArr.getJSONObject(i);
                        JSONObject locationObj = venueObj.getJSONObject("geometry").getJSONObject("location");

                        Place place = new Place();

                        place.name = venueObj.getString("name");
                        place.location = Point.fromLngLat(locationObj.getDouble("lng"),locationObj.getDouble("lat"));
                        // In metres, as the other searches give it and the map formats it.
                        place.distance = (long)TurfMeasurement.distance(Point.fromLngLat(location.getLongitude(), location.getLatitude()), place.location, "meters");

                        // A result without formatted_address throws here and is skipped whole.
                        place.address = venueObj.getString("formatted_address");

                        result.add(place);
                    }
                    catch (Throwable e)
                    {
                        AppLogger.warning(context, tag, TucsyHelpers.describeThrowable(e));
                    }
                }
            }
            catch (Throwable e)
            {
                AppLogger.error(context, tag, TucsyHelpers.describeThrowable(e));
            }

            Collections.sort(result);
            callback.onResults(result);
        }

        /**
         * If building the URL throws, for example on a null query, the exception is swallowed and
         * the callback is never invoked.
         */
        static void textSearch(Context context, Location location, String a_query, PlaceCallback callback)
        {
            try
            {
                // The query is URL-encoded as UTF-8. The location is not sent; it is used only for
                // the distances.
                // The base address is a setting whose default is the service's own address.
                String url = PreferenceManager.getDefaultSharedPreferences(context).getString("google_places_base_url", "https://maps.googleapis.com") + "/maps/api/place/textsearch/json" +
                                "?query=" + URLEncoder.encode(a_query, "utf-8") +
                                "&fields=formatted_address,name,geometry/location" +
                                "&key=" + LocationService.mapsApiKey;

                fetchPlaces(context, location, url, callback);
            }
            catch (Throwable e)
            {
            }
        }

        public static void search(Context context, Location location, String a_query, PlaceCallback callback)
        {
            Thread t = new Thread(()->
            {
                try
                {
                    textSearch(context, location, a_query, callback);
                }
                catch (Throwable e)
                {
                    AppLogger.error(context, tag, TucsyHelpers.describeThrowable(e));
                }
            });

            t.start();
        }

        /**
         * Uses the same textsearch endpoint as textSearch, sending type, location and radius
         * instead of a query. For example "hotel" becomes type=lodging, while "cafe" is sent as
         * type=cafe.
         */
        public static void fetchNearby(Context context, Location location, String a_query, int a_radius, PlaceCallback callback)
        {
            String type = categoryTypes.get(a_query);
            if (type == null) { type = a_query;}

            try
            {
                String url = PreferenceManager.getDefaultSharedPreferences(context).getString("google_places_base_url", "https://maps.googleapis.com") + "/maps/api/place/textsearch/json" +
                        "?type=" + URLEncoder.encode(type, "utf-8") +
                        "&location=" + location.getLatitude() + "," + location.getLongitude() +
                        "&radius=" + a_radius +
                        "&fields=formatted_address,name,geometry/location" +
                        "&key=" + LocationService.mapsApiKey;

                // As in textSearch, a failure before this call is swallowed and the callback never
                // runs.
                fetchPlaces(context, location, url, callback);
            }
            catch (Throwable e)
            {
            }
        }

    }
