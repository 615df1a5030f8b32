// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class DistanceFormatter.
package com.mapbox.services.android.navigation.v5.utils;

import android.content.Context;
import android.text.SpannableString;

import com.mapbox.api.directions.v5.DirectionsCriteria;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats metres for display: short distances in metres (or feet) rounded to the rounding
 * increment, up to 10 km (10 mi) with one decimal, beyond that whole kilometres (miles).
 */
public class DistanceFormatter {
    private static final double SMALL_METRIC = 400;
    private static final double MEDIUM_METRIC = 10000;
    private static final double METRES_PER_MILE = 1609.344;
    private static final double FEET_PER_METRE = 3.28084;
    private static final double SMALL_IMPERIAL = 0.1;
    private static final double MEDIUM_IMPERIAL = 10;

    private final Locale locale;
    private final String unitType;
    private final int roundingIncrement;

    public DistanceFormatter(Context context, String language, String unitType, int roundingIncrement) {
        this.locale = language == null ? new LocaleUtils().inferDeviceLocale(context) : new Locale(language);
        this.unitType = DirectionsCriteria.IMPERIAL.equals(unitType) ? DirectionsCriteria.IMPERIAL : DirectionsCriteria.METRIC;
        this.roundingIncrement = roundingIncrement > 0 ? roundingIncrement : 1;
    }

    /**
     * Returns plain text with no spans, whereas the SDK's formatter styles the number and unit
     * with spans.
     */
    public SpannableString formatDistance(double distance) {
        double metres = Math.max(0, distance);
        if (DirectionsCriteria.IMPERIAL.equals(unitType)) {
            double miles = metres / METRES_PER_MILE;
            if (miles < SMALL_IMPERIAL) {
                return small(metres * FEET_PER_METRE, "ft");
            }
            return large(miles, miles < MEDIUM_IMPERIAL, "mi");
        }
        if (metres < SMALL_METRIC) {
            return small(metres, "m");
        }
        return large(metres / 1000, metres < MEDIUM_METRIC, "km");
    }

    private SpannableString small(double value, String unit) {
        long rounded = Math.round(value / roundingIncrement) * roundingIncrement;
        if (rounded < roundingIncrement) {
            rounded = roundingIncrement;
        }
        return new SpannableString(NumberFormat.getIntegerInstance(locale).format(rounded) + " " + unit);
    }

    private SpannableString large(double value, boolean oneDecimal, String unit) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMaximumFractionDigits(oneDecimal ? 1 : 0);
        format.setMinimumFractionDigits(0);
        return new SpannableString(format.format(value) + " " + unit);
    }
}
