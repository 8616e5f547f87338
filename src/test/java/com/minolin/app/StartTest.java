/*
 * Checks what MainActivity does with the saved map position, using AppTestBase helpers to store a
 * position, start the activity and reach the settings database. One test stores a position and
 * reads it back from mapOsm. It then moves the map and stops the activity to see the new position
 * written back. The other test starts with no stored position under a German locale.
 */
package com.minolin.app;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class StartTest extends AppTestBase {

    @Test
    public void opensTheStoredMapAtTheSavedPositionAndSavesItOnStop() throws Exception {
        // The application's start-up has already brought up ACRA before any activity is built.
        assertTrue(ACRA.INSTANCE.isInitialised());
        savePosition(55.729, 37.602, 15);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals("osm", SettingsManager.mapName);
        assertEquals("OSM", a.mapOsm.getTileProvider().getTileSource().name());
        assertEquals(55.729, a.mapOsm.getMapCenter().getLatitude(), 1e-4);
        assertEquals(37.602, a.mapOsm.getMapCenter().getLongitude(), 1e-4);
        assertEquals(15, a.mapOsm.getZoomLevelDouble(), 1e-6);

        a.mapProvider.moveTo(55.74, 37.62, 14, false);
        draw(a);
        // The table is read only after pause and stop have run, which is where the new position
        // must be saved for the checks below to pass.
        c.pause().stop();
        Cursor cur = settings().database.query("tlocation", null, null, null, null, null, null);
        assertTrue(cur.moveToFirst());
        assertEquals(55.74, cur.getDouble(cur.getColumnIndex("lat")), 1e-4);
        assertEquals(37.62, cur.getDouble(cur.getColumnIndex("lon")), 1e-4);
        // Zoom is a float column, read back with getFloat; the 14 passed to moveTo comes back as
        // 14.
        assertEquals(14, cur.getFloat(cur.getColumnIndex("zoom")), 1e-4);
        cur.close();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void withoutASavedPositionOpensAtTheCentreOfTheLocalesCountry() {
        MainActivity a = startMain();
        assertEquals(52.5167, a.mapOsm.getMapCenter().getLatitude(), 1e-3);
        assertEquals(13.4, a.mapOsm.getMapCenter().getLongitude(), 1e-3);
        assertEquals(10, a.mapOsm.getZoomLevelDouble(), 1e-6);
    }
}
