/*
 * Base class for every app test here, run under Robolectric. One JVM runs many tests, so startHost
 * resets the static state that SettingsManager, ApiKeyHelper, AreaSelector, osmdroid and the
 * billing service keep between them. noCrash then turns a failure on a background thread into a
 * failure of the test. The static helpers seed the settings database, start activities, render a
 * frame and poll a condition while pumping the main looper, which is how the tests wait for
 * background work.
 */
package com.minolin.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.DefaultConfigurationProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ServerStandIn;

/**
 * Does the host's part for each test: the server stand-in, mounted storage, the two permissions
 * that MainActivity asks for, and a fresh start of the app's process-wide state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Declared volatile because the handler writes it on a background thread and noCrash reads it
     * on the test thread.
     */
    static volatile Throwable crash;

    @Before
    public void startHost() throws Exception {
        // A crash on a background thread fails the test instead of ending the JVM through ACRA.
        crash = null;
        // The handler replaces the process-wide default and keeps only the last throwable, so an
        // earlier crash in the same test is overwritten and remains only in the printed stack
        // trace.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crash = e;
            e.printStackTrace();
        });
        ServerStandIn.startOnce();
        // The tests rely on storage reported as mounted and on both permissions granted up front,
        // so no permission prompt interrupts MainActivity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // A new process starts with these.
        SettingsManager.instance = null;
        SettingsManager.mapNeedsInit = true;
        SettingsManager.sourceMode = 1;
        SettingsManager.downloadThread = null;
        SettingsManager.downloadService = null;
        // ApiKeyTest counts on these three starting values: no key, a use count of zero and the
        // key URL the server answers.
        ApiKeyHelper.apiKey = "";
        ApiKeyHelper.requestCount = 0;
        ApiKeyHelper.apiUrl = "http://keyserver.example/key.php";
        // A fresh SelectedArea clears the crosshair selection, so DescriptionTest can wait for its
        // area to become non-null.
        AreaSelector.selected = new AreaSelector.SelectedArea();
        // A new osmdroid configuration provider discards anything a previous test changed,
        // including the base path that download zips are checked in.
        Configuration.setConfigurationProvider(new DefaultConfigurationProvider());
        // Every test starts with ads not removed; AdsTest is the one that turns the purchase on.
        InAppBillingService.setPurchased(AdManager.SKU_DISABLE_ADS, false);
    }

    @After
    public void noCrash() {
        if (crash != null)
            throw new AssertionError("uncaught on a background thread", crash);
    }

    static SettingsManager settings() {
        // Every helper reaches the settings database through this call on the application context.
        return SettingsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A saved map position, as the main screen leaves it on stop. */
    static void savePosition(double lat, double lon, float zoom) {
        ContentValues values = new ContentValues();
        // A fixed id of 1 means replace overwrites the single saved position instead of adding
        // rows.
        values.put("id", 1);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("zoom", zoom);
        settings().database.replace("tlocation", null, values);
    }

    /** A stored setting, read as the app reads its settings. */
    static void saveSetting(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        settings().database.replace("tcust", null, cv);
        // Writing the row is not enough on its own: loadSettings copies stored values into the
        // static fields the app reads, as CustomisationTest shows by blanking them and reloading.
        settings().loadSettings();
    }

    static MainActivity startMain() {
        // setup runs the activity through create, start and resume and makes it visible, so its
        // views exist and are attached.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The main screen at a position, once the places in view are loaded and drawn. */
    static MainActivity startLoaded(double lat, double lon, float zoom) throws InterruptedException {
        savePosition(lat, lon, zoom);
        MainActivity a = startMain();
        // Drawing once lays out and renders the map; the wait on requestedTopLeft then confirms
        // the map has requested the places for its area.
        draw(a);
        waitFor(() -> a.requestedTopLeft != null);
        // The frame is redrawn on every poll so that data arriving from background threads gets
        // rendered before shownBitmap and places are checked.
        waitFor(() -> {
            draw(a);
            return a.shownBitmap != null && !a.places.isEmpty();
        });
        return a;
    }

    /** Lays out and draws the activity's window once, as the screen would, and runs what the main thread has queued. */
    static Bitmap draw(Activity activity) {
        // Idling first runs queued layout so the decor view has its real size; a zero width or
        // height would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // Idling again runs whatever the draw posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return b;
    }

    /** Lets background tasks and the main thread run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1200 polls with 25 ms sleeps allow about 30 seconds before failing; the sleep gives real
        // background threads time to run, since idle only drains the main looper.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
