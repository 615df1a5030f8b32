/*
 * Marker for actions built from a PendingIntent; it extends IntentAction and adds no methods.
 */
package com.solrinex.tucsy.a5.actions;

public interface PendingIntentHolder extends IntentAction {

    // marker
}
