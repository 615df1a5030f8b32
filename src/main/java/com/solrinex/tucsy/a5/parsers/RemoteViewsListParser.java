/*
 * Reads a view id, a view type count and an item count from the parcel, then that many RemoteViews
 * in sequence through RemoteViews.CREATOR, into a SetRemoteViewsAdapterListAction.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;
import android.widget.RemoteViews;

import com.solrinex.tucsy.a5.actions.SetRemoteViewsAdapterListAction;

import java.util.ArrayList;
import java.util.List;

public class RemoteViewsListParser implements ActionParser {

    @Override
    public SetRemoteViewsAdapterListAction parse(Object action, Parcel in) {
        int viewId = in.readInt();
        int viewTypeCount = in.readInt();
        int len = in.readInt();
        List<RemoteViews> viewList = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            viewList.add(RemoteViews.CREATOR.createFromParcel(in));
        }
        // The constructor takes the count before the view type count, the reverse of the parcel
        // order.
        return new SetRemoteViewsAdapterListAction(viewId, len, viewTypeCount, viewList);
    }

}
