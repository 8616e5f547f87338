// Stand-in for the Yandex MapKit interface of the same name, which no registry serves.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent mapEvent);
}
