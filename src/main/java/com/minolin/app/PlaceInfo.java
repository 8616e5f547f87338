/*
 * One tile's column, row and zoom, recorded by TileLoader and looked up in the tile cache.
 */
package com.minolin.app;

/**
 * A Web-Mercator map tile whose places were loaded.
 */
public class PlaceInfo {
    int x;
    int y;
    int zoom;

    PlaceInfo(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
}
