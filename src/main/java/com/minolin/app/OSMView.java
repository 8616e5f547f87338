/*
 * Provides a transparent SurfaceView kept above the window, which takes its full size from the
 * measure specs. getCanvas locks the surface and clears it to transparent, so each frame starts
 * empty. Callers must post every non-null canvas back through the holder's unlockCanvasAndPost.
 * The surface callbacks are registered but do nothing.
 */
package com.minolin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class OSMView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;

    public OSMView(Context context) {
        super(context);
        initSurface();
    }

    public OSMView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface();
    }

    public OSMView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSurface();
    }

    public void initSurface() {
        setWillNotDraw(false);
        // These fixed 150×150 parameters do not set the final size, since onMeasure always takes
        // the spec sizes instead.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(150, 150);
        setLayoutParams(lp);
        // Keeps the surface above the window's content, including the map views beneath it.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the spec sizes whatever their mode, so under a match-parent layout the view fills
        // its parent.
        setMeasuredDimension(parentWidth, parentHeight);
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public Canvas getCanvas() {
        Canvas c;
        c = holder.lockCanvas();
        // lockCanvas returns null when the surface is not available, for example before it has
        // been created.
        if (c == null) return null;
        // Clearing with color 0 in CLEAR mode wipes the previous frame's pixels to fully
        // transparent.
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        return c;
    }
}
