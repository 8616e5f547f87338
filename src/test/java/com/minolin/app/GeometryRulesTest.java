/*
 * Checks the geometry rules of the places layer with native Robolectric graphics: which polygon a
 * tapped point falls into, which short path steps are dropped, and how many tiles a box spans.
 * polygon builds a Place the way the parsers store one, as a closed ring of edges plus its
 * bounding box. select gives a bare MainActivity those places and runs AreaSelector.configure at
 * the pixel that the point maps to. The fixed projection in ORIGIN_LAT, SCALE_X and SCALE_Y is
 * shared by select and buildPath, so pixel sizes in the asserts are predictable.
 * AreaSelector.selected is static, so select reads it right after its own configure call.
 */
package com.minolin.app;

import static org.junit.Assert.*;

import android.graphics.Path;
import android.graphics.RectF;

import com.oa.ng.minolin.tiles.TileCounter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.utils.GeoPoint;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryRulesTest {
    // 100 pixels a degree, y growing southwards from latitude 1.
    static final double ORIGIN_LAT = MapRenderTask.mercatorLat(1), SCALE_X = 1e-4, SCALE_Y = -1e-4;

    /** A place with the given (lon, lat) vertices, stored as edges the way the parsers store them. */
    static Place polygon(long id, double... lonLat) {
        Place p = new Place();
        p.id = id;
        // The bounds start inverted so that the first vertex replaces all four through max and
        // min.
        p.north = -90;
        p.south = 90;
        p.east = -180;
        p.west = 180;
        int n = lonLat.length / 2;
        for (int i = 0; i < n; i++) {
            Place.PolygonPoint e = new Place.PolygonPoint();
            e.x1 = lonLat[2 * i];
            e.y1 = lonLat[2 * i + 1];
            // The modulo wraps the last edge back to the first vertex; with four vertices (eight
            // numbers), i = 3 reads indices 8 % 8 = 0 and 9 % 8 = 1.
            e.x2 = lonLat[(2 * i + 2) % lonLat.length];
            e.y2 = lonLat[(2 * i + 3) % lonLat.length];
            p.points.add(e);
            // Only the start of each edge feeds the bounds, which is enough because every vertex
            // starts exactly one edge.
            p.north = Math.max(p.north, e.y1);
            p.south = Math.min(p.south, e.y1);
            p.east = Math.max(p.east, e.x1);
            p.west = Math.min(p.west, e.x1);
        }
        return p;
    }

    static Place select(ArrayList<Place> places, double lon, double lat) {
        return select(places, false, lon, lat);
    }

    /** With shifted set, the view crosses ±180° and shows negative longitudes 360 further east. */
    static Place select(ArrayList<Place> places, boolean shifted, double lon, double lat) {
        MainActivity a = new MainActivity();
        a.places = places;
        a.lonShifted = shifted;
        // When shifted, a negative longitude gains 360, so -179.5 becomes 180.5 and x = 180.5 ×
        // 1e6 × 1e-4 = 18050, inside a place stored from 179 to 181; the int cast truncates.
        int x = (int) ((shifted && lon < 0 ? lon + 360 : lon) * 1e6 * SCALE_X);
        int y = (int) ((MapRenderTask.mercatorLat(lat) - ORIGIN_LAT) * 1e6 * SCALE_Y);
        // The point is given twice, as a GeoPoint and as its pixel under the shared projection;
        // the choice comes back only through the static AreaSelector.selected.
        new AreaSelector().configure(new GeoPoint(lat, lon), x, y, a, 0, ORIGIN_LAT, SCALE_X, SCALE_Y);
        return AreaSelector.selected.area;
    }

    @Test
    public void theSmallestPlaceAroundThePointIsSelected() {
        // A U shape: the unit square with a notch from x 0.3 to 0.7 cut down to y 0.3; the small
        // rectangle lies wholly inside its left arm.
        Place u = polygon(1, 0, 0, 0, 1, 0.3, 1, 0.3, 0.3, 0.7, 0.3, 0.7, 1, 1, 1, 1, 0);
        Place small = polygon(2, 0.05, 0.5, 0.05, 0.7, 0.25, 0.7, 0.25, 0.5);
        ArrayList<Place> places = new ArrayList<>();
        places.add(small);
        places.add(u);
        // (0.15, 0.6) lies in both polygons, and the smaller one wins.
        assertSame(small, select(places, 0.15, 0.6));
        // Below the small rectangle only the U's base contains the point, and (0.85, 0.9) lies in
        // its right arm.
        assertSame(u, select(places, 0.15, 0.2));
        assertSame(u, select(places, 0.85, 0.9));
        // The notch of the U and the world outside it are not inside.
        assertNull(select(places, 0.5, 0.6));
        assertNull(select(places, 1.5, 0.5));
    }

    @Test
    public void acrossThe180thMeridianThePointIsShiftedLikeThePlaces() {
        // loadAreas has added 360 to the negative longitudes of this place, 179 to -179.
        ArrayList<Place> places = new ArrayList<>();
        // Stored longitudes run from 179 to 181, so the box spans the meridian.
        places.add(polygon(3, 179, 0, 181, 0, 181, 1, 179, 1));
        // Shifted, -179.5 becomes 180.5 and lies inside; 179.5 needs no shift.
        assertNotNull(select(places, true, -179.5, 0.5));
        assertNotNull(select(places, true, 179.5, 0.5));
        // Without the shift, -179.5 stays far west of 179 and matches nothing.
        assertNull(select(places, false, -179.5, 0.5));
    }

    @Test
    public void pathsLeaveOutStepsOfFivePixelsOrLess() {
        // Each side is 0.02 degrees, which is 2 pixels, so every step is dropped and no path is
        // built.
        Path tiny = MapRenderTask.buildPath(polygon(1, 0, 0, 0.02, 0, 0.02, 0.02), 0, ORIGIN_LAT, SCALE_X, SCALE_Y);
        assertNull(tiny);
        // The first step of 0.01 degrees is only 1 pixel and is dropped; the rest is a 1-degree
        // square, 100 pixels a side.
        Path square = MapRenderTask.buildPath(polygon(2, 0, 0, 0.01, 0, 1, 0, 1, 1, 0, 1), 0, ORIGIN_LAT, SCALE_X, SCALE_Y);
        RectF bounds = new RectF();
        square.computeBounds(bounds, true);
        assertEquals(0, bounds.left, 0.5);
        assertEquals(100, bounds.right, 0.5);
        assertEquals(100, bounds.bottom - bounds.top, 0.5);
    }

    @Test
    public void tilesAreCountedAcrossZoomsAndThe180thMeridian() {
        // One tile at zoom 0, then two columns by two rows at zooms 1 and 2.
        assertEquals(9, TileCounter.countTiles(0, 2, 0.1, -0.1, -179.9, 179.9));
        // A box one ten-thousandth of a degree across stays inside a single zoom-15 tile.
        assertEquals(1, TileCounter.countTiles(15, 15, 55.7301, 55.7300, 37.6001, 37.6000));
        // East 180 and west -180 at zoom 1 take in both columns, and 85 to -85 takes both rows,
        // giving 4.
        assertEquals(4, TileCounter.countTiles(1, 1, 85, -85, 180, -180));
    }
}
