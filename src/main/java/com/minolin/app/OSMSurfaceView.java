/*
 * Draws the map renderer's crosshair over the map on every draw. It does so only after
 * set_activity has given it a MainActivity; until then it draws nothing extra.
 */
package com.minolin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class OSMSurfaceView extends View {
    boolean drawing = false;
    MainActivity activity;

    public OSMSurfaceView(Context context) {
        super(context);
    }

    public OSMSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OSMSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void set_activity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (activity != null)
            activity.mapOverlayRenderer.drawCrosshair(canvas, this);
    }
}
