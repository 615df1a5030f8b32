// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.geometry.LatLng (a coordinate pair).
package com.mapbox.mapboxsdk.geometry;

/**
 * The SDK's LatLng also has an altitude, setters and distanceTo, and its equals compares altitude
 * too; none of these exist here.
 */
public class LatLng {
    private double latitude;
    private double longitude;

    public LatLng() {
    }

    /** Latitude must lie in -90..90 and longitude must be finite, as in the SDK. */
    public LatLng(double latitude, double longitude) {
        if (Double.isNaN(latitude) || latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("latitude must be between -90 and 90");
        }
        if (Double.isNaN(longitude) || Double.isInfinite(longitude)) {
            throw new IllegalArgumentException("longitude must not be NaN or infinite");
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
