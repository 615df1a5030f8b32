// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class TimeFormatter (time remaining as days, hours and minutes).
package com.mapbox.services.android.navigation.v5.utils.time;

import android.content.Context;
import android.text.SpannableStringBuilder;

public class TimeFormatter {

    /** For example 3900 s gives "1 hr 5 min"; under a minute gives "< 1 min". */
    public static SpannableStringBuilder formatTimeRemaining(Context context, double routeDuration) {
        long seconds = (long) Math.max(0, routeDuration);
        long minutesTotal = (seconds + 30) / 60;
        long days = minutesTotal / (24 * 60);
        long hours = (minutesTotal / 60) % 24;
        long minutes = minutesTotal % 60;
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (days > 0) {
            text.append(String.valueOf(days)).append(" day ");
        }
        if (hours > 0) {
            text.append(String.valueOf(hours)).append(" hr ");
        }
        if (days == 0 && (minutes > 0 || hours == 0)) {
            if (minutesTotal == 0) {
                text.append("< 1 min");
            } else {
                text.append(String.valueOf(minutes)).append(" min");
            }
        }
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.delete(end, text.length());
    }
}
