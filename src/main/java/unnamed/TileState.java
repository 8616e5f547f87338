/*
 * LayerData that records a mutable version and zoom; the constructor ignores its layer argument,
 * and version stays -1 until setVersion is called.
 */
package unnamed;

/**
 * The roads version and zoom a tile was last drawn from. A version of -1 means nothing was drawn.
 */
public class TileState extends LayerData
{
    private int version = -1;
    public int zoom;

    TileState(TileLayer layer)
    {
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }
}
