// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk): class Mapbox.
// Holds the access token that the map, the Directions and the Geocoding clients use.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox INSTANCE;

    private String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Initialises the SDK once; a later call replaces the access token. */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        // The context is dropped; the SDK's getInstance keeps the application context for later
        // use, and this stub stores none.
        if (INSTANCE == null) {
            INSTANCE = new Mapbox(accessToken);
        } else {
            INSTANCE.accessToken = accessToken;
        }
        return INSTANCE;
    }

    /** The token given to getInstance, or null before the SDK is initialised. */
    public static synchronized String getAccessToken() {
        return INSTANCE == null ? null : INSTANCE.accessToken;
    }
}
