/*
 * Tests the rules around offline downloads. area builds the DownlCustActivity intent for a box,
 * with the osm map and zooms 15 to 16. The tests cover the 60 km size limit, a name that collides
 * with an existing zip, cancelling before the service runs and splitting dense areas into quarters
 * through a subclass that overrides fetchPage. They also cover reusing tiles already on disk when
 * building a zip and how RangeSeekBar handles values.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.oa.ng.minolin.tiles.TileCounter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class DownloadRulesTest extends AppTestBase {

    /**
     * Every call passes lat1 above lat2 and lon1 below lon2, a north-west corner followed by a
     * south-east corner.
     */
    static Intent area(double lat1, double lon1, double lat2, double lon2) {
        return new Intent(RuntimeEnvironment.getApplication(), DownlCustActivity.class).putExtra("lat1", lat1).putExtra("lon1", lon1)
                .putExtra("lat2", lat2).putExtra("lon2", lon2).putExtra("mapname", "osm").putExtra("min", 15).putExtra("max", 16);
    }

    @Test
    public void anAreaOver60KmIsRefused() {
        startMain();
        // Half a degree of latitude is about 55 km, and one degree of longitude near 56 north is
        // about 62 km, over the 60 km limit, so the screen finishes during setup.
        DownlCustActivity d = Robolectric.buildActivity(DownlCustActivity.class, area(56, 37, 55.5, 38)).setup().get();
        assertTrue(d.isFinishing());
        assertEquals("The area may be at most 60 by 60 km, and this one is 62 by 55 km. Zoom in.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNameAlreadyTakenStopsTheStart() throws Exception {
        startMain();
        DownlCustActivity d = Robolectric.buildActivity(DownlCustActivity.class, area(55.731, 37.60, 55.729, 37.61)).setup().get();
        File base = Configuration.getInstance().getOsmdroidBasePath();
        base.mkdirs();
        // An empty mine.zip in osmdroid's base path is enough for the name mine to count as taken.
        new FileOutputStream(new File(base, "mine.zip")).close();
        ((EditText) d.findViewById(R.id.downlname)).setText("mine");
        d.findViewById(R.id.buttonStart).performClick();
        assertEquals("A file named mine already exists", ShadowToast.getTextOfLatestToast());
        // Nothing was started after the refusal, so neither the progress screen nor the service
        // was launched.
        assertNull(shadowOf(d).getNextStartedActivity());
        // A new screen proposes a free name.
        DownlCustActivity next = Robolectric.buildActivity(DownlCustActivity.class, area(55.731, 37.60, 55.729, 37.61)).setup().get();
        // A zip with the proposed name is created after the screen has chosen it, so
        // generateFileName must move on to the name with _1 appended.
        new FileOutputStream(new File(base, next.params.fileName + ".zip")).close();
        assertEquals(next.params.fileName + "_1", next.generateFileName());
    }

    @Test
    public void cancellingStopsTheDownloadWithoutAnError() throws Exception {
        startMain();
        DownlCustActivity d = Robolectric.buildActivity(DownlCustActivity.class, area(55.731, 37.60, 55.729, 37.61)).setup().get();
        d.findViewById(R.id.buttonStart).performClick();
        // Robolectric records starts instead of running them, so the progress screen and the
        // service are built by hand from the recorded intents.
        ProgressDialog dialog = Robolectric.buildActivity(ProgressDialog.class, shadowOf(d).getNextStartedActivity()).setup().get();
        ServiceController<DownloadServiceNew> s = Robolectric.buildService(DownloadServiceNew.class, shadowOf(d).getNextStartedService()).create();
        // The service is registered in SettingsManager before Cancel is clicked, and it has not
        // been started yet, so the cancel arrives before any work.
        SettingsManager.downloadService = s.get();
        dialog.findViewById(R.id.progress_btn).performClick();
        assertTrue(dialog.isFinishing());
        // The service may start in a new process, before anything has built the settings.
        SettingsManager.instance = null;
        // startCommand runs after the cancel, and setting instance to null before it forces the
        // service to build its own settings.
        s.startCommand(0, 1);
        waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
        assertFalse(new File(Configuration.getInstance().getOsmdroidBasePath(), d.params.fileName + ".zip").exists());
        SearchResults state = new SearchResults();
        settings().loadDownloadState(state);
        // An unfinished state saved at step 1 is what lets a later visit offer to resume, as
        // DownloadTest shows.
        assertFalse(state.finished);
        assertEquals(1, state.step);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void denseAreasAreSplitIntoQuarters() throws Exception {
        // The anonymous subclass replaces the network probe and silences progress updates, so
        // queueRegions runs without the server.
        DownloadServiceNew s = new DownloadServiceNew() {
            // The probe finds 20000 objects in the whole box and 2550 in each quarter.
            @Override
            public int fetchPage(double lat1, double lon1, double lat2, double lon2, int page, int count) {
                // lat1 - lat2 is 1 for the whole box and 0.5 for a quarter, so the 0.6 threshold
                // tells the two apart.
                return lat1 - lat2 > 0.6 ? 20000 : 2550;
            }

            @Override
            public void updateProgressDialog() {
            }
        };
        // queueRegions returns the whole box's count, 20000, and queues four quarters plus one
        // item for what they leave.
        assertEquals(20000, s.queueRegions(56, 37, 55, 38, 1));
        assertEquals(5, s.state.items.size());
        MapRegion quarter = s.state.items.get(0);
        // The first quarter queued has its north edge at 56 and its west edge at 37.5, the
        // north-east quarter of the box.
        assertEquals(56, quarter.north, 0);
        assertEquals(37.5, quarter.west, 0);
        // The widths fit 100 objects per unit, rounded up: 2550 gives 26, and the 20000 - 4 × 2550
        // = 9800 left over give 98.
        assertEquals(26, quarter.width);
        // What the quarters leave is fetched for the whole box.
        assertEquals(98, s.state.items.get(4).width);
        assertEquals(4 * 26 + 98, s.state.totalCount);
    }

    @Test
    public void tilesAlreadyFetchedAreNotFetchedAgain() throws Exception {
        // downloadTiles takes its zip and cache paths as arguments, so this test works under the
        // app's files directory.
        File base = RuntimeEnvironment.getApplication().getFilesDir();
        int x = TileCounter.lonToTileX(37.6, 15), y = TileCounter.latToTileY(55.73, 15);
        File kept = new File(base, "tmp/OSM/15/" + x + "/" + y + ".png");
        kept.getParentFile().mkdirs();
        // A three-byte file is placed where the cache keeps the zoom 15 tile; finding size 3 in
        // the zip shows the tile was copied, not fetched.
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        // The box spans 0.0002 degrees each way around 55.73, 37.6 and so covers one tile at each
        // of zooms 15 and 16, which gives 2. Longitudes go east before west.
        int n = TileCounter.downloadTiles("http://tile.openstreetmap.org/%d/%d/%d.png", base + "/a.zip", base + "/tmp/OSM/", 1, "",
                15, 16, 55.7301, 55.7299, 37.6001, 37.5999);
        assertEquals(2, n);
        try (ZipFile zip = new ZipFile(base + "/a.zip")) {
            assertEquals(3, zip.getEntry("OSM/15/" + x + "/" + y + ".png").getSize());
            // The zoom 16 tile was not in the cache, so it had to be downloaded, and a real tile
            // image is larger than 100 bytes.
            assertTrue(zip.getEntry("OSM/16/" + TileCounter.lonToTileX(37.6, 16) + "/" + TileCounter.latToTileY(55.73, 16) + ".png").getSize() > 100);
        }
    }

    @Test
    public void theZoomRangeBarKeepsItsNumberTypeAndItsThumbsInOrder() {
        Context c = RuntimeEnvironment.getApplication();
        RangeSeekBar<Integer> ints = new RangeSeekBar<>(0, 10, c);
        // 0.37 of the range 0 to 10 is 3.7; the Integer bar cuts this to 3, while the Double bar
        // keeps 3.7.
        ints.setNormalizedMaxValue(0.37);
        assertEquals(Integer.valueOf(3), ints.getSelectedMaxValue());
        RangeSeekBar<Double> doubles = new RangeSeekBar<>(0.0, 10.0, c);
        doubles.setNormalizedMaxValue(0.37);
        assertEquals(3.7, doubles.getSelectedMaxValue(), 1e-9);
        // The min thumb stops at the max thumb.
        doubles.setSelectedMinValue(9.0);
        assertEquals(3.7, doubles.getSelectedMinValue(), 1e-9);
        // Dragging the max thumb of a bar 300 wide to its middle snaps to a whole value.
        RangeSeekBar<Double> dragged = new RangeSeekBar<>(0.0, 10.0, c);
        dragged.layout(0, 0, 300, 40);
        // The press at x 299 lands on the max thumb at the right edge; the release at x 150 is
        // near the middle, and snapping gives exactly 5.0.
        dragged.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 299, 20, 0));
        dragged.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 20, 0));
        assertEquals(5.0, dragged.getSelectedMaxValue(), 1e-9);
        try {
            // AtomicInteger is a Number but is not among the classes the bar supports, so the
            // constructor rejects it.
            new RangeSeekBar<>(new AtomicInteger(0), new AtomicInteger(1), c);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Number class 'java.util.concurrent.atomic.AtomicInteger' is not supported", e.getMessage());
        }
    }
}
