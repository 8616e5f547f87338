/*
 * Checks the places layer on the main map. It loads the places in view into tobject and records
 * the fetched tiles in ttiledownloaded. It selects the place under the crosshair and draws it in
 * the chosen colours. Pixels are read from draw(a) through colourAt, which turns a map position
 * into window coordinates. Further tests check that tiles with no places are still recorded, that
 * the longitude scale stays positive across the dateline, and that sourceMode 0 loads by box query
 * without recording tiles.
 */
package com.minolin.app;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.utils.ScreenPoint;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacesOverlayTest extends AppTestBase {

    /** The colour on screen at a map position, a few pixels inside the polygon edge there. */
    static int colourAt(MainActivity a, Bitmap screen, double lat, double lon, int dx) {
        ScreenPoint p = a.mapProvider.geoToScreenPoint(lat, lon);
        int[] at = new int[2];
        a.mapOsm.getLocationInWindow(at);
        // The screen point is relative to the map view, so its window offset is added; dx moves
        // the sample sideways by that many pixels.
        return screen.getPixel(at[0] + (int) p.getX() + dx, at[1] + (int) p.getY());
    }

    @Test
    public void placesInViewAreLoadedStoredDrawnAndSelected() throws Exception {
        // The setting is saved before the activity starts, so the activity reads it on creation.
        saveSetting("custwidth", "4");
        MainActivity a = startLoaded(55.729, 37.602, 15);
        // The two map tiles of zoom 13 that the view meets hold four of the places.
        assertEquals(4, DatabaseUtils.queryNumEntries(settings().database, "tobject"));
        assertEquals(2, DatabaseUtils.queryNumEntries(settings().database, "ttiledownloaded"));
        // Selection happens during drawing, so the map is drawn again until a place is selected.
        waitFor(() -> { draw(a); return AreaSelector.selected.area != null; });
        // The place under the crosshair is selected.
        assertEquals("Central Park", AreaSelector.selected.area.title);

        // Before any colour is chosen, the edge at this point draws red.
        int red = colourAt(a, draw(a), 55.729, 37.5960, 1);
        assertTrue(Color.red(red) > 200 && Color.blue(red) < 100);
        // The colour chosen in the view settings shows once the main screen is back.
        ((android.widget.Spinner) Robolectric.buildActivity(ViewCustActivity.class).setup().get().findViewById(R.id.color_spinner)).setSelection(1);
        Bitmap screen = draw(a);
        int edge = colourAt(a, screen, 55.729, 37.5960, 1);
        assertTrue(Color.blue(edge) > 200 && Color.red(edge) < 100);
        // The selected place is filled faintly; outside it the map shows.
        int inside = colourAt(a, screen, 55.729, 37.600, 0);
        int outside = colourAt(a, screen, 55.7325, 37.602, 0);
        assertTrue(Color.blue(inside) > Color.red(inside) + 20);
        // Outside the polygon the red and blue channels keep the map's own relation, red about 9
        // above blue within 3, so no fill reaches there.
        assertEquals(Color.red(outside), Color.blue(outside) + 9, 3);
    }

    @Test
    public void tilesWithoutNewPlacesAreRememberedToo() throws Exception {
        savePosition(55.60, 37.30, 15);
        MainActivity a = startMain();
        draw(a);
        waitFor(() -> a.requestedTopLeft != null);
        assertEquals(0, DatabaseUtils.queryNumEntries(settings().database, "tobject"));
        // A view with no places still records its two tiles, so they are marked as fetched.
        assertEquals(2, DatabaseUtils.queryNumEntries(settings().database, "ttiledownloaded"));
    }

    @Test
    public void acrossTheDatelineTheTapScaleStaysPositive() {
        // Offline, so nothing is loaded; the view sits on the 180th meridian.
        saveSetting("online", "false");
        savePosition(0, 180, 10);
        MainActivity a = startMain();
        draw(a);
        a.mapOverlayRenderer.updateViewport();
        // The view wraps, so minLon lies east of the bottom-right longitude, yet lonScale must
        // stay positive.
        assertTrue(a.mapOverlayRenderer.minLon > a.mapOverlayRenderer.bottomRight.getLon());
        assertTrue(a.mapOverlayRenderer.lonScale > 0);
    }

    @Test
    public void theBoxQueryLoadsThePlacesWhenSourceModeIs0() throws Exception {
        // The static sourceMode is set before the activity starts, so it is in force for the first
        // load.
        SettingsManager.sourceMode = 0;
        savePosition(55.729, 37.602, 15);
        MainActivity a = startMain();
        draw(a);
        waitFor(() -> a.requestedTopLeft != null);
        assertEquals(2, DatabaseUtils.queryNumEntries(settings().database, "tobject"));
        // Places loaded by box query leave no rows in ttiledownloaded.
        assertEquals(0, DatabaseUtils.queryNumEntries(settings().database, "ttiledownloaded"));
    }
}
