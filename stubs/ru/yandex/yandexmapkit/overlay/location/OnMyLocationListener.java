// Stand-in for the Yandex MapKit interface of the same name, which no registry serves.
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem myLocation);
}
