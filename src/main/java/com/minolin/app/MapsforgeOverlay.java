package com.minolin.app;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * The places layer on the mapsforge view: draws through activity.mapOverlayRenderer and hands it
 * the taps, as TapOverlay does on osmdroid.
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
        activity.mapOverlayRenderer.renderFrame(AndroidGraphicFactory.getCanvas(canvas), mapView);
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        activity.mapOverlayRenderer.onTap((float) tapXY.x, (float) tapXY.y);
        return true;
    }
}
