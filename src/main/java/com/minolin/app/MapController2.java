package com.minolin.app;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * What MainActivity and its tasks ask of the map, whichever backend shows it. getZoom and
 * getMinZoom give the view's width and height in pixels, getRotation the zoom level, and getCenter
 * the user's location, or null when it is not known.
 */
public interface MapController2 {
    void clearOverlays();

    GeoPoint pixelsToGeoPoint(float x, float y);

    int getZoom();

    int getMinZoom();

    float getRotation();

    float getScale();

    ScreenPoint geoToScreenPoint(double lat, double lng);

    void moveTo(double newLat, double newLng, float zoom, boolean animated);

    void setCenter(double newLat, double newLng);

    void setMapObjects(ArrayList<GeocodeResult> objects);

    void invalidateMap();

    float getLatSpan();

    GeoPoint getCenter();
}
