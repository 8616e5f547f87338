/*
 * Plain data holder for one road polyline with no behaviour of its own; TileRoads keeps an array
 * of these for each tile.
 */
package unnamed;

/**
 * One road line. points holds x, y pairs and coordinateCount counts the ints used; min and max
 * give their bounding box. styles caches what StyleParser.selectStyles returned for it.
 */
public class RoadSegment
{
    public int styleId;
    public float speed;
    public int widthClass;
    public int minX, minY, maxX, maxY;
    public int points[];
    public int coordinateCount;
    LineStyle styles[];
}
