/*
 * Holds the view actions read from one RemoteViews. create gives a snapshot with an empty
 * modifiable list, and createEmpty one with no application info and layout 0.
 */
package com.solrinex.tucsy.remoteviews;

import android.content.pm.ApplicationInfo;

import com.solrinex.tucsy.a5.actions.ViewAction;

import java.util.ArrayList;
import java.util.List;

public class RemoteViewsSnapshot
{
    private final List<ViewAction> actions;

    public RemoteViewsSnapshot(
            ApplicationInfo applicationInfo,
            int layoutId,
            List<ViewAction> actions)
    {
        this.actions = actions;
    }

    static RemoteViewsSnapshot create(ApplicationInfo applicationInfo, int layoutId)
    {
        return new RemoteViewsSnapshot(applicationInfo, layoutId, new ArrayList<>());
    }

    static RemoteViewsSnapshot createEmpty()
    {
        return new RemoteViewsSnapshot(null, 0, new ArrayList<>());
    }


    /**
     * Returns the stored list itself, so the caller's changes show in the snapshot.
     */
    public List<ViewAction> getActions()
    {
        return actions;
    }
}
