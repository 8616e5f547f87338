/*
 * Robolectric tests of address search on both map engines. Each test saves a start position, opens
 * the main screen, runs a search through PlaceSearchTest.search and then polls until the results
 * show up as map overlays. The osmdroid case checks the marker count, the first marker's title,
 * position and open info window, and that the map centres on that marker. The Yandex case checks
 * the overlay items, the balloon text and the geo point under the view's centre.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class AddressSearchTest extends AppTestBase {

    @Test
    public void geocoderResultsBecomeMarkersAndTheFirstIsCentred() throws Exception {
        savePosition(55.70, 37.55, 14);
        MainActivity a = startMain();
        PlaceSearchTest.search(a, "ar", true);
        List<Marker> markers = new ArrayList<>();
        // markers gains entries only on a pass that finds some, and the lambda returns true on
        // that pass, so the list holds exactly one pass's markers.
        waitFor(() -> {
            for (Overlay o : a.mapOsm.getOverlays())
                if (o instanceof Marker)
                    markers.add((Marker) o);
            return !markers.isEmpty();
        });
        assertEquals(4, markers.size());
        assertEquals("Central Park", markers.get(0).getTitle());
        assertEquals(55.729, markers.get(0).getPosition().getLatitude(), 1e-6);
        assertEquals(37.602, markers.get(0).getPosition().getLongitude(), 1e-6);
        assertTrue(markers.get(0).isInfoWindowShown());
        // The map centre is read only after the main looper's clock has been advanced three
        // seconds, which lets delayed map movement finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(55.729, a.mapOsm.getMapCenter().getLatitude(), 1e-4);
        assertEquals(37.602, a.mapOsm.getMapCenter().getLongitude(), 1e-4);

        PlaceSearchTest.search(a, "market", true);
        // A second search replaces the earlier markers instead of adding to them, so the count
        // falls to exactly 1.
        waitFor(() -> a.mapOsm.getOverlays().stream().filter(o -> o instanceof Marker).count() == 1);
    }

    @Test
    public void onTheYandexMapTheFirstResultGetsItsBalloon() throws Exception {
        // Setting custmapname to map makes the main screen use the Yandex view, which is why this
        // test reads yandexMapView and resultsOverlay.
        saveSetting("custmapname", "map");
        savePosition(55.70, 37.55, 14);
        MainActivity a = startMain();
        PlaceSearchTest.search(a, "ar", true);
        waitFor(() -> a.resultsOverlay.getOverlayItems().size() == 4);
        OverlayItem first = (OverlayItem) a.resultsOverlay.getOverlayItems().get(0);
        assertEquals("Central Park", first.getBalloonItem().getText());
        // The geo point under the view's middle pixel is the map centre, so these asserts check
        // that the first result was centred.
        ScreenPoint centre = new ScreenPoint(a.yandexMapView.getWidth() / 2F, a.yandexMapView.getHeight() / 2F);
        GeoPoint g = a.mapController.getGeoPoint(centre);
        assertEquals(55.729, g.getLat(), 1e-4);
        assertEquals(37.602, g.getLon(), 1e-4);
        // The item that the crosshair overlay moves is still its first.
        assertSame(a.overlayItem, a.objectsOverlay.getOverlayItems().get(0));
    }
}
