// Stand-in for the Mapbox Navigation UI SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation-ui, legacy v0.x):
// class TurnLaneAdapter: the lanes of a banner's "lane" components for a RecyclerView, each drawn
// as an arrow in the lane's direction, dimmed when the lane is not a valid one for the maneuver.
package com.mapbox.services.android.navigation.ui.v5.instruction.turnlane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.api.directions.v5.models.BannerComponents;

import java.util.ArrayList;
import java.util.List;

public class TurnLaneAdapter extends RecyclerView.Adapter<TurnLaneAdapter.TurnLaneViewHolder> {
    private final List<BannerComponents> laneComponents = new ArrayList<>();
    private String maneuverModifier;

    public TurnLaneAdapter() {
    }

    public void addTurnLanes(List<BannerComponents> laneComponents, String maneuverModifier) {
        this.laneComponents.clear();
        if (laneComponents != null) {
            for (BannerComponents component : laneComponents) {
                if (BannerComponents.LANE.equals(component.type())) {
                    this.laneComponents.add(component);
                }
            }
        }
        this.maneuverModifier = maneuverModifier;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TurnLaneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TurnLaneView view = new TurnLaneView(parent.getContext());
        int size = Math.round(36 * parent.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new TurnLaneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TurnLaneViewHolder holder, int position) {
        BannerComponents lane = laneComponents.get(position);
        List<String> directions = lane.directions();
        String direction = directions == null || directions.isEmpty() ? "straight" : directions.get(0);
        // a lane that allows the maneuver's direction shows that one
        if (directions != null && maneuverModifier != null && directions.contains(maneuverModifier)) {
            direction = maneuverModifier;
        }
        ((TurnLaneView) holder.itemView).setLane(direction, lane.active() == null || lane.active());
    }

    @Override
    public int getItemCount() {
        return laneComponents.size();
    }

    static class TurnLaneViewHolder extends RecyclerView.ViewHolder {
        TurnLaneViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class TurnLaneView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float angle;

        TurnLaneView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.WHITE);
        }

        void setLane(String direction, boolean valid) {
            switch (direction) {
                case "slight left": angle = -45; break;
                case "left": angle = -90; break;
                case "sharp left": angle = -135; break;
                case "slight right": angle = 45; break;
                case "right": angle = 90; break;
                case "sharp right": angle = 135; break;
                default: angle = 0; break;
            }
            paint.setAlpha(valid ? 255 : 90);
            invalidate();
        }

        /**
         * Draws each lane as three white strokes, where the SDK's TurnLaneView draws its lane
         * icons from LanesStyleKit.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float size = Math.min(getWidth(), getHeight());
            if (size <= 0) {
                return;
            }
            paint.setStrokeWidth(size / 10f);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float r = size * 0.35f;
            double rad = Math.toRadians(angle);
            float tipX = (float) (cx + Math.sin(rad) * r);
            float tipY = (float) (cy - Math.cos(rad) * r);
            canvas.drawLine(cx, cy + r, cx, cy, paint);
            canvas.drawLine(cx, cy, tipX, tipY, paint);
            float head = r * 0.4f;
            for (double wing : new double[] {rad + Math.toRadians(150), rad - Math.toRadians(150)}) {
                canvas.drawLine(tipX, tipY, (float) (tipX + Math.sin(wing) * head), (float) (tipY - Math.cos(wing) * head), paint);
            }
        }
    }
}
