/*
 * Runs a text search through Mapbox Geocoding and returns immediately. The request uses the app's
 * Mapbox access token and a configurable base address and runs asynchronously through Retrofit's
 * enqueue. The results are turned into Places with distances from the given location, addresses
 * trimmed of the leading name, and are sorted nearest first. Every outcome, including failure or
 * an empty body, ends in exactly one callback.
 */
package com.solrinex.tucsy.places;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.mapbox.api.geocoding.v5.MapboxGeocoding;
import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.api.geocoding.v5.models.GeocodingResponse;

import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.turf.TurfMeasurement;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

    public class SdkPlaceSearch extends PlaceSearch
    {
        /**
         * No proximity is set on the request, so the location does not steer the results; it is
         * used only for distances.
         */
        public static void search(Context context, Location location, String a_query, PlaceCallback callback)
        {
            MapboxGeocoding.Builder builder = MapboxGeocoding.builder();
            builder.accessToken(Mapbox.getAccessToken());
            // The Geocoding base address is a setting; its default is the library's own address.
            builder.baseUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("mapbox_base_url", Constants.BASE_API_URL));
            builder.query(a_query);
            builder.build().enqueueCall(new Callback<GeocodingResponse>()
            {
                @Override
                public void onResponse(Call<GeocodingResponse> call, Response<GeocodingResponse> response)
                {
                    // An error status comes without a body: no results, as on a failure.
                    if (response.body() == null)
                    {
                        callback.onResults(new ArrayList<>());
                        return;
                    }
                    List<CarmenFeature> predictions = response.body().features();
                    List<Place> result = new ArrayList<>();

                    // The location is read when the response arrives, so changes made to that
                    // Location object after the call are reflected.
                    Point currentLocation = Point.fromLngLat(location.getLongitude(), location.getLatitude());

                    for (CarmenFeature prediction : predictions)
                    {
                        Place place = new Place();
                        place.name = prediction.text();
                        place.location = prediction.center();
                        // Truncated to whole metres by the cast, as in the Google search.
                        place.distance = (long)TurfMeasurement.distance(currentLocation, prediction.center(), "meters");

                        // If matchingPlaceName() returns null, placeName() is used instead. If both are null, the address
                        // stays null.
                        String address = prediction.matchingPlaceName();
                        if (address == null) { address = prediction.placeName();}
                        // drop the leading place name from the address
                        if (address != null && address.startsWith(place.name))
                        {
                            // For example, name "Central Park" and address "Central Park, New
                            // York, United States" give "New York, United States".
                            address = address.substring(place.name.length());
                            if (address.startsWith(", ")) { address = address.substring(2); }
                        }

                        place.address = address;
                        result.add(place);
                    }

                    Collections.sort(result);
                    callback.onResults(result);
                }

                @Override
                public void onFailure(Call<GeocodingResponse> call, Throwable t)
                {
                    List<Place> result = new ArrayList<>();
                    callback.onResults(result);
                }
            });
        }
    }
