/*
 * Lets map code drive either the osmdroid or the mapsforge view through one set of calls.
 * Coordinates cross it as yandexmapkit GeoPoint and ScreenPoint values, whichever view is active.
 */
package com.minolin.app;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * What MainActivity and its tasks ask of the map, whichever backend shows it. getWidth and
 * getHeight give the view's size in pixels, and getMyLocation the user's location, or null when
 * it is not known.
 */
public interface MapController2 {
    void repaint();

    /**
     * x and y are pixels from the view's top left, the same space that geoToScreenPoint returns.
     */
    GeoPoint pixelsToGeoPoint(float x, float y);

    int getWidth();

    int getHeight();

    float getZoomLevel();

    float getOffsetY();

    ScreenPoint geoToScreenPoint(double lat, double lng);

    /**
     * zoom is a map zoom level; the mapsforge adapter drops its fraction.
     */
    void moveTo(double newLat, double newLng, float zoom, boolean animated);

    void setCenter(double newLat, double newLng);

    void setMapObjects(ArrayList<GeocodeResult> objects);

    void invalidateMap();

    float getOffsetX();

    GeoPoint getMyLocation();
}
