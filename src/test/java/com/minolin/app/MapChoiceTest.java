/*
 * Checks the map-choice screen and what MainActivity does with a choice. The list marks the
 * current map, and picking a row stores the map type and name through SettingsManager. On return,
 * the main screen swaps in the matching map view or tile source. choose plays out leaving the main
 * screen for the list and coming back: the main activity is paused and stopped, the list is built
 * and clicked, then main restarts so that its resume reads the new setting. On an xhdpi screen,
 * tile() decodes a 256-pixel PNG through a source to show that the scaled sources draw their tiles
 * at 512.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oa.ng.minolin.tiles.ScaledBingMapTileSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class MapChoiceTest extends AppTestBase {

    /** Opens the map list from the main screen, picks the row and comes back to the main screen. */
    static MapSelActivity choose(ActivityController<MainActivity> main, int row) {
        main.pause().stop();
        MapSelActivity sel = Robolectric.buildActivity(MapSelActivity.class).setup().get();
        ListView lv = sel.findViewById(R.id.mapsellist);
        shadowOf(lv).performItemClick(row);
        // An item click both stores the choice and finishes the list screen.
        assertTrue(sel.isFinishing());
        // Restarting and resuming main is the point where it picks up the new map.
        main.restart().start().resume();
        return sel;
    }

    @Test
    public void theChosenMapIsSavedAndTheMainScreenRebuildsOnIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        main.pause().stop();
        MapSelActivity sel = Robolectric.buildActivity(MapSelActivity.class).setup().get();
        ListView lv = sel.findViewById(R.id.mapsellist);
        // Eight maps are listed, and with nothing chosen yet only row 5, OpenStreetMap, has its
        // radio checked.
        assertEquals(8, lv.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            ViewGroup row = (ViewGroup) lv.getAdapter().getView(i, null, lv);
            assertEquals(i == 5, ((RadioButton) row.findViewById(R.id.map_flag)).isChecked());
        }
        assertEquals("OpenStreetMap", ((TextView) lv.getAdapter().getView(5, null, lv).findViewById(R.id.map_name)).getText());
        main.restart().start().resume();

        choose(main, 0);
        // Row 0 sets map type 1 and replaces the osmmap view with the mapyandex view.
        assertEquals(1, SettingsManager.mapType);
        assertNotNull(a.findViewById(R.id.mapyandex));
        assertNull(a.findViewById(R.id.osmmap));
        // Clearing the static name and reloading proves that "map" was written to storage, not
        // only kept in the field.
        SettingsManager.mapName = "";
        settings().loadSettings();
        assertEquals("map", SettingsManager.mapName);
        // The places layer draws on this map too.
        a.mapProvider.moveTo(55.729, 37.602, 15, false);
        draw(a);
        // requestedTopLeft is set once the places layer asks for the places in view, here on the
        // map of type 1.
        waitFor(() -> a.requestedTopLeft != null);

        choose(main, 7);
        // Row 7 gives map type 2 with a tile source in the AerialWithLabels style; row 3 gives the
        // source named GMAPN.
        assertEquals(2, SettingsManager.mapType);
        assertNull(a.findViewById(R.id.mapyandex));
        assertEquals("AerialWithLabels", ((ScaledBingMapTileSource) a.mapOsm.getTileProvider().getTileSource()).getStyle());

        choose(main, 3);
        assertEquals("GMAPN", a.mapOsm.getTileProvider().getTileSource().name());
    }

    static Bitmap tile(OnlineTileSourceBase source, int size) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank ARGB bitmap of size × size is encoded as PNG bytes, so getDrawable receives the
        // same input a downloaded tile would give it.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return ((BitmapDrawable) source.getDrawable(new ByteArrayInputStream(png.toByteArray()))).getBitmap();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void onDenseScreensTheScaledSourcesAskForLargerTilesAndDrawThemAt512() throws Exception {
        // The tile index holds zoom 4, x 3 and y 5; the URLs below show how each source orders
        // them.
        long index = MapTileIndex.getTileIndex(4, 3, 5);
        OnlineTileSourceBase osm = (OnlineTileSourceBase) startMain().mapOsm.getTileProvider().getTileSource();
        // The pattern accepts any of three subdomains and keeps zoom, x and y in path order.
        assertTrue(osm.getTileURLString(index).matches("http://[abc]\\.tile\\.openstreetmap\\.org/4/3/5\\.png"));
        assertEquals(512, osm.getTileSizePixels());
        // A 256-pixel tile comes back scaled to 512, the size the source reports.
        assertEquals(512, tile(osm, 256).getHeight());

        saveSetting("custmapname", "gmap");
        // Each startMain builds a fresh activity that reads the saved custmapname, so each source
        // is fetched from a new map view.
        OnlineTileSourceBase gmap = (OnlineTileSourceBase) startMain().mapOsm.getTileProvider().getTileSource();
        // scale=2 asks the server for double-resolution tiles.
        assertEquals("https://mt0.google.com/vt/lyrs=m&scale=2&x=3&y=5&z=4", gmap.getTileURLString(index));

        saveSetting("custmapname", "bmap");
        OnlineTileSourceBase bmap = (OnlineTileSourceBase) startMain().mapOsm.getTileProvider().getTileSource();
        assertEquals(512, bmap.getTileSizePixels());
        assertEquals(512, tile(bmap, 256).getWidth());
    }
}
