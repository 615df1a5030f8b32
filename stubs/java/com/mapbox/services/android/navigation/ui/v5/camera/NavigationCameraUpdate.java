// Stand-in for the Mapbox Navigation UI SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation-ui, legacy v0.x):
// class NavigationCameraUpdate (a camera update handed to NavigationCamera).
package com.mapbox.services.android.navigation.ui.v5.camera;

import com.mapbox.mapboxsdk.camera.CameraUpdate;

/**
 * Has no update mode, unlike the SDK's class.
 */
public class NavigationCameraUpdate {
    private final CameraUpdate cameraUpdate;

    public NavigationCameraUpdate(CameraUpdate cameraUpdate) {
        this.cameraUpdate = cameraUpdate;
    }

    CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }
}
