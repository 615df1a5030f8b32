// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.location.LocationComponentOptions
// (only the camera padding is kept).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    private final int[] padding;

    private LocationComponentOptions(int[] padding) {
        this.padding = padding;
    }

    public static Builder builder(Context context) {
        // The context is ignored here; the SDK's builder reads its default option values from the
        // context's theme.
        return new Builder();
    }

    /** Left, top, right, bottom padding in pixels, or null. */
    public int[] padding() {
        return padding;
    }

    public static class Builder {
        private int[] padding;

        Builder() {
        }

        public Builder padding(int[] padding) {
            this.padding = padding;
            return this;
        }

        public LocationComponentOptions build() {
            if (padding != null && padding.length != 4) {
                throw new IllegalArgumentException("padding must have 4 values: left, top, right, bottom");
            }
            return new LocationComponentOptions(padding);
        }
    }
}
