/*
 * Connects mapsforge's layer callbacks to the overlay renderer in MainActivity. Each draw shifts
 * the canvas so the renderer can work in the map view's own pixels, and each tap is passed on in
 * screen pixels. The renderer is read from the activity on every call, so it must exist before the
 * layer is first drawn or tapped.
 */
package com.minolin.app;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * The places layer on the mapsforge view: draws through activity.mapOverlayRenderer, in the view's
 * pixels, and hands it the taps, as TapOverlay does on osmdroid.
 */
public class MapsforgeOverlay extends Layer {
    MainActivity activity;
    MapView mapView;

    public MapsforgeOverlay(MainActivity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // The frame buffer is larger than the view and centred on it.
        android.graphics.Canvas c = AndroidGraphicFactory.getCanvas(canvas);
        // With a 1200-pixel-wide frame buffer and an 800-pixel view, dx is 200, so the view's
        // origin falls at canvas x 200.
        int dx = (canvas.getWidth() - mapView.getWidth()) / 2;
        int dy = (canvas.getHeight() - mapView.getHeight()) / 2;
        c.translate(dx, dy);
        activity.mapOverlayRenderer.renderFrame(c, mapView);
        // Undoing the shift leaves the shared canvas as the next layer expects it.
        c.translate(-dx, -dy);
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        activity.mapOverlayRenderer.onTap((float) tapXY.x, (float) tapXY.y);
        // Returning true marks every tap as handled, so mapsforge offers it to no other layer.
        return true;
    }
}
