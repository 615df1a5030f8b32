package com.solrinex.tucsy.places;

import android.content.Context;
import android.location.Location;

import c.e.b.c.a.c_2;
import c.e.b.c.a.d.i_2;
import c.e.b.c.a.d.k;

import com.mapbox.geojson.Point;

import h.l;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

    public class SdkPlaceSearch extends PlaceSearch
    {
        /**
         * Asynchronous. The overload taking a Throwable delivers an empty list, so the callback
         * fires on failure as well.
         */
        public static void search(Context context, Location location, String a_query, PlaceCallback callback)
        {
            c_2.a_2 builder = c_2.v();
            builder.a(c.e.d.f_2.a());
            builder.i(a_query);
            builder.b().a(new h.d_2<k>()
            {
                @Override
                public void a(h.b_2<k> call, l<k> response)
                {
                    List<i_2> predictions = response.a().b();
                    List<Place> result = new ArrayList<>();

                    Point currentLocation = Point.fromLngLat(location.getLongitude(), location.getLatitude());

                    for (i_2 prediction : predictions)
                    {
                        Place place = new Place();
                        place.name = prediction.n();
                        place.location = prediction.b();
                        place.distance = (long)c.e.f.c_2.b(currentLocation, prediction.b());

                        // If g() returns null, i() is used instead. If both are null, the address
                        // stays null.
                        String address = prediction.g();
                        if (address == null) { address = prediction.i();}
                        // drop the leading place name from the address
                        if (address != null && address.startsWith(place.name))
                        {
                            // For example, name "Cafe" and address "Cafe, 5 High St" give "5 High
                            // St". An address equal to the name becomes "".
                            address = address.substring(place.name.length());
                            if (address.startsWith(", ")) { address = address.substring(2); }
                        }

                        place.address = address;
                        result.add(place);
                    }

                    // Sorted by distance before delivery, matching the other providers.
                    Collections.sort(result);
                    callback.onResults(result);
                }

                @Override
                public void a(h.b_2<k> call, Throwable t)
                {
                    List<Place> result = new ArrayList<>();
                    callback.onResults(result);
                }
            });
        }
    }
