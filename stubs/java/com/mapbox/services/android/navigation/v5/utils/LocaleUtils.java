// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class LocaleUtils (language and unit system of the device).
package com.mapbox.services.android.navigation.v5.utils;

import android.content.Context;
import android.os.Build;

import com.mapbox.api.directions.v5.DirectionsCriteria;

import java.util.Locale;

public class LocaleUtils {

    public Locale inferDeviceLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /** The device language, e.g. "en". */
    public String inferDeviceLanguage(Context context) {
        return inferDeviceLocale(context).getLanguage();
    }

    /** "imperial" where the device's country uses miles (US, Liberia, Myanmar), else "metric". */
    public String getUnitTypeForDeviceLocale(Context context) {
        String country = inferDeviceLocale(context).getCountry().toUpperCase(Locale.US);
        switch (country) {
            case "US":
            case "LR":
            case "MM":
                return DirectionsCriteria.IMPERIAL;
            default:
                return DirectionsCriteria.METRIC;
        }
    }
}
