/*
 * Orders tile layers by ascending level through an unchecked cast of each argument, so a
 * non-TileLayer argument throws ClassCastException.
 */
package unnamed;

import java.util.Comparator;

class LayerLevelComparator
    implements Comparator
{

    LayerLevelComparator()
    {
    }

    public int compareLevels(TileLayer a, TileLayer b)
    {
        if(a.getLevel() < b.getLevel())
            return -1;
        return a.getLevel() > b.getLevel() ? 1 : 0;
    }

    @Override
    public int compare(Object a, Object b)
    {
        return compareLevels((TileLayer)a, (TileLayer)b);
    }
}
