// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class RouteLegProgress.
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.api.directions.v5.models.LegStep;

/** Progress along the current leg: its current step and the progress on that step. */
public class RouteLegProgress {
    private final LegStep currentStep;
    private final RouteStepProgress currentStepProgress;

    /**
     * Created by this public constructor, whereas the SDK builds it with a builder.
     */
    public RouteLegProgress(LegStep currentStep, RouteStepProgress currentStepProgress) {
        this.currentStep = currentStep;
        this.currentStepProgress = currentStepProgress;
    }

    public LegStep currentStep() {
        return currentStep;
    }

    public RouteStepProgress currentStepProgress() {
        return currentStepProgress;
    }
}
