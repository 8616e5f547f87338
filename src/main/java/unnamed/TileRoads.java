/*
 * Plain data holder with no methods; nightMode is package-private, unlike the public version, zoom
 * and segment fields.
 */
package unnamed;

/**
 * The road segments of one tile, with the version and zoom of the data they come from, and the
 * night mode their cached styles were chosen in.
 */
public class TileRoads
{
    public int version;
    public int zoom;
    boolean nightMode;
    public int segmentCount;
    public RoadSegment segments[];
}
