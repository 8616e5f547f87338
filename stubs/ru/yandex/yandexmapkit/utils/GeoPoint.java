// Stand-in for the Yandex MapKit class of the same name, which no registry serves: a plain latitude and longitude pair.
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {
    private double lat;
    private double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
