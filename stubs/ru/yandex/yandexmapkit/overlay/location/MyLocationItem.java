// Stand-in for the Yandex MapKit class of the same name, which no registry serves: the item at the
// user's location.
package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationItem extends OverlayItem {

    public MyLocationItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);
    }
}
