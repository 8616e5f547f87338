/*
 * Tests the customisation screens. CustActivity's list must open three other screens and must
 * build even when no settings instance exists yet. ViewCustActivity's spinners and checkbox must
 * save to storage at once, which the test proves by blanking the static fields and reloading.
 * CacheActivity must count tobject rows, show the database size and clear the cache.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CustomisationTest extends AppTestBase {

    static String opened(android.app.Activity a) {
        // Pops the next started intent from the shadow; if nothing was started the call chain
        // fails on null, which fails the test.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theListOpensEachScreen() {
        startMain();
        // The process may come back on this screen, before anything has built the settings.
        SettingsManager.instance = null;
        CustActivity cust = Robolectric.buildActivity(CustActivity.class).setup().get();
        ListView lv = cust.findViewById(R.id.CustList);
        // Four entries without the ad purchase: the three screens checked here plus the purchase
        // item AdsTest clicks.
        assertEquals(4, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        assertEquals(ViewCustActivity.class.getName(), opened(cust));
        shadowOf(lv).performItemClick(1);
        assertEquals(CacheActivity.class.getName(), opened(cust));
        shadowOf(lv).performItemClick(2);
        assertEquals(AboutActivity.class.getName(), opened(cust));
        ViewGroup content = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(android.R.id.content);
        // Only the opening words of the About screen's first content child are checked, so later
        // wording may change freely.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("Minolin shows places"));
    }

    @Test
    public void viewSettingsAreSavedAtOnce() {
        startMain();
        ViewCustActivity v = Robolectric.buildActivity(ViewCustActivity.class).setup().get();
        Spinner colour = v.findViewById(R.id.color_spinner);
        // Red is the default; index 2 must read back as green, width index 3 as 4 and language
        // index 1 as ru, so the asserts below depend on the order of the spinner entries.
        assertEquals("red", colour.getSelectedItem());
        colour.setSelection(2);
        Spinner width = v.findViewById(R.id.width_spinner);
        width.setSelection(3);
        Spinner language = v.findViewById(R.id.lan_spinner);
        language.setSelection(1);
        // Spinner selection callbacks are posted to the main looper, so idling lets them save
        // their values before the checkbox click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((CheckBox) v.findViewById(R.id.touch)).performClick();

        // The statics are blanked first so the asserts can pass only if loadSettings reads the
        // values back from the database.
        SettingsManager.customColor = "";
        SettingsManager.customWidth = 0;
        SettingsManager.touchEnabled = false;
        settings().loadSettings();
        assertEquals("green", SettingsManager.customColor);
        assertEquals(4, SettingsManager.customWidth);
        assertEquals("ru", SettingsManager.language);
        assertTrue(SettingsManager.touchEnabled);
    }

    @Test
    public void cacheInfoCountsAndClears() {
        startMain();
        // The rows are inserted directly into tobject, so the count shown reflects exactly these
        // three.
        for (int i = 1; i <= 3; i++) {
            ContentValues cv = new ContentValues();
            cv.put("id", i);
            cv.put("name", "place " + i);
            settings().database.insert("tobject", null, cv);
        }
        // The database file lives in the storage folder.
        assertEquals(new File(settings().getStoragePath(), "minolin").getPath(), settings().database.getPath());
        CacheActivity cache = Robolectric.buildActivity(CacheActivity.class).setup().get();
        assertEquals("Objects in the cache: 3", ((TextView) cache.findViewById(R.id.ObjectsCount)).getText());
        // The size is matched by pattern because the byte count depends on the database file; only
        // the wording and the unit names are fixed.
        assertTrue(((TextView) cache.findViewById(R.id.DBSize)).getText().toString().matches("Database size: \\d+ (byte|Kbyte|Mbyte)"));
        ((Button) cache.findViewById(R.id.ClearCache)).performClick();
        // After Clear, the label on the same screen is refreshed in place without the activity
        // being rebuilt.
        assertEquals("Objects in the cache: 0", ((TextView) cache.findViewById(R.id.ObjectsCount)).getText());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }
}
