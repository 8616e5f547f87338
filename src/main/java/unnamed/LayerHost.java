/*
 * Separates road drawing from where its data lives: any class that implements these four getters
 * can host the road layer.
 */
package unnamed;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.Tile;

/**
 * What RoadRenderer draws from, handed in by its caller: the roads of a tile, the parsed styles,
 * the map controller for the night mode, and whether the layer shows.
 */
public interface LayerHost
{
    TileRoads getRoads(Tile tile);

    StyleParser getStyleParser();

    MapController getMapController();

    boolean isVisible();
}
