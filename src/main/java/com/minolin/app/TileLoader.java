/*
 * Walks the tile grid that covers a box and asks the places API for each tile not yet cached. The
 * parsed places are merged into one list. Each fetched tile is appended to tiles, which grows over
 * every call and is handed out by getTiles.
 */
package com.minolin.app;

import java.util.ArrayList;

import com.oa.ng.minolin.tiles.TileCounter;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Loads the places of a box tile by tile: the Web-Mercator tiles two zoom levels above the map's
 * that cover the box, each asked of the places API once; tiles saved earlier are skipped.
 */
public class TileLoader {
    TileCacheDb placeSaver;
    ArrayList<PlaceInfo> tiles = new ArrayList<>();

    TileLoader(TileCacheDb placeSaver) {
        this.placeSaver = placeSaver;
    }

    /**
     * Throws CustomException with the error text when a request or its parse fails.
     */
    ArrayList<Place> fetchTiles(GeoPoint from, GeoPoint to, int zoom) throws CustomException {
        SettingsManager settings = SettingsManager.instance;
        ArrayList<Place> places = new ArrayList<>();
        // Map zoom 15 reads tiles at 13, and map zoom 0 or 1 is clamped to tile zoom 0.
        int z = Math.max(zoom - 2, 0);
        int x0 = TileCounter.lonToTileX(from.getLon(), z);
        // from is the north-west corner and to the south-east one. The column count wraps when the
        // box crosses the 180th meridian.
        int columns = TileCounter.columns(to.getLon(), from.getLon(), z);
        for (int i = 0; i < columns; i++) {
            // Keeps x inside 0..2^z−1: at z 2 with x0 3, the second column is 0.
            int x = (x0 + i) % (1 << z);
            for (int y = TileCounter.latToTileY(from.getLat(), z); y <= TileCounter.latToTileY(to.getLat(), z); y++) {
                PlaceInfo tile = new PlaceInfo(x, y, z);
                // A non-zero save time means the tile was stored earlier, so it costs no request.
                if (placeSaver.getSaveTime(tile) != 0)
                    continue;
                GeoPoint topLeft = new GeoPoint(TileCounter.tileYToLat(y, z), TileCounter.tileXToLon(x, z));
                GeoPoint bottomRight = new GeoPoint(TileCounter.tileYToLat(y + 1, z), TileCounter.tileXToLon(x + 1, z));
                String url = PlaceLoader.buildAreaUrl(settings.context, topLeft, bottomRight, true, settings);
                ApiResponse response = HttpHelper.fetch(url, "", "SendWiki:", "text", true, null);
                // An error text or a reached key limit stops the whole walk.
                if (!response.errorMessage.equals("") || settings.checkKeyLimit(response))
                    throw new CustomException(response.errorMessage);
                PlaceLoader.parseFoundPlaces(response, places);
                // A tile is recorded only after its places were parsed.
                tiles.add(tile);
            }
        }
        return places;
    }

    /**
     * Returns the live list, not a copy, and it holds the tiles from all earlier calls.
     */
    ArrayList<PlaceInfo> getTiles() {
        return tiles;
    }
}
