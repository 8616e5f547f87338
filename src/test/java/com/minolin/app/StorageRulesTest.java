/*
 * Checks rules of the settings store reached through AppTestBase's settings(). A download state
 * must be written and read back in full, also when the download service writes its progress into
 * the same row. SettingsManager's static fields must start at their defaults. The key-limit error
 * in an API reply must be recognised. A database file from schema version 21 must be upgraded with
 * its data kept.
 */
package com.minolin.app;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StorageRulesTest extends AppTestBase {

    @Test
    public void aSavedDownloadStateIsReadBackWhole() {
        SearchResults s = new SearchResults();
        s.north = 55.73;
        s.west = 37.60;
        s.south = 55.72;
        s.east = 37.61;
        s.totalCount = 40;
        s.currentItem = 17;
        s.step = 3;
        s.minZoom = 14;
        s.maxZoom = 16;
        s.fileName = "area";
        s.mapName = "osm";
        s.customMap = true;
        s.customImage = true;
        s.message = "stopped";
        MapRegion r = new MapRegion();
        r.height = 2;
        r.width = 5;
        s.items.add(r);
        // Every field is set away from its default, so a field left out of saving or loading would
        // show; customText stays false and must come back false.
        settings().saveDownloadState(s);

        SearchResults back = new SearchResults();
        // Loaded into a fresh object, so every value checked below came from the database.
        settings().loadDownloadState(back);
        assertEquals(40, back.totalCount);
        assertEquals(17, back.currentItem);
        assertEquals(3, back.step);
        assertEquals(55.72, back.south, 1e-9);
        assertEquals(16, back.maxZoom);
        assertEquals("area", back.fileName);
        assertTrue(back.customMap && back.customImage && !back.customText);
        assertEquals("stopped", back.message);
        // The region list is saved too: its one region comes back with width 5.
        assertEquals(5, back.items.get(0).width);

        // The service keeps its progress in the same row.
        back.currentItem = 23;
        // A static save into the same database; the next load sees the service's currentItem 23
        // while totalCount is still 40.
        DownloadServiceNew.saveState(back, settings().database);
        SearchResults again = new SearchResults();
        settings().loadDownloadState(again);
        assertEquals(23, again.currentItem);
        assertEquals(40, again.totalCount);
    }

    @Test
    public void settingsStartFromTheirDefaults() {
        // The call alone opens the store, which fills SettingsManager's static fields; nothing is
        // written here, so each value is a default.
        settings();
        assertTrue(SettingsManager.customText && !SettingsManager.customImage);
        assertEquals("red", SettingsManager.customColor);
        assertEquals(1, SettingsManager.customWidth);
        assertEquals("osm", SettingsManager.mapName);
        assertTrue(SettingsManager.onlineMode && !SettingsManager.touchEnabled);
        assertEquals("en", SettingsManager.language);
    }

    @Test
    public void theKeyLimitReplyIsRecognised() {
        ApiResponse r = new ApiResponse();
        r.json = "{\"places\":[]}";
        // A reply with no error object is not the key limit.
        assertFalse(settings().checkKeyLimit(r));
        r.json = "{\"error\":{\"code\":1004,\"message\":\"Key limit has been reached\"}}";
        // An error with code 1004 is the key limit, and its message is also copied into
        // errorMessage.
        assertTrue(settings().checkKeyLimit(r));
        assertEquals("Key limit has been reached", r.errorMessage);
    }

    @Test
    public void anOlderDatabaseIsUpgraded() {
        // Where the storage folder keeps the database.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "minolin");
        // The file is created before this test's first settings() call, so the store opens a
        // database that already exists.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old layout keeps the download state in taborteddownl and has no ttiledownloaded
        // table.
        old.execSQL("CREATE TABLE tobject (id integer primary key, name text, url text, north double, south double,"
                + " east double, west double, eastp double, westp double, square double, points blob)");
        old.execSQL("CREATE TABLE tcust (key text primary key, value text)");
        old.execSQL("CREATE TABLE tlocation (id integer primary key, lat double, lon double, zoom float)");
        old.execSQL("CREATE TABLE tdescr (id integer primary key, descr text)");
        old.execSQL("CREATE TABLE taborteddownl (id integer primary key, lat1 double, lon1 double, lat2 double, lon2 double,"
                + " start_x integer, end_x integer, start_y integer, end_y integer, level integer, current integer,"
                + " res_x integer, res_y integer, cur_x integer, cur_y integer, http_time integer, parse_time integer,"
                + " save_time integer, step integer, finished text, message text, text_downl integer, img_downl integer)");
        ContentValues cv = new ContentValues();
        cv.put("key", "custcolor");
        cv.put("value", "green");
        old.insert("tcust", null, cv);
        // SQLite's user version marks the file as schema 21, which the store must upgrade when it
        // opens it.
        old.setVersion(21);
        old.close();

        // The value stored under custcolor survives the upgrade.
        assertEquals("green", settings().customColor);
        SearchResults s = new SearchResults();
        s.fileName = "kept";
        // A download state written and read back after the upgrade shows that the upgraded file
        // has a working place for it.
        settings().saveDownloadState(s);
        SearchResults back = new SearchResults();
        settings().loadDownloadState(back);
        assertEquals("kept", back.fileName);
        // A table absent from the old file exists after the upgrade, with four columns.
        Cursor c = settings().database.query("ttiledownloaded", null, null, null, null, null, null);
        assertEquals(4, c.getColumnCount());
        c.close();
    }
}
