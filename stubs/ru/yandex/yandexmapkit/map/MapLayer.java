// Stand-in for the Yandex MapKit class of the same name, which no registry serves: one of the map's layers.
package ru.yandex.yandexmapkit.map;

public class MapLayer {
    public final String requestName;

    public MapLayer(String requestName) {
        this.requestName = requestName;
    }
}
