/*
 * Marker with no methods for actions built from an Intent or PendingIntent.
 */
package com.solrinex.tucsy.a5.actions;

public interface IntentAction {

    // marker
}
