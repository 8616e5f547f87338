/*
 * Draws the whole overlay through the activity's mapOverlayRenderer, passing it the map view.
 */
package com.minolin.app;

import android.graphics.Canvas;
import android.view.View;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

/**
 * Delegates drawing to activity.mapOverlayRenderer with the map view. The overlay item passed to draw
 * is ignored.
 */
public class TapOverlayRender extends OverlayIRender {
    MainActivity activity;
    View view;
    /**
     * Only the activity and the map view are kept; the overlay and controller arguments are not
     * stored.
     */
    public TapOverlayRender(Overlay overlay, MapView mapView, MapController mapController,
                            MainActivity activity) {
        this.activity = activity;
        view = mapView;
    }


    @Override
    public void draw(Canvas canvas, OverlayItem overlayItem) {
        // Each call renders a full frame into the given canvas.
        activity.mapOverlayRenderer.renderFrame(canvas,view);
    }
}
