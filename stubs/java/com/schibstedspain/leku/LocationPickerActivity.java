// Stand-in for leku's location picker (com.schibstedspain.android:leku): LocationPickerActivity and
// its Builder. Instead of a Google map to pick on, it answers at once with the place it is given
// (the "latitude"/"longitude" extras, else the device's last known location) and that place's
// address, in the result extras "latitude", "longitude" and "location_address", as leku returns them.
package com.schibstedspain.leku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;

public class LocationPickerActivity extends Activity {
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String LOCATION_ADDRESS = "location_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the "latitude" and "longitude" extras are read. The options the Builder puts in the
        // intent change nothing here, because no map screen is ever shown.
        Intent given = getIntent();
        Location place = null;
        if (given != null && given.hasExtra(LATITUDE) && given.hasExtra(LONGITUDE)) {
            place = new Location("leku");
            place.setLatitude(given.getDoubleExtra(LATITUDE, 0));
            place.setLongitude(given.getDoubleExtra(LONGITUDE, 0));
        } else {
            place = lastKnownLocation();
        }
        if (place == null) {
            // With no place from the extras or from any provider, the picker cancels at once,
            // while leku would open its map for the user to choose a spot.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(LATITUDE, place.getLatitude());
        result.putExtra(LONGITUDE, place.getLongitude());
        result.putExtra(LOCATION_ADDRESS, addressOf(place));
        setResult(RESULT_OK, result);
        finish();
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // Walks only the enabled providers and keeps the fix with the newest time. A provider with
        // no fix, or one the app lacks permission for, is passed over, so the result is null when
        // none has a fix.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        return best;
    }

    /** The address lines joined with ", ", or the coordinates when no address is found. */
    private String addressOf(Location place) {
        try {
            // A failing or missing geocoder (for example with no network) lands in the catch, and
            // the coordinates are returned instead.
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(place.getLatitude(), place.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    text.append(address.getAddressLine(i));
                }
                if (text.length() > 0) {
                    return text.toString();
                }
            }
        } catch (Exception e) {
            // no geocoder here
        }
        // Six decimals in US format, so for example latitude 51.5 and longitude -0.12 give
        // "51.500000, -0.120000" whatever the device locale.
        return String.format(Locale.US, "%.6f, %.6f", place.getLatitude(), place.getLongitude());
    }

    /** Builds the intent that opens the picker; the options shape leku's map screen. */
    public static class Builder {
        private boolean searchZoneDefaultLocale;
        private boolean returnOkOnBackPressed;
        private boolean zipCodeHidden;
        private boolean satelliteViewHidden;
        private boolean googlePlacesEnabled;
        private boolean unnamedRoadHidden;

        public Builder() {
        }

        public Builder withDefaultLocaleSearchZone() {
            searchZoneDefaultLocale = true;
            return this;
        }

        public Builder shouldReturnOkOnBackPressed() {
            returnOkOnBackPressed = true;
            return this;
        }

        public Builder withZipCodeHidden() {
            zipCodeHidden = true;
            return this;
        }

        public Builder withSatelliteViewHidden() {
            satelliteViewHidden = true;
            return this;
        }

        public Builder withGooglePlacesEnabled() {
            googlePlacesEnabled = true;
            return this;
        }

        public Builder withUnnamedRoadHidden() {
            unnamedRoadHidden = true;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, LocationPickerActivity.class);
            intent.putExtra("search_zone_default_locale", searchZoneDefaultLocale);
            intent.putExtra("back_pressed_return_ok", returnOkOnBackPressed);
            intent.putExtra("enable_zip_code", !zipCodeHidden);
            intent.putExtra("enable_satellite_view", !satelliteViewHidden);
            intent.putExtra("enable_google_places", googlePlacesEnabled);
            intent.putExtra("unnamed_road_visibility", !unnamedRoadHidden);
            return intent;
        }
    }
}
