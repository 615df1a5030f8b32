// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.location.modes.RenderMode,
// how LocationComponent draws the user's location (LocationComponent.setRenderMode).
package com.mapbox.mapboxsdk.location.modes;

/**
 * The SDK also has COMPASS, absent here.
 */
public final class RenderMode {
    private RenderMode() {
    }

    /** The location dot with an accuracy ring. */
    public static final int NORMAL = 0x00000012;
    /** A navigation puck turned with the GPS bearing. */
    public static final int GPS = 0x00000008;
}
