/*
 * Turns the mapsforge view's state into the answers MapController2 asks for. origin works out the
 * current Mercator map size and the map pixel at the view's top left. Both coordinate conversions
 * build on origin, so they agree with the position the view draws next. Geocoder results become
 * Marker layers kept in markers, so the next call can remove them. The offset and invalidate calls
 * are no-ops for this view.
 */
package com.minolin.app;

import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.ArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Adapts MainActivity's mapsforge view to MapController2. Geocoder results are shown as markers
 * with their titles, and the user's location comes from a LocationProvider of its own.
 */
public class MapsforgeMapAdapter implements MapController2 {

    MainActivity activity;
    ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Started in the constructor; afterwards it is only read through getLastKnownLocation.
     */
    LocationProvider locationProvider;

    public MapsforgeMapAdapter(MainActivity a) {
        this.activity = a;
        locationProvider = new LocationProvider(activity.appContext);
        locationProvider.startLocationProvider(null);
    }

    @Override
    public void repaint() {
        // Redraws every layer, the places overlay among them.
        activity.mapsforgeView.getLayerManager().redrawLayers();
    }

    /**
     * The map size in pixels and the map pixel at the view's top left, for the position that the
     * view is drawn for next.
     */
    double[] origin() {
        // Mercator pixels at zoom z span tileSize × 2^z, so tile size 256 at zoom 2 gives 1024.
        MapPosition pos = activity.mapsforgeView.getModel().mapViewPosition.getMapPosition();
        long mapSize = MercatorProjection.getMapSize(pos.zoomLevel, activity.mapsforgeView.getModel().displayModel.getTileSize());
        // The centre pixel minus half the view. Longitude 0 at zoom 2 is pixel x 512, so in an
        // 800-pixel-wide view the left edge is map pixel 112.
        return new double[] {mapSize,
                MercatorProjection.longitudeToPixelX(pos.latLong.longitude, mapSize) - activity.mapsforgeView.getWidth() / 2.0,
                MercatorProjection.latitudeToPixelY(pos.latLong.latitude, mapSize) - activity.mapsforgeView.getHeight() / 2.0};
    }

    @Override
    public GeoPoint pixelsToGeoPoint(float x, float y) {
        // With map size 1024 and left edge 900, x = 200 gives 1100, which wraps to 76. A sum of
        // -50 gives -50 from the first modulo, and adding 1024 before the second modulo turns it
        // into 974.
        double[] o = origin();
        // Past the dateline x wraps around the world and past a pole y stops at its edge, as on
        // the other maps; the projection refuses pixels outside the map.
        return new GeoPoint(MercatorProjection.pixelYToLatitude(Math.max(0, Math.min(o[0], o[2] + y)), (long) o[0]),
                MercatorProjection.pixelXToLongitude(((o[1] + x) % o[0] + o[0]) % o[0], (long) o[0]));
    }

    @Override
    public int getWidth() {
        return activity.mapsforgeView.getWidth();
    }

    @Override
    public int getHeight() {
        return activity.mapsforgeView.getHeight();
    }

    @Override
    public float getZoomLevel() {
        return activity.mapsforgeView.getModel().mapViewPosition.getZoomLevel();
    }

    @Override
    public float getOffsetY() {
        return 0;
    }

    @Override
    public ScreenPoint geoToScreenPoint(double lat, double lng) {
        double[] o = origin();
        // The inverse of pixelsToGeoPoint but without wrapping or clamping, so a point outside the
        // view gives coordinates outside 0..width or 0..height.
        return new ScreenPoint((float) (MercatorProjection.longitudeToPixelX(lng, (long) o[0]) - o[1]),
                (float) (MercatorProjection.latitudeToPixelY(lat, (long) o[0]) - o[2]));
    }

    @Override
    public void moveTo(double newLat, double newLng, float zoom, boolean animated) {
        // The byte cast drops the fraction of zoom, so 12.7 moves the map to level 12.
        activity.mapsforgeView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(newLat, newLng), (byte) zoom), animated);
    }

    @Override
    public void setCenter(double newLat, double newLng) {
        // Keeps the current zoom and only moves the centre.
        activity.mapsforgeView.getModel().mapViewPosition.setCenter(new LatLong(newLat, newLng));
    }

    @Override
    public void setMapObjects(ArrayList<GeocodeResult> objects) {
        // One drawable serves all markers; each marker gets its own converted bitmap.
        Drawable d = activity.getResources().getDrawable(R.drawable.placemark);
        final Paint textPaint = AndroidGraphicFactory.INSTANCE.createPaint();
        textPaint.setColor(Color.BLACK);
        // 14 is scaled by the screen density, so the text is 28 pixels on a density-2 screen.
        textPaint.setTextSize(14 * activity.getResources().getDisplayMetrics().density);
        // Earlier results are removed first, so only the given objects show.
        for (Marker m : markers)
            activity.mapsforgeView.getLayerManager().getLayers().remove(m);
        markers.clear();
        // With an empty list every earlier marker is removed and the map does not move.
        for (int i = 0; i < objects.size(); i++) {
            // Copied to a final local so the anonymous Marker can draw it.
            final String title = objects.get(i).title;
            // The vertical offset of minus half the drawable's height shifts the icon up by half
            // its height.
            Marker marker = new Marker(new LatLong(objects.get(i).lat, objects.get(i).lon),
                    AndroidGraphicFactory.convertToBitmap(d), 0, -d.getIntrinsicHeight() / 2) {
                @Override
                public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
                    super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
                    // The text anchor is recomputed from this draw call's zoom and top-left point,
                    // because the marker keeps only its geographic position.
                    long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
                    int x = (int) (MercatorProjection.longitudeToPixelX(getPosition().longitude, mapSize) - topLeftPoint.x);
                    int y = (int) (MercatorProjection.latitudeToPixelY(getPosition().latitude, mapSize) - topLeftPoint.y);
                    // The title starts half an icon width right of the point and one icon height
                    // above it.
                    canvas.drawText(title, x + getBitmap().getWidth() / 2, y - getBitmap().getHeight(), textPaint);
                }
            };
            markers.add(marker);
            activity.mapsforgeView.getLayerManager().getLayers().add(marker);
            // Only the first result recenters the map.
            if (i == 0)
                activity.mapsforgeView.getModel().mapViewPosition.animateTo(marker.getPosition());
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
        // The user's last known location, not the map center.
        Location loc = locationProvider.getLastKnownLocation();
        if (loc == null) return null;
        return new GeoPoint(loc.getLatitude(), loc.getLongitude());
    }
}
