// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class Milestone, the base of the instruction milestones.
package com.mapbox.services.android.navigation.v5.milestone;

/**
 * No isOccurring check, unlike the SDK's Milestone.
 */
public abstract class Milestone {
    private final int identifier;

    protected Milestone(int identifier) {
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }
}
