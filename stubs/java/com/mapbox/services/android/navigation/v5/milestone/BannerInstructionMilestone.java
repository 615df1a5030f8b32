// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class BannerInstructionMilestone.
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.api.directions.v5.models.BannerInstructions;

/** Due when the banner instruction of the current step comes into effect. */
public class BannerInstructionMilestone extends Milestone {
    private final BannerInstructions instructions;

    public BannerInstructionMilestone(int identifier, BannerInstructions instructions) {
        super(identifier);
        this.instructions = instructions;
    }

    public BannerInstructions getBannerInstructions() {
        return instructions;
    }
}
