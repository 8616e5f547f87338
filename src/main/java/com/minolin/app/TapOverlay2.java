/*
 * Turns map touches into tap callbacks and hands map drawing to TapOverlayRender, which is
 * installed as this overlay's renderer before the gesture detector is built. Taps and frames both
 * end up in the activity's shared mapOverlayRenderer. Before each draw, prepareDraw needs at least
 * one overlay item, because it moves item 0 to the current map center. compareTo returns 0, so
 * this overlay compares equal to every other one.
 */
package com.minolin.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Sends confirmed single taps and all drawing to activity.mapOverlayRenderer. On each draw, the first
 * overlay item is moved to the map center.
 */
public class TapOverlay2 extends Overlay {
    MapView mapView;
    MapController mapController;
    GestureDetector gestureDetector;
    MainActivity activity;
    public TapOverlay2(MapController mapController, MapView mapView,final MainActivity activity) {
        super(mapController);
        this.mapView = mapView;
        this.mapController = mapController;
        this.activity = activity;
        this.setIRender(new TapOverlayRender(this,this.mapView,this.mapController, activity));
        GestureDetector.SimpleOnGestureListener myGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                // onSingleTapConfirmed fires only after the double-tap timeout passes without a
                // second tap, so a double tap never produces this call.
                activity.mapOverlayRenderer.onTap(motionEvent.getX(), motionEvent.getY());
                return true;
            }
        };
        gestureDetector = new GestureDetector(activity.appContext, myGestureListener);

    }
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Every touch goes only to the gesture detector, and its result is returned unchanged.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }
    @Override
    public List prepareDraw() {
        ScreenPoint sp = new ScreenPoint(mapView.getWidth()/2,mapView.getHeight()/2);
        GeoPoint g = mapController.getGeoPoint(sp);
        // Keep the item on the visible side when the center sits on the antimeridian
        if(g.getLon()==180){
            ScreenPoint sp2 = new ScreenPoint(0,0);
            GeoPoint g2 = mapController.getGeoPoint(sp2);
            // The center is switched to -180 only if the top-left corner also reads 180; otherwise
            // it stays 180.
            if(g2.getLon()==180)
                g.setLon(-180.0);
        }
        // get(0) throws if the overlay holds no items, so an item must be added before the first
        // draw.
        OverlayItem mItem = (OverlayItem)getOverlayItems().get(0);
        mItem.setGeoPoint(g);
        // The parent method runs after the position is updated, so the returned draw list already
        // uses the new center.
        super.prepareDraw();
        return getPrepareDrawList();

    }

}
