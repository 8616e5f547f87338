/*
 * Draws the map overlay each frame. It reads the visible area from the activity's mapProvider and
 * turns it into geographic bounds and scale factors. When the bitmap on screen no longer matches
 * those bounds or size, or a refresh is pending, it starts a background MapRenderTask. A finished
 * render is adopted through flags and fields on the activity, then stretched over the screen spot
 * where its stored corners now fall and tinted by a color matrix. The place label, the crosshair
 * and a PlacesLoadTask for new bounds follow, and onTap hands the scales from updateViewport to
 * AreaSelector.
 */
package com.minolin.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapOverlayRenderer extends OverlayIRender
{
	/**
	 * Holds the state shared across frames: rendered and shown bitmaps with their bounds, zoom and
	 * size, renderReady and refreshCount.
	 */
	MainActivity							activity;
	Paint									bitmapPaint;
	TextPaint								textPaint;
	Paint									labelFillPaint;
	Paint									labelStrokePaint;
	Paint									linePaint;
	Paint 									fillPaint;
	/**
	 * Corners of the current view; fixDateline may rewrite their longitudes in place.
	 */
	GeoPoint								topLeft;
	GeoPoint								bottomRight;
	GeoPoint								center;
	/**
	 * Copies of the corners taken before fixDateline runs, used for the dateline check and the
	 * places request.
	 */
	GeoPoint								startPoint;
	GeoPoint								endPoint;
	int										centerX, centerY;
	/**
	 * Pixels per millionth of a mercatorLat unit, filled by updateViewport.
	 */
	double									mercatorTop;
	double									latScale;
	double									mercatorBottom;
	double									minLon;
	double									maxLon;
	/**
	 * Pixels per millionth of a degree, filled by updateViewport.
	 */
	double									lonScale;
	/**
	 * Set by onTap and used by drawLabel to anchor the label in touch mode.
	 */
	double									selectedLat;
	double									selectedLon;
	int										width, height;
	long timeA;
	long timeB;
	long timeC;
	long timeD;
	/**
	 * A new task of each kind starts only when the previous one is null or FINISHED, so this
	 * renderer runs at most one of each at a time.
	 */
	MapRenderTask							bitmapTask = null;
	PlacesLoadTask									placesTask = null;
	
	public MapOverlayRenderer(MainActivity activity)
	{
		this.activity=activity;
		bitmapPaint=createColorFilterPaint();
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(1f);
		linePaint.setStyle(Paint.Style.STROKE);
		fillPaint = new Paint();
		fillPaint.setColor(Color.parseColor(SettingsManager.customColor)); 
		fillPaint.setAlpha(50);
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeWidth(1f);
		fillPaint.setStyle(Paint.Style.FILL);
		this.textPaint = new TextPaint();
		textPaint.setARGB(0xff, 0x0, 0x0, 0x0);
	    final float scale = this.activity.appContext.getResources().getDisplayMetrics().density;
	    // Scales 13 by screen density and rounds, for example density 2 gives 26.5, stored as 26
	    // pixels.
	    textPaint.setTextSize((int) (13 * scale + 0.5f));
	    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.labelFillPaint = new Paint();
		labelFillPaint.setColor(Color.parseColor("#FFF0F8FF"));
		labelFillPaint.setStyle(Paint.Style.FILL);
		labelStrokePaint = new Paint();
		labelStrokePaint.setColor(Color.BLACK);
		labelStrokePaint.setStyle(Paint.Style.STROKE);
	}
	/**
	 * Reads the size and corners in that order, because startPoint and endPoint must be copied
	 * before fixDateline changes topLeft and bottomRight; the view center and zoom are also saved
	 * to lastLocation.
	 */
	public void updateViewport()
	{
		this.activity.mapProvider.invalidateMap();
		this.width=this.activity.mapProvider.getWidth();
		this.height=this.activity.mapProvider.getHeight();
		this.topLeft=this.activity.mapProvider.pixelsToGeoPoint(0, 0);
		this.bottomRight=this.activity.mapProvider.pixelsToGeoPoint(width, height);
		this.center=this.activity.mapProvider.pixelsToGeoPoint(width/2,height/2);
		this.activity.lastLocation.setLocation(center.getLat(), center.getLon(), this.activity.mapProvider.getZoomLevel());
		this.startPoint = new GeoPoint(topLeft.getLat(), topLeft.getLon());
		this.endPoint = new GeoPoint(bottomRight.getLat(), bottomRight.getLon());
		fixDateline(topLeft, bottomRight, width);
		mercatorTop=MapRenderTask.mercatorLat(topLeft.getLat());
		mercatorBottom=MapRenderTask.mercatorLat(bottomRight.getLat());
		minLon = topLeft.getLon();
		maxLon = bottomRight.getLon();
    	// Negative longitudes move into 0..360, like the points of the last render. For example,
    	// 179 to -179 becomes 179 to 181, a span of 2.
    	if (activity.lonShifted)
    	{
			if (minLon < 0)
				minLon += 360;
			if (maxLon < 0)
				maxLon += 360;    		
    	}
		// A span still running backwards crosses the dateline, or longitude 0 after the shift, so
		// it gets 360 added and stays positive.
		if (maxLon < minLon)
			maxLon += 360;
		// For example, width 1000 and the span 179 to 181 give 1000 / 2e6 = 0.0005 pixels per
		// millionth of a degree.
		lonScale=width/(1e6*(maxLon-minLon));
		latScale=height/(1e6f*(mercatorBottom-mercatorTop));
		centerX=width/2;
		centerY=height/2;
	}
	public void renderFrame(final Canvas canvas,final View view)
	{
		long start = SystemClock.uptimeMillis();
		timeA = 0;
		timeB = 0;
		timeC = 0;
		timeD = 0;
		updateViewport();
		// Rebuilt each frame so that a new SettingsManager.customColor takes effect.
		bitmapPaint = createColorFilterPaint();
		// A finished render is taken over: a mutable copy becomes the shown bitmap, and its
		// bounds, zoom and size are saved beside it.
		if (activity.renderReady)
		{
			activity.shownBitmap = activity.renderedBitmap.copy(activity.renderedBitmap.getConfig(), true);
			activity.renderReady = false;
			activity.topLeft = new GeoPoint(activity.startPoint.getLat(), activity.startPoint.getLon());
			activity.bottomRight = new GeoPoint(activity.endPoint.getLat(), activity.endPoint.getLon());
			activity.shownZoom = activity.renderedZoom;
			activity.shownWidth = activity.w;
			activity.shownHeight = activity.h;
		}
		
	    // The bounds are compared exactly. If a render cannot start because a download is running
	    // or the last task is still busy, refreshCount grows so that a later frame tries again.
	    if (activity.shownBitmap == null || 
	    	activity.topLeft.getLat() != topLeft.getLat() || 
	    	activity.topLeft.getLon() != topLeft.getLon() || 
	    	activity.bottomRight.getLat() != bottomRight.getLat() || 
	    	activity.bottomRight.getLon() != bottomRight.getLon() ||
	    	activity.refreshCount > 0 ||
	    	activity.shownHeight != height ||
	    	activity.shownWidth != width)
			if (!SettingsManager.isDownloading() && (bitmapTask == null || bitmapTask.getStatus().equals(AsyncTask.Status.FINISHED) != false))
			{
				Log.v("TAG", "Render: " + String.valueOf(topLeft.getLon()) + " " + String.valueOf(bottomRight.getLon()));
			    bitmapTask = new MapRenderTask(activity, topLeft, bottomRight, this.activity.mapProvider.getZoomLevel(), activity.refreshCount, width, height, canvas.getDensity());
	            // Up to API 12 execute() already runs in parallel; later versions need the thread
	            // pool to avoid waiting on the serial default executor.
	            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
	            	bitmapTask.execute();
	            else 
	            	bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
				activity.refreshCount++;
		
		long drawStart = SystemClock.uptimeMillis();
		if (activity.shownBitmap != null)
		{
			ScreenPoint viewportPoint;
			// When the view's unadjusted left edge is 180 or negative but the shown bitmap starts
			// at a positive longitude, the left edge's x is taken as the longitude gap times a
			// pixel rate measured between longitudes 0 and 10.
			if ((startPoint.getLon() == 180 || startPoint.getLon() < 0) && activity.topLeft.getLon() > 0)
			{
				ScreenPoint view0 = activity.mapProvider.geoToScreenPoint(activity.topLeft.getLat(), 0);
				ScreenPoint view10 = activity.mapProvider.geoToScreenPoint(activity.topLeft.getLat(), 10);				
				double linePixels;
				double lonDiff;
				// 10e6 is ten degrees in millionths, so 500 pixels between 0 and 10 give 5e-5
				// pixels per unit; a gap of 2 degrees then places the edge at 2 * 5e-5 * 1e6 = 100
				// pixels.
				linePixels = (view10.getX() - view0.getX()) / 10e6f;
				lonDiff = (activity.topLeft.getLon() < 0 ? activity.topLeft.getLon() + 360 : activity.topLeft.getLon()) - (topLeft.getLon() < 0 ? topLeft.getLon() + 360 : topLeft.getLon());
				viewportPoint = new ScreenPoint((float)(lonDiff*linePixels*1e6f),  view0.getY());
			}
			else
				viewportPoint = activity.mapProvider.geoToScreenPoint(activity.topLeft.getLat(), activity.topLeft.getLon());
			// Removes the map offset to get view coordinates.
			viewportPoint.setX(viewportPoint.getX()-this.activity.mapProvider.getOffsetX());
			viewportPoint.setY(viewportPoint.getY()-this.activity.mapProvider.getOffsetY());
			ScreenPoint viewportEnd = activity.mapProvider.geoToScreenPoint(activity.bottomRight.getLat(), activity.bottomRight.getLon());
			Rect src = new Rect(0, 0, width, height);
			// The stored bitmap is stretched between the screen points of its saved corners, so it
			// follows pans and zooms until a new render arrives.
			Rect dst = new Rect((int)viewportPoint.getX(), (int)viewportPoint.getY(), (int)viewportEnd.getX(), (int)viewportEnd.getY());
			canvas.drawBitmap(activity.shownBitmap, src, dst, bitmapPaint);
		}
		Log.v("RenderMainBmp" , String.valueOf(SystemClock.uptimeMillis() - drawStart));
		drawLabel(canvas);

		if (SettingsManager.mapType == 1)
			drawCrosshair(canvas, view);
		// Places are requested again only online, outside a download, and when the unadjusted
		// bounds differ from the last requested ones.
		if (SettingsManager.onlineMode && !SettingsManager.isDownloading() && (activity.requestedTopLeft == null || activity.requestedBottomRight == null || activity.requestedTopLeft.getLat() != startPoint.getLat() || activity.requestedTopLeft.getLon() != startPoint.getLon() || activity.requestedBottomRight.getLat() != endPoint.getLat() || activity.requestedBottomRight.getLon() != endPoint.getLon()))
		{
			if (placesTask == null || placesTask.getStatus().equals(AsyncTask.Status.FINISHED) != false)
			{
				placesTask = new PlacesLoadTask(activity, startPoint, endPoint);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
			   		placesTask.execute();
		    	else 
		    		placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		long end = SystemClock.uptimeMillis();
		Log.v("total render", String.valueOf(end - start));
	}
	/**
	 * An edge at exactly 180 is recomputed from its screen x, using the pixel rate across the
	 * view. For min, with w 1000, x 200 and max -170: span 1e7, rate 8e-5, min becomes 180 - 2.5 =
	 * 177.5. For max, with min 170 and x 800: max becomes 2.5 - 180 = -177.5.
	 */
	public void fixDateline(GeoPoint min, GeoPoint max, int w)
	{//пересчёт долготы 180 на границе карты
		if (min.getLon() == 180)
		{
			min.setLon(-180);
			int x = (int)this.activity.mapProvider.geoToScreenPoint(min.getLat(), min.getLon()).getX();
			double s = (Math.abs(max.getLon() - min.getLon())*1e6);
			double pixelsPerUnit = (w - x) / s;
			min.setLon(180 - x / pixelsPerUnit / 1e6);
		}
		if (max.getLon() == 180)
		{
			int x = (int)this.activity.mapProvider.geoToScreenPoint(max.getLat(), max.getLon()).getX();
			double s = (Math.abs(max.getLon() - min.getLon())*1e6);
			double pixelsPerUnit = x / s;
			max.setLon((w - x) / pixelsPerUnit / 1e6 - 180);
		}
	}
	
	/**
	 * Draws only when touch is off, as two 15-pixel arms crossing at the view center.
	 */
	public void drawCrosshair(final Canvas canvas,final View view)
	{
		if (SettingsManager.touchEnabled)
			return;
		float x = view.getWidth()/2;
		float y = view.getHeight()/2;
		int l = 15;
		canvas.drawLine(x-l, y, x+l, y, linePaint);
		canvas.drawLine(x, y-l, x, y+l, linePaint);
	}
	
	/**
	 * The label sits at the center when touch is off, otherwise at the tapped point. The text
	 * wraps at a third of the map width, and the box sits 20 pixels right of that point and above
	 * it, with 5 pixels of padding.
	 */
	public void drawLabel(final Canvas canvas)
	{
		{
			int x;
			int y;
			Place cur = AreaSelector.selected.area;
			if (cur == null)
				return;
			if (!SettingsManager.touchEnabled)
			{
				x = centerX;
				y = centerY;
			}
			else
			{
				ScreenPoint absolutePoint = activity.mapProvider.geoToScreenPoint(selectedLat, selectedLon); //получаем видимые пиксели
	        	x = (int) (absolutePoint.getX()-this.activity.mapProvider.getOffsetX());
	        	y = (int) (absolutePoint.getY()-this.activity.mapProvider.getOffsetY());
        	}
			StaticLayout layout = new StaticLayout(cur.title, textPaint, activity.mapProvider.getWidth() / 3, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			x += 20;
			y -= layout.getHeight() + 20;
			canvas.translate(x, y);		
			//Рисование бокса с текстом
			canvas.drawRect(-5, -5, layout.getWidth() + 5, layout.getHeight() + 5, labelFillPaint);
			canvas.drawRect(-5, -5, layout.getWidth() + 5, layout.getHeight() + 5, labelStrokePaint);
			layout.draw(canvas);
			// Undoes the translation so later drawing is not shifted.
			canvas.translate(-x, -y);
		}
	}
	/**
	 * With touch off, a tap opens the description of the current selection. With touch on,
	 * updateViewport runs first so that AreaSelector.configure gets scales for the current view.
	 */
	public void onTap(float x, float y)
	{
		int ix, iy;
		ix = (int)x; 
		iy = (int)y;
		if (!SettingsManager.touchEnabled)
		{
			activity.openDescription();
			return;
		}
		updateViewport();
		GeoPoint p = activity.mapProvider.pixelsToGeoPoint(ix, iy);
		Place prevPlace = AreaSelector.selected.area;
		new AreaSelector().configure(p, ix, iy, activity, minLon, mercatorTop, lonScale, latScale);
		// A second tap on the same place, matched by id, opens its description; otherwise the
		// tap point is kept for the label and the map is redrawn.
		if (prevPlace != null && AreaSelector.selected.area != null && prevPlace.id == AreaSelector.selected.area.id)
		{
			activity.openDescription();
		}
		else
		{
			selectedLon = p.getLon(); 
			selectedLat = p.getLat();
			activity.refreshMap();
		}
	}
	//создание фильтра, окрашивающего изображение в выбранный цвет
	public Paint createColorFilterPaint()
	{
		// Matrix rows ignore the source RGB and output the custom color, keeping source alpha:
		// with #FF0000, opaque pixels turn red and transparent ones stay transparent.
		Paint p=new Paint();
        int color = Color.parseColor(SettingsManager.customColor);
		float[] matrix={
			0f,0f,0f,0,Color.red(color),
			0f,0f,0f,0,Color.green(color),
			0f,0f,0f,0,Color.blue(color),
			0f,0f,0f,1,0};
        p.setColorFilter(new ColorMatrixColorFilter(matrix));
        return p;
	}
}
