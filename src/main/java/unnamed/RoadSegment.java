package unnamed;

/**
 * One road line. points holds x, y pairs in the units of zoom 23 with 128 per tile step, and
 * coordinateCount counts the ints used; min and max give its bounding box. styles caches what
 * StyleParser.selectStyles returned for it.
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
