// Stand-in for the Yandex MapKit helper of the same name, which no registry serves, with the members
// that the road renderer calls under the names that it calls them.
package ru.yandex.yandexmapkit.utils;

import ru.yandex.yandexmapkit.map.Tile;

public final class Utils {

    private Utils() {
    }

    /** The float written in chars from offset, length chars long. */
    public static float a(char[] chars, int offset, int length) {
        return Float.parseFloat(new String(chars, offset, length).trim());
    }

    /** Rounds to the nearest int. */
    public static int a(float value) {
        return Math.round(value);
    }

    /** Absolute value. */
    public static int a(int value) {
        return value < 0 ? -value : value;
    }

    /** Whether the rectangle at (x, y), width by height pixels, meets the tile being drawn. */
    public static boolean a(int x, int y, int width, int height) {
        int size = (int) Tile.m();
        return x < size && y < size && x + width > 0 && y + height > 0;
    }
}
