/*
 * Tests the place description page. overCentralPark loads the main screen at a position and waits
 * until the crosshair has selected an area. The description button then starts WebActivity with a
 * content extra, which nextStarted captures. The tests check that a fetched page is trimmed, that
 * a cached description points to local photo files where they exist, and that in touch mode a
 * second tap on the selected place opens its page.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DescriptionTest extends AppTestBase {

    /** The main screen over Central Park, loaded and rendered, with the park under the crosshair. */
    static MainActivity overCentralPark() throws Exception {
        MainActivity a = startLoaded(55.729, 37.602, 15);
        // The frame is redrawn on each poll until drawing has set a selected area.
        waitFor(() -> { draw(a); return AreaSelector.selected.area != null; });
        return a;
    }

    static Intent nextStarted(MainActivity a) throws Exception {
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable; the intent is popped, so it must be kept on the pass that finds
        // it.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(WebActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void theDescriptionButtonShowsTheFetchedAndTrimmedPage() throws Exception {
        MainActivity a = overCentralPark();
        a.findViewById(R.id.url).performClick();
        String page = nextStarted(a).getStringExtra("content");
        assertTrue(page.startsWith("<div id=\"placeinfo\"><h1>Central Park</h1>"));
        assertTrue(page.endsWith("<!-- comments end -->"));
        assertTrue(page.contains("<a href='http://minolin.org/1/en/'>http://minolin.org/1/en/</a><p><!-- Place description -->"));
        assertTrue(page.contains("<i class=\"icon-thumbs-up\">&#8593;</i> 3 <i class=\"icon-thumbs-down\">&#8595;</i>"));
        assertFalse(page.contains("class=\"city\""));
        assertFalse(page.contains("<script"));
    }

    @Test
    public void aCachedDescriptionIsShownWithItsDownloadedPhotosFromLocalFiles() throws Exception {
        MainActivity a = overCentralPark();
        ContentValues cv = new ContentValues();
        cv.put("id", 1);
        cv.put("descr", "<div id=\"place-photos\"><img src=\"http://photos.minolin.org/1/a.png\"><img src=\"http://photos.minolin.org/1/b.png\"></div>");
        // The description row for place 1 is stored before the tap, so the page comes from tdescr.
        settings().database.insert("tdescr", null, cv);
        String base = settings().getStoragePath();
        new File(base + "/1").mkdirs();
        // Only a.png is created, and empty, so only its URL is rewritten to a file path while
        // b.png keeps its remote one; the file's existence is enough, whatever its size.
        new FileOutputStream(base + "/1/a.png").close();

        a.findViewById(R.id.url).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, nextStarted(a)).setup().get();
        // The shadow records the last loadDataWithBaseURL call, which is how the HTML actually
        // handed to the WebView is inspected.
        String shown = shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains("<img src=\"file://" + base + "/1/a.png\"><img src=\"http://photos.minolin.org/1/b.png\">"));
    }

    @Test
    public void inTouchModeASecondTapOnTheSelectedPlaceOpensItsPage() throws Exception {
        saveSetting("touch", "true");
        MainActivity a = startLoaded(55.729, 37.602, 15);
        // onTap takes screen coordinates; the first tap only selects the place, and the next check
        // confirms that no screen opened.
        a.mapOverlayRenderer.onTap(100, 200);
        assertEquals("Central Park", AreaSelector.selected.area.title);
        assertNull(shadowOf(a).getNextStartedActivity());
        // A tap ten pixels away on each axis still counts as a tap on the selected place and opens
        // its page.
        a.mapOverlayRenderer.onTap(110, 210);
        assertTrue(nextStarted(a).getStringExtra("content").contains("Central Park"));
    }
}
