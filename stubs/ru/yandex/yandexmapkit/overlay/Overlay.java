// Stand-in for the Yandex MapKit class of the same name, which no registry serves: a list of items
// that the map view projects and hands to the overlay's renderer, lowest priority first.
package ru.yandex.yandexmapkit.overlay;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay implements Comparable {
    protected final MapController mapController;
    private final List<OverlayItem> items = new ArrayList<>();
    private final List<OverlayItem> prepareDrawList = new ArrayList<>();
    private OverlayIRender render = new OverlayIRender();
    byte priority;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        mapController.notifyRepaint();
    }

    public void clearOverlayItems() {
        items.clear();
        mapController.notifyRepaint();
    }

    public List getOverlayItems() {
        return items;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public void setIRender(OverlayIRender render) {
        this.render = render;
    }

    public OverlayIRender getIRender() {
        return render;
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    /** Projects the items onto the screen, lowest priority first, for the next draw. */
    public List prepareDraw() {
        prepareDrawList.clear();
        for (OverlayItem item : items) {
            item.screenPoint = mapController.getScreenPoint(item.getGeoPoint());
            prepareDrawList.add(item);
        }
        Collections.sort(prepareDrawList, new Comparator<OverlayItem>() {
            @Override
            public int compare(OverlayItem a, OverlayItem b) {
                return a.priority - b.priority;
            }
        });
        return prepareDrawList;
    }

    public List getPrepareDrawList() {
        return prepareDrawList;
    }

    @Override
    public int compareTo(Object o) {
        return priority - ((Overlay) o).priority;
    }
}
