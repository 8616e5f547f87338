// Stand-in for the Yandex MapKit class of the same name, which no registry serves: what the map tells its listeners.
package ru.yandex.yandexmapkit.map;

public class MapEvent {
    public static final int MSG_MOVED = 1;
    private final int msg;

    public MapEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
