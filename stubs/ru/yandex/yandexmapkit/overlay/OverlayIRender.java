// Stand-in for the Yandex MapKit class of the same name, which no registry serves: draws an
// overlay's items, by default each item's drawable at its point on the screen.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class OverlayIRender {

    public void draw(Canvas canvas, OverlayItem item) {
        Drawable d = item.drawable;
        if (d == null || item.screenPoint == null)
            return;
        int x = (int) item.screenPoint.getX();
        int y = (int) item.screenPoint.getY() - item.offsetY;
        int w = d.getIntrinsicWidth() / 2;
        int h = d.getIntrinsicHeight() / 2;
        d.setBounds(x - w, y - h, x + w, y + h);
        d.draw(canvas);
    }
}
