package unnamed;

import java.util.Comparator;

class LayerLevelComparator
    implements Comparator
{

    LayerLevelComparator()
    {
    }

    /**
     * Ascending by getLevel(); equal levels return 0, so their relative order is left to the sort.
     */
    public int compareLevels(TileLayer tilelayer, TileLayer tilelayer1)
    {
        if(tilelayer.getLevel() < tilelayer1.getLevel())
            return -1;
        return tilelayer.getLevel() > tilelayer1.getLevel() ? 1 : 0;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareLevels((TileLayer)obj, (TileLayer)obj1);
    }
}
