// Stand-in for the Mapbox Navigation UI SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation-ui, legacy v0.x):
// class ManeuverView: a view that draws the arrow of a maneuver (type and modifier as in the
// Directions API banner text), a roundabout ring with its exit angle, or the arrival dot.
package com.mapbox.services.android.navigation.ui.v5.instruction.maneuver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ManeuverView extends View {
    private static final float DEFAULT_ROUNDABOUT_ANGLE = 180f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String maneuverType;
    private String maneuverModifier;
    private float roundaboutAngle = DEFAULT_ROUNDABOUT_ANGLE;
    private String drivingSide = "right";

    public ManeuverView(Context context) {
        super(context);
        init();
    }

    public ManeuverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ManeuverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The colour stays white here; the SDK's view takes primary and secondary colours from the
        // view's attributes and has setters for them.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setManeuverTypeAndModifier(String maneuverType, String maneuverModifier) {
        this.maneuverType = maneuverType;
        this.maneuverModifier = maneuverModifier;
        invalidate();
    }

    /** Exit angle of a roundabout in degrees, kept within 60..300 as the SDK does. */
    public void setRoundaboutAngle(float roundaboutAngle) {
        this.roundaboutAngle = Math.max(60f, Math.min(300f, roundaboutAngle));
        invalidate();
    }

    public void setDrivingSide(String drivingSide) {
        this.drivingSide = drivingSide == null ? "right" : drivingSide;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0 || maneuverType == null) {
            return;
        }
        paint.setStrokeWidth(size / 10f);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = size * 0.35f;
        if ("arrive".equals(maneuverType)) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, size / 6f, paint);
            paint.setStyle(Paint.Style.STROKE);
            return;
        }
        if (maneuverType.startsWith("roundabout") || maneuverType.startsWith("rotary")) {
            float ring = r * 0.5f;
            canvas.drawCircle(cx, cy - ring * 0.3f, ring, paint);
            // exit direction: the angle is counted from the entry, the other way round on left-side roads
            double angle = Math.toRadians("left".equals(drivingSide) ? -roundaboutAngle : roundaboutAngle);
            float ex = (float) (cx - Math.sin(angle) * r);
            float ey = (float) (cy - ring * 0.3f + Math.cos(angle) * r);
            canvas.drawLine(cx, cy + r, cx, cy - ring * 0.3f + ring, paint);
            canvas.drawLine((float) (cx - Math.sin(angle) * ring), (float) (cy - ring * 0.3f + Math.cos(angle) * ring), ex, ey, paint);
            return;
        }
        // turn angle: 0 straight ahead, negative to the left
        float turn = 0;
        String modifier = maneuverModifier == null ? "straight" : maneuverModifier;
        switch (modifier) {
            case "slight left": turn = -45; break;
            case "left": turn = -90; break;
            case "sharp left": turn = -135; break;
            case "slight right": turn = 45; break;
            case "right": turn = 90; break;
            case "sharp right": turn = 135; break;
            case "uturn": turn = "left".equals(drivingSide) ? 180 : -180; break;
            default: turn = 0; break;
        }
        Path path = new Path();
        path.moveTo(cx, cy + r);
        path.lineTo(cx, cy);
        double rad = Math.toRadians(turn);
        float tipX;
        float tipY;
        if (Math.abs(turn) == 180) {
            float side = turn < 0 ? -1 : 1;
            path.lineTo(cx, cy - r * 0.4f);
            path.lineTo(cx + side * r * 0.6f, cy - r * 0.4f);
            path.lineTo(cx + side * r * 0.6f, cy + r * 0.3f);
            tipX = cx + side * r * 0.6f;
            tipY = cy + r * 0.3f;
            rad = Math.PI;
        } else {
            tipX = (float) (cx + Math.sin(rad) * r);
            tipY = (float) (cy - Math.cos(rad) * r);
            path.lineTo(tipX, tipY);
        }
        canvas.drawPath(path, paint);
        // arrow head
        float head = r * 0.35f;
        for (double wing : new double[] {rad + Math.toRadians(150), rad - Math.toRadians(150)}) {
            canvas.drawLine(tipX, tipY, (float) (tipX + Math.sin(wing) * head), (float) (tipY - Math.cos(wing) * head), paint);
        }
    }
}
