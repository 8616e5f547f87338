/*
 * End-to-end tests of the offline download. The main menu's download item opens DownlCustActivity
 * for the area on screen, with a zoom range that starts at the current zoom. Start launches
 * ProgressDialog and DownloadServiceNew, and runDownload builds both from the recorded intents and
 * runs them to the end. The first test checks the tile zip, places, descriptions and photos, then
 * the finish dialog and notification. The second cancels before the service does any work and
 * resumes from the offer on the next visit.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.oa.ng.minolin.tiles.TileCounter;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadTest extends AppTestBase {

    /** Runs what Start began: the progress screen and the download service, until the service stops. */
    static ServiceController<DownloadServiceNew> runDownload(android.app.Activity from) throws Exception {
        // Intents are popped in start order, activity first and then service, so this must be
        // called once for each Start click.
        Intent progress = shadowOf(from).getNextStartedActivity();
        assertEquals(ProgressDialog.class.getName(), progress.getComponent().getClassName());
        ProgressDialog dialog = Robolectric.buildActivity(ProgressDialog.class, progress).setup().get();
        Intent service = shadowOf(from).getNextStartedService();
        // create and startCommand run the service's entry points directly; its work goes on in the
        // background, hence the wait that follows.
        ServiceController<DownloadServiceNew> s = Robolectric.buildService(DownloadServiceNew.class, service).create().startCommand(0, 1);
        // Both conditions must hold, the service stopped by itself and the progress screen closed,
        // so the checks afterwards see a finished run.
        waitFor(() -> shadowOf(s.get()).isStoppedBySelf() && dialog.isFinishing());
        s.destroy();
        TextView title = dialog.getWindow().findViewById(android.R.id.title);
        assertTrue(title.isShown() && title.getText().toString().startsWith("Offline download. Step "));
        return s;
    }

    @Test
    public void theAreaOnScreenIsDownloadedForOfflineUse() throws Exception {
        savePosition(55.7305, 37.6085, 17);
        MainActivity a = startMain();
        assertTrue(shadowOf(a).clickMenuItem(R.id.download));
        Intent open = shadowOf(a).getNextStartedActivity();
        // From zoom 17 the offered range is 17 to 19, and from 18 the second test downloads 18 to
        // 19, so the top of the range stays at 19.
        assertEquals(17, open.getIntExtra("min", 0));
        assertEquals(19, open.getIntExtra("max", 0));
        DownlCustActivity d = Robolectric.buildActivity(DownlCustActivity.class, open).setup().get();
        // The label's tile count must match countTiles over the same box and zooms; lon2 is passed
        // before lon1 here.
        int tiles = TileCounter.countTiles(17, 19, open.getDoubleExtra("lat1", 0), open.getDoubleExtra("lat2", 0),
                open.getDoubleExtra("lon2", 0), open.getDoubleExtra("lon1", 0));
        assertEquals("Zoom from 17 to 19 (tiles: " + tiles + ")", ((TextView) d.findViewById(R.id.zoom_info)).getText());
        assertTrue(((CheckBox) d.findViewById(R.id.custmap)).isChecked());
        assertTrue(((CheckBox) d.findViewById(R.id.custtext)).isChecked());
        // Map and text start checked; clicking custimg adds photos, which is why photo files are
        // expected further down.
        d.findViewById(R.id.custimg).performClick();
        String name = ((EditText) d.findViewById(R.id.downlname)).getText().toString();
        // The proposed name is read before Start so that the zip can be found by it afterwards.
        assertTrue(name.startsWith("Untitled_"));
        d.findViewById(R.id.buttonStart).performClick();
        runDownload(d);

        // The map tiles, in a zip that osmdroid reads offline for the OSM source.
        File zip = new File(Configuration.getInstance().getOsmdroidBasePath(), name + ".zip");
        try (ZipFile z = new ZipFile(zip)) {
            // The zip holds one entry per counted tile, so the count on the label and the download
            // agree.
            assertEquals(tiles, z.size());
            assertNotNull(z.getEntry("OSM/17/" + TileCounter.lonToTileX(37.6085, 17) + "/" + TileCounter.latToTileY(55.7305, 17) + ".png"));
        }
        // The places, their descriptions and their photos.
        assertEquals(2, DatabaseUtils.queryNumEntries(settings().database, "tobject"));
        // The area holds two places, and each got a description; the photos go under a folder
        // named by place id in storage.
        assertEquals(2, DatabaseUtils.queryNumEntries(settings().database, "tdescr"));
        String storage = settings().getStoragePath();
        assertTrue(new File(storage + "/1/a.png").length() > 0);
        assertTrue(new File(storage + "/1/b.png").length() > 0);
        assertTrue(new File(storage + "/2/a.png").length() > 0);
        // The main screen and the notification report the end.
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Download finished", shadowOf(done).getMessage());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification posted is checked.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Download finished", shadowOf(n).getContentText());
    }

    @Test
    public void anInterruptedDownloadCanBeResumed() throws Exception {
        savePosition(55.7305, 37.6085, 18);
        MainActivity a = startMain();
        shadowOf(a).clickMenuItem(R.id.download);
        Intent open = shadowOf(a).getNextStartedActivity();
        DownlCustActivity d = Robolectric.buildActivity(DownlCustActivity.class, open).setup().get();
        ((EditText) d.findViewById(R.id.downlname)).setText("vienna_resumed");
        d.findViewById(R.id.buttonStart).performClick();
        // Cancel is pressed on the progress screen before the service gets going.
        ProgressDialog dialog = Robolectric.buildActivity(ProgressDialog.class, shadowOf(d).getNextStartedActivity()).setup().get();
        ServiceController<DownloadServiceNew> s = Robolectric.buildService(DownloadServiceNew.class, shadowOf(d).getNextStartedService()).create();
        // As in DownloadRulesTest, the service is registered but not started before Cancel, so the
        // run is stopped before any work.
        SettingsManager.downloadService = s.get();
        dialog.findViewById(R.id.progress_btn).performClick();
        s.startCommand(0, 1);
        waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
        // The next visit offers to resume, and the resumed download fetches what was chosen.
        DownlCustActivity again = Robolectric.buildActivity(DownlCustActivity.class, open).setup().get();
        AlertDialog resume = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("A download was interrupted. Resume it?", shadowOf(resume).getMessage());
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's work on the main looper, which starts the progress
        // screen and the service before runDownload pops their intents.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runDownload(again);
        assertEquals(2, DatabaseUtils.queryNumEntries(settings().database, "tdescr"));
        try (ZipFile z = new ZipFile(new File(Configuration.getInstance().getOsmdroidBasePath(), "vienna_resumed.zip"))) {
            // The resumed download covers zooms 18 to 19, the range offered at zoom 18, and it
            // writes to the name typed before cancelling.
            assertEquals(TileCounter.countTiles(18, 19, open.getDoubleExtra("lat1", 0), open.getDoubleExtra("lat2", 0),
                    open.getDoubleExtra("lon2", 0), open.getDoubleExtra("lon1", 0)), z.size());
        }
    }
}
