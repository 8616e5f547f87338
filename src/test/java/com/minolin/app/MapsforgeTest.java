/*
 * Runs the Mapsforge map type end to end. A bundled map file is copied to external storage, the
 * saved custmapname "mfor" selects it, and MainActivity must show it at the saved position and
 * zoom. Rendering is judged by pixels: the park's green below the map position of the park centre.
 * The places layer, the zoom buttons and the wrap at the 180th meridian are then checked on the
 * same view.
 */
package com.minolin.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.utils.ScreenPoint;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsforgeTest extends AppTestBase {

    @Test
    public void theStoredMforNameShowsTheMapFileFromExternalStorage() throws Exception {
        // moscow.map: a park (lat 55.715 to 55.725, lon 37.58 to 37.595), two roads and a river.
        try (InputStream in = getClass().getResourceAsStream("/moscow.map")) {
            // REPLACE_EXISTING lets the copy succeed when the file is already there.
            Files.copy(in, new File(Environment.getExternalStorageDirectory(), "moscow.map").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        saveSetting("custmapname", "mfor");
        // 55.72 and 37.5875 are the middle of the park's box.
        savePosition(55.72, 37.5875, 15);
        MainActivity a = startMain();
        assertEquals(3, SettingsManager.mapType);
        // The first layer of the view must be the tile renderer that draws the map file.
        assertTrue(a.mapsforgeView.getLayerManager().getLayers().get(0) instanceof TileRendererLayer);
        assertEquals(15, a.mapsforgeView.getModel().mapViewPosition.getZoomLevel());
        int[] at = new int[2];
        a.mapsforgeView.getLocationInWindow(at);
        ScreenPoint park = a.mapProvider.geoToScreenPoint(55.72, 37.5875);
        waitFor(() -> {
            // The screen point is relative to the map view, so the view's window offset is added
            // to address the full-window bitmap; the sample is taken 40 pixels below that point.
            int c = draw(a).getPixel(at[0] + (int) park.getX(), at[1] + (int) park.getY() + 40);
            return Color.green(c) > Color.red(c) + 20 && Color.green(c) > Color.blue(c) + 20;
        });

        // The places layer draws on this map too, and loads the places in view.
        waitFor(() -> a.requestedTopLeft != null);

        a.findViewById(R.id.zoom_in).performClick();
        // The zoom is read right after each click, so on this view the step applies at once: 15 to
        // 16 and back.
        assertEquals(16, a.mapsforgeView.getModel().mapViewPosition.getZoomLevel());
        a.findViewById(R.id.zoom_out).performClick();
        assertEquals(15, a.mapsforgeView.getModel().mapViewPosition.getZoomLevel());

        // At the dateline the places layer goes on drawing; the view's far edge lies west of it.
        a.mapProvider.moveTo(55.72, 179.999, 15, false);
        // At 179.999 the view's east edge passes 180 and wraps to a negative longitude; drawing
        // repeats until the layer has seen that edge.
        waitFor(() -> { draw(a); return a.mapOverlayRenderer.bottomRight.getLon() < 0; });
    }
}
