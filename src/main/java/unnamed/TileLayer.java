/*
 * Contract for a layer drawn onto map tiles: per-tile state from createData, a redraw check,
 * drawing, visibility and a stacking level.
 */
package unnamed;

import android.graphics.Canvas;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * A layer drawn onto map tiles. LayerLevelComparator orders layers by getLevel.
 */
public interface TileLayer
{
    LayerData createData();

    boolean needsUpdate(Tile tile);

    boolean draw(Tile tile, Canvas canvas);

    boolean isVisible();

    byte getLevel();
}
