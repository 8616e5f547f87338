// Stand-in for the Yandex MapKit map view, a renderer that no registry serves: a plain view in the
// colour of its layer that draws its overlays' items through their renderers, hands touches to the
// overlays and pans on drags.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends View {
    private final MapController mapController;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapController = new MapController(this);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public MapController getMapController() {
        return mapController;
    }

    /**
     * Ignores the flag, unlike MapKit's view, which shows or hides its zoom buttons.
     */
    public void showZoomButtons(boolean show) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String layer = mapController.currentLayer.requestName;
        // Paints one flat colour per layer, where MapKit's view draws map tiles.
        canvas.drawColor(layer.equals("map") ? Color.rgb(250, 245, 230) : layer.equals("pmap") ? Color.rgb(235, 245, 225) : Color.rgb(60, 70, 60));
        List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
        for (Overlay overlay : overlays) {
            List items = overlay.prepareDraw();
            for (Object item : items)
                overlay.getIRender().draw(canvas, (OverlayItem) item);
        }
        if (mapController.balloon != null) {
            ScreenPoint p = mapController.getScreenPoint(mapController.balloon.getGeoPoint());
            canvas.drawText(mapController.balloon.getText(), p.getX(), p.getY() - 30, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--)
            if (overlays.get(i).onTouchEvent(event))
                return true;
        if (event.getAction() == MotionEvent.ACTION_MOVE)
            mapController.scrollBy(event.getX() - lastX, event.getY() - lastY);
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
