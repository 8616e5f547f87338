package unnamed;

/**
 * The road segments of one tile, with the version and zoom of the data they come from.
 */
public class TileRoads
{
    public int version;
    public int zoom;
    public int segmentCount;
    public RoadSegment segments[];
}
