/*
 * Shared result type and callback for the place searches, plus a static provider switch. The
 * switch routes radius searches to Google or Foursquare, and text searches to Google or the Mapbox
 * geocoding search.
 */
package com.solrinex.tucsy.places;

import android.content.Context;
import android.location.Location;

import com.mapbox.geojson.Point;

import java.util.List;

public class PlaceSearch
{
    /**
     * Orders places by ascending distance, so Collections.sort puts the nearest first.
     */
    public static class Place implements Comparable<Place>
    {
        public String name;
        public Point location;
        public String address;
        public long distance;

        @Override
        public int compareTo(Place other)
        {
            if (other == null) return -1;

            // With this.distance 100 and other.distance 250, neither return here fires and the
            // next line returns -1, so this place sorts first.
            if ( other.distance < distance) return 1;
            if ( other.distance > distance) return -1;

            return 0;
        }
    }

    public interface PlaceCallback
    {
        void onResults(List<PlaceSearch.Place> a_places);
    }

    /**
     * Only the exact, case-sensitive value "GOOGLE" selects Google; any other value, including
     * this empty default, picks the other providers. A null value throws on equals.
     */
    public static String provider = "";

    public static void searchWithRadius(Context context, Location location, String a_query, int a_radius, PlaceCallback callback)
    {
        if (provider.equals("GOOGLE"))
        {
            GooglePlacesSearch.searchWithRadius(context, location, a_query, a_radius, callback);
        }
        else
        {
            FoursquareSearch.searchWithRadius(context, location, a_query, a_radius, callback);
        }
    }

    public static void search(Context context, Location location, String a_query, PlaceCallback callback)
    {
        if (provider.equals("GOOGLE"))
        {
            GooglePlacesSearch.search(context, location, a_query, callback);
        }
        else
        {
            SdkPlaceSearch.search(context, location, a_query, callback);
        }
    }
}
