// Stand-in for the Yandex MapKit class of the same name, which no registry serves: a plain pixel position.
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {
    private float x;
    private float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
