// Stand-in for the Yandex MapKit class of the same name, which no registry serves: keeps the map's
// centre, zoom and layer, and converts between screen pixels and GeoPoints with Web Mercator
// (256-pixel tiles).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 17;

    final MapView mapView;
    private final List<MapLayer> layers = Arrays.asList(new MapLayer("map"), new MapLayer("sat,skl"), new MapLayer("pmap"));
    private final List<OnMapListener> listeners = new ArrayList<>();
    private final OverlayManager overlayManager;
    MapLayer currentLayer = layers.get(0);
    BalloonItem balloon;
    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = MIN_ZOOM;

    MapController(MapView mapView) {
        this.mapView = mapView;
        overlayManager = new OverlayManager(this);
    }

    public List getListMapLayer() {
        return layers;
    }

    public void setCurrentMapLayer(MapLayer layer) {
        currentLayer = layer;
        notifyRepaint();
    }

    public void addMapListener(OnMapListener listener) {
        listeners.add(listener);
    }

    /**
     * Does nothing in this stub; MapKit's controller shows or hides the scale view.
     */
    public void showScaleView(boolean show) {
    }

    /**
     * Does nothing in this stub; MapKit's controller shows or hides the traffic jams button.
     */
    public void showJamsButton(boolean show) {
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void notifyRepaint() {
        mapView.postInvalidate();
    }

    /**
     * Always false in this stub, unlike MapKit, whose controller reports whether the map is in
     * night mode; NightModeController overrides it.
     */
    public boolean isNightMode() {
        return false;
    }

    public int getZoomMax() {
        return MAX_ZOOM;
    }

    public float getZoomCurrent() {
        return zoom;
    }

    /**
     * Jumps straight to the point in this stub, where MapKit animates the move.
     */
    public void setPositionAnimationTo(GeoPoint point) {
        setPositionNoAnimationTo(point, zoom);
    }

    public void setPositionAnimationTo(GeoPoint point, float zoom) {
        setPositionNoAnimationTo(point, zoom);
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        setPositionNoAnimationTo(point, zoom);
    }

    public void setPositionNoAnimationTo(GeoPoint point, float zoom) {
        center = new GeoPoint(point.getLat(), point.getLon());
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        moved();
    }

    public void showBalloon(BalloonItem balloon) {
        this.balloon = balloon;
        notifyRepaint();
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double size = worldSize();
        return new ScreenPoint((float) (mercatorX(point.getLon(), size) - mercatorX(center.getLon(), size) + mapView.getWidth() / 2.0),
                (float) (mercatorY(point.getLat(), size) - mercatorY(center.getLat(), size) + mapView.getHeight() / 2.0));
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        double size = worldSize();
        double x = point.getX() - mapView.getWidth() / 2.0 + mercatorX(center.getLon(), size);
        double y = point.getY() - mapView.getHeight() / 2.0 + mercatorY(center.getLat(), size);
        double lon = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new GeoPoint(lat, lon);
    }

    /** Moves the centre by a drag of dx, dy pixels. */
    void scrollBy(float dx, float dy) {
        center = getGeoPoint(new ScreenPoint(mapView.getWidth() / 2F - dx, mapView.getHeight() / 2F - dy));
        moved();
    }

    private void moved() {
        for (OnMapListener l : listeners)
            l.onMapActionEvent(new MapEvent(MapEvent.MSG_MOVED));
        notifyRepaint();
    }

    private double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    private static double mercatorX(double lon, double size) {
        return (lon + 180) / 360 * size;
    }

    private static double mercatorY(double lat, double size) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * size;
    }
}
