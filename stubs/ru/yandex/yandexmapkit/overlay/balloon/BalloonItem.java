// Stand-in for the Yandex MapKit class of the same name, which no registry serves: a text shown
// over a point of the map.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
    private final GeoPoint geoPoint;
    private String text = "";

    public BalloonItem(Context context, GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
