// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class VoiceInstructionMilestone.
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.api.directions.v5.models.VoiceInstructions;

/** Due when a voice instruction of the current step should be announced. */
public class VoiceInstructionMilestone extends Milestone {
    private final VoiceInstructions instructions;

    public VoiceInstructionMilestone(int identifier, VoiceInstructions instructions) {
        super(identifier);
        this.instructions = instructions;
    }

    public String getAnnouncement() {
        return instructions.announcement();
    }
}
