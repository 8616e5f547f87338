/*
 * Passes confirmed single taps and frame drawing on to the host activity's mapOverlayRenderer, so
 * this overlay holds no map logic of its own.
 */
package com.minolin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class TapOverlay extends Overlay  {
	MainActivity activity;
	public TapOverlay(Context context, MainActivity activity){
		super(context);
		this.activity = activity;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
		activity.mapOverlayRenderer.onTap(e.getX(), e.getY());
		// Returning true marks the tap as handled.
		return true;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// Skips the shadow pass so the renderer draws only once for each frame.
		if (!shadow) {
			activity.mapOverlayRenderer.renderFrame(canvas, mapView);
		}

	}
}
