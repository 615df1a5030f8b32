// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.location.modes.CameraMode,
// the camera modes of LocationComponent.setCameraMode.
package com.mapbox.mapboxsdk.location.modes;

/**
 * The SDK also defines NONE_COMPASS and NONE_GPS, which this stub lacks.
 */
public final class CameraMode {
    private CameraMode() {
    }

    /** The camera does not follow the location. */
    public static final int NONE = 0x00000008;
    /** The camera follows the location. */
    public static final int TRACKING = 0x00000018;
    /** Follows the location and turns with the compass bearing. */
    public static final int TRACKING_COMPASS = 0x00000020;
    /** Follows the location and turns with the GPS bearing. */
    public static final int TRACKING_GPS = 0x00000022;
    /** Follows the location with north up. */
    public static final int TRACKING_GPS_NORTH = 0x00000024;
}
