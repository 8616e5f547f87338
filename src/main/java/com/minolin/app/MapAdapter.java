/*
 * Adapts the activity's map controller, map view and overlay manager to the MapController2
 * interface, so callers work through one object instead of the map library directly. On
 * high-density screens with a tile scale of 1, the adapter reports zoom levels one higher than the
 * controller's. moveTo subtracts that same offset, so the value callers read and the value they
 * send back stay in the same scale. setMapObjects turns geocode results into placemark overlay
 * items with balloons. getMyLocation returns null while no location item exists.
 */
package com.minolin.app;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapAdapter implements MapController2 {

    MainActivity activity;
    // Extra zoom level applied on high-density screens
    int zoomOffset=0;
    /**
     * zoomOffset is fixed here, once per adapter; for example densityDpi 320 is at least
     * DENSITY_HIGH (240), so with tileScale 1 the offset becomes 1.
     */
    public MapAdapter(MainActivity a){
        this.activity = a;
        if(activity.appContext.getResources().getDisplayMetrics().densityDpi>=DisplayMetrics.DENSITY_HIGH&&activity.tileScale==1)
            zoomOffset=1;
    }

    @Override
    public void repaint() {
        activity.mapController.notifyRepaint();
    }

    @Override
    public GeoPoint pixelsToGeoPoint(float x, float y) {
        return activity.mapController.getGeoPoint(new ScreenPoint(x,y));
    }

    @Override
    public int getWidth() {
        return activity.yandexMapView.getWidth();
    }

    @Override
    public int getHeight() {
        return activity.yandexMapView.getHeight();
    }

    @Override
    public float getZoomLevel() {
        return activity.mapController.getZoomCurrent()+zoomOffset;
    }

    @Override
    public float getOffsetY() {
        return 0;
    }

    @Override
    public ScreenPoint geoToScreenPoint(double lat, double lng) {
        return activity.mapController.getScreenPoint(new GeoPoint(lat, lng));
    }

    @Override
    public void moveTo(double newLat, double newLng, float zoom, boolean animated) {
        // Removes the offset added in getZoomLevel. A negative result is replaced by 1.
        zoom-=zoomOffset;
        if(zoom<0)
            zoom = 1;
        // Round trip example: with offset 1 the controller sits at 4, getZoomLevel reports 5, and
        // moveTo(..., 5, ...) passes 4 back, so the zoom is unchanged.
        if(animated)
            activity.mapController.setPositionAnimationTo(new GeoPoint(newLat, newLng), zoom);
        else
            activity.mapController.setPositionNoAnimationTo(new GeoPoint(newLat, newLng), zoom);
    }

    @Override
    public void setCenter(double newLat, double newLng) {
        activity.mapController.setPositionNoAnimationTo(new GeoPoint(newLat, newLng));
    }

    @Override
    public void setMapObjects(ArrayList<GeocodeResult> objects) {
        // One placemark drawable is shared by every item built below.
        Drawable d = activity.getResources().getDrawable(R.drawable.placemark);
        // Earlier results are removed first; an empty list leaves the overlay empty and does not
        // move the map.
        activity.resultsOverlay.clearOverlayItems();
        for (int i = 0; i < objects.size(); i++) {
            GeoPoint g = new GeoPoint(objects.get(i).lat, objects.get(i).lon);
            OverlayItem item = new OverlayItem(g,d);
            item.setPriority((byte) 10);
            item.setOffsetY(d.getIntrinsicWidth()/2);
            BalloonItem ball = new BalloonItem(activity.appContext,g);
            ball.setText(objects.get(i).title);
            item.setBalloonItem(ball);
            activity.resultsOverlay.addOverlayItem(item);
            // Only the first result moves the map, with animation, and opens its balloon; the
            // others are added silently.
            if(i==0) {
                activity.mapController.setPositionAnimationTo(item.getGeoPoint());
                activity.mapController.showBalloon(item.getBalloonItem());
            }
        }
    }

    @Override
    public void invalidateMap() {

    }

    @Override
    public float getOffsetX() {
        return 0;
    }

    @Override
    public GeoPoint getMyLocation() {
        // A null location item means no position is known yet, and callers get null instead of an
        // exception.
        MyLocationItem loc = activity.overlayManager.getMyLocation().getMyLocationItem();
        if(loc==null) return null;
        return loc.getGeoPoint();
    }
}
