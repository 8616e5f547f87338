// Stand-in for the Yandex MapKit class of the same name, which no registry serves: a drawable at a
// point of the map, with an optional balloon.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayItem {
    GeoPoint geoPoint;
    Drawable drawable;
    byte priority;
    int offsetY;
    BalloonItem balloonItem;
    ScreenPoint screenPoint;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }
}
