// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// interface NavigationEventListener.
package com.mapbox.services.android.navigation.v5.navigation;

/** Told when navigation starts (true) and stops (false). */
public interface NavigationEventListener {
    void onRunning(boolean running);
}
