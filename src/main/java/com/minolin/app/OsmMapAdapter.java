/*
 * Answers MapController2 calls directly from the osmdroid view's projection and controller.
 * Geocoder results are added as Marker overlays and remembered in markers, so the next call can
 * remove them. The user's location is read from MainActivity's location overlay. The offset and
 * invalidate calls do nothing for this view.
 */
package com.minolin.app;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Adapts MainActivity's osmdroid view to MapController2. Geocoder results are shown as titled
 * markers.
 */
public class OsmMapAdapter implements MapController2 {

    MainActivity activity;
    ArrayList<Marker> markers = new ArrayList<>();

    public OsmMapAdapter(MainActivity a) {
        this.activity = a;
    }

    @Override
    public void repaint() {
        // postInvalidate may be called from any thread; the redraw runs on the UI thread.
        activity.mapOsm.postInvalidate();
    }

    @Override
    public GeoPoint pixelsToGeoPoint(float x, float y) {
        // Fractions of a pixel are cut off before projecting.
        IGeoPoint p = activity.mapOsm.getProjection().fromPixels((int) x, (int) y);
        return new GeoPoint(p.getLatitude(), p.getLongitude());
    }

    @Override
    public int getWidth() {
        return activity.mapOsm.getWidth();
    }

    @Override
    public int getHeight() {
        return activity.mapOsm.getHeight();
    }

    @Override
    public float getZoomLevel() {
        // osmdroid keeps the zoom as a double; the float cast keeps its fraction.
        return (float) activity.mapOsm.getZoomLevelDouble();
    }

    @Override
    public float getOffsetY() {
        return 0;
    }

    @Override
    public ScreenPoint geoToScreenPoint(double lat, double lng) {
        // Passing null makes the projection allocate a new Point.
        Point p = activity.mapOsm.getProjection().toPixels(new org.osmdroid.util.GeoPoint(lat, lng), null);
        return new ScreenPoint(p.x, p.y);
    }

    @Override
    public void moveTo(double newLat, double newLng, float zoom, boolean animated) {
        // The zoom is set first, so an animated move runs at the new zoom.
        activity.mapOsm.getController().setZoom((double) zoom);
        if (animated)
            activity.mapOsm.getController().animateTo(new org.osmdroid.util.GeoPoint(newLat, newLng));
        else
            activity.mapOsm.getController().setCenter(new org.osmdroid.util.GeoPoint(newLat, newLng));
    }

    @Override
    public void setCenter(double newLat, double newLng) {
        activity.mapOsm.getController().setCenter(new org.osmdroid.util.GeoPoint(newLat, newLng));
    }

    @Override
    public void setMapObjects(ArrayList<GeocodeResult> objects) {
        Drawable d = activity.getResources().getDrawable(R.drawable.placemark);
        // Earlier results are removed first, so only the given objects show.
        activity.mapOsm.getOverlays().removeAll(markers);
        markers.clear();
        for (int i = 0; i < objects.size(); i++) {
            Marker marker = new Marker(activity.mapOsm);
            marker.setPosition(new org.osmdroid.util.GeoPoint(objects.get(i).lat, objects.get(i).lon));
            marker.setIcon(d);
            marker.setTitle(objects.get(i).title);
            markers.add(marker);
            activity.mapOsm.getOverlays().add(marker);
            // Only the first result recenters the map and opens its title.
            if (i == 0) {
                activity.mapOsm.getController().animateTo(marker.getPosition());
                marker.showInfoWindow();
            }
        }
        // Redraws at once, so the removals show even when the list is empty.
        activity.mapOsm.invalidate();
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
        // The user's location from the location overlay, not the map center.
        org.osmdroid.util.GeoPoint loc = activity.overlay.getMyLocation();
        // Null until the overlay has a location fix.
        if (loc == null) return null;
        return new GeoPoint(loc.getLatitude(), loc.getLongitude());
    }
}
