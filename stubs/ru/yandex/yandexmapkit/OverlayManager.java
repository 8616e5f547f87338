// Stand-in for the Yandex MapKit class of the same name, which no registry serves: the map's
// overlays, the user's location among them.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
    private final MapController mapController;
    private final List<Overlay> overlays = new ArrayList<>();
    private final MyLocationOverlay myLocation;

    OverlayManager(MapController mapController) {
        this.mapController = mapController;
        myLocation = new MyLocationOverlay(mapController, mapController.mapView.getContext());
        overlays.add(myLocation);
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
        mapController.notifyRepaint();
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    /** The overlays, lowest priority first. */
    List<Overlay> getOverlays() {
        List<Overlay> sorted = new ArrayList<>(overlays);
        Collections.sort(sorted);
        return sorted;
    }
}
