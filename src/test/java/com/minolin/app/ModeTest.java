/*
 * Checks the online/offline switch in the menu. One click turns SettingsManager.onlineMode off and
 * stores it, and the menu then offers "Online". While offline, drawing requests no places and
 * tobject stays empty. A second click goes back online, and the places in view are loaded into
 * tobject.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class ModeTest extends AppTestBase {

    @Test
    public void offlineModeIsSavedAndLoadsNoPlaces() throws Exception {
        savePosition(55.729, 37.602, 15);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.mode));
        assertFalse(SettingsManager.onlineMode);
        // Setting the field true and then reloading shows that false came from storage.
        SettingsManager.onlineMode = true;
        settings().loadSettings();
        assertFalse(SettingsManager.onlineMode);
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertEquals("Online", menu.findItem(R.id.mode).getTitle());

        draw(a);
        // The pause between two draws gives any loading time to start, so the null check below is
        // not simply too early.
        Thread.sleep(500);
        draw(a);
        assertNull(a.requestedTopLeft);
        assertEquals(0, DatabaseUtils.queryNumEntries(settings().database, "tobject"));

        assertTrue(shadowOf(a).clickMenuItem(R.id.mode));
        draw(a);
        waitFor(() -> a.requestedTopLeft != null);
        assertTrue(DatabaseUtils.queryNumEntries(settings().database, "tobject") > 0);
    }
}
