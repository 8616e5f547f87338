// Stand-in for the Yandex MapKit tile, which no registry serves, with the members that the road
// renderer calls under the names that it calls them: a tile's position and zoom, the tile size,
// the line scale, the high-density flag and each layer's data for the tile.
package ru.yandex.yandexmapkit.map;

import java.util.HashMap;
import java.util.Map;

import unnamed.LayerData;
import unnamed.TileLayer;

public class Tile {
    public final int i;
    public final int j;
    public final int zoom;
    private final Map<TileLayer, LayerData> data = new HashMap<>();

    public Tile(int i, int j, int zoom) {
        this.i = i;
        this.j = j;
        this.zoom = zoom;
    }

    /** Tile size in pixels. */
    public static float m() {
        return 256F;
    }

    /** Scale of line coordinates to tile pixels, against that of bounding boxes. */
    public static float o() {
        return 1F;
    }

    /** Whether lines are drawn for a high-density screen. */
    public static boolean p() {
        return false;
    }

    /** The layer's data for this tile, made by the layer on first use. */
    public LayerData b(TileLayer layer) {
        LayerData d = data.get(layer);
        if (d == null) {
            d = layer.createData();
            data.put(layer, d);
        }
        return d;
    }
}
