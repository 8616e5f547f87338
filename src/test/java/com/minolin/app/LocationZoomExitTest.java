/*
 * Drives MainActivity, started through AppTestBase, to check the find-me button, the zoom buttons
 * and the exit dialog, and calls LocationProvider.isBetterLocation directly. A saved position is
 * written before startMain, so each activity opens at a known place and zoom. Location delivery
 * and map animations run as posted work, so the main looper is advanced in fake time before any
 * result is read. The exit flow is judged by the tlocation row left in the settings database after
 * the dialog is confirmed.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LocationZoomExitTest extends AppTestBase {

    static void idleFor(int seconds) {
        // Runs the work queued on the main looper over that many seconds of fake time, which lets
        // delayed posts and animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void myLocationAndTheZoomButtons() {
        savePosition(55.70, 37.50, 12);
        MainActivity a = startMain();
        a.findViewById(R.id.find_me).performClick();
        // Before any fix arrives, find-me shows a toast instead of moving the map.
        assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.729);
        fix.setLongitude(37.602);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to the listeners registered with the LocationManager;
        // idleFor(1) runs any posted delivery before the button is pressed.
        shadowOf(lm).simulateLocation(fix);
        idleFor(1);
        a.findViewById(R.id.find_me).performClick();
        // Three seconds let the animated move end before the centre is read; find-me lands at zoom
        // 17.
        idleFor(3);
        assertEquals(55.729, a.mapOsm.getMapCenter().getLatitude(), 1e-4);
        assertEquals(37.602, a.mapOsm.getMapCenter().getLongitude(), 1e-4);
        assertEquals(17, a.mapOsm.getZoomLevelDouble(), 1e-6);

        a.findViewById(R.id.zoom_in).performClick();
        idleFor(2);
        // Each zoom button steps one level: 17 to 18, then two steps out give 16.
        assertEquals(18, a.mapOsm.getZoomLevelDouble(), 1e-6);
        a.findViewById(R.id.zoom_out).performClick();
        idleFor(2);
        a.findViewById(R.id.zoom_out).performClick();
        idleFor(2);
        assertEquals(16, a.mapOsm.getZoomLevelDouble(), 1e-6);
    }

    @Test
    public void exitAsksFirstAndSavesThePosition() {
        savePosition(55.70, 37.50, 12);
        MainActivity a = startMain();
        a.mapProvider.moveTo(55.729, 37.602, 15, false);
        // The map is drawn once after the move, before the menu is used.
        draw(a);
        assertTrue(shadowOf(a).clickMenuItem(R.id.exit));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit the application?", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, which includes the save, before the table
        // is queried.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole tlocation table is read, and only its first row is checked.
        Cursor c = settings().database.query("tlocation", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(55.729, c.getDouble(c.getColumnIndex("lat")), 1e-4);
        assertEquals(15, c.getFloat(c.getColumnIndex("zoom")), 1e-4);
        c.close();
    }

    /**
     * Only provider, time and accuracy are set; latitude and longitude keep their defaults, so
     * only those three fields can decide the comparisons below.
     */
    static Location fix(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void aFixReplacesTheBestOnlyWhenNewerOrMoreAccurate() {
        LocationProvider p = new LocationProvider(RuntimeEnvironment.getApplication());
        Location best = fix("gps", 1_000_000, 50);
        // With no best fix yet, any fix counts as better.
        assertTrue(p.isBetterLocation(best, null));
        // Over two minutes apart, time alone decides.
        assertTrue(p.isBetterLocation(fix("network", 1_120_001, 900), best));
        assertFalse(p.isBetterLocation(fix("gps", 879_999, 5), best));
        // Inside two minutes: a more accurate fix wins even when older.
        assertTrue(p.isBetterLocation(fix("network", 990_000, 20), best));
        // A newer, less accurate one only from the same provider, and by at most 200 m.
        assertTrue(p.isBetterLocation(fix("gps", 1_010_000, 150), best));
        // The same newer, less accurate fix from another provider loses.
        assertFalse(p.isBetterLocation(fix("network", 1_010_000, 150), best));
        // An accuracy of 251 is 201 worse than the best's 50, beyond the 200 allowed.
        assertFalse(p.isBetterLocation(fix("gps", 1_010_000, 251), best));
    }
}
