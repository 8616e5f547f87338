package com.minolin.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapRenderTask extends AsyncTask<Void, Void, Void>
{
    Paint strokePaint;
    Paint fillPaint;
    String title = "", message = "";
    MainActivity activity;
    Context context;
    GeoPoint topLeft, bottomRight;
    float zoom;
    int pendingRefreshes;
    int width, height, density;
    ArrayList<Place> areas;
    double west = 0, north = 0, east = 0, south = 0;
    double xScale, yScale;

    MapRenderTask(MainActivity act, GeoPoint topLeftPoint, GeoPoint bottomRightPoint,
                  float zoomLevel, int refreshes, int w, int h, int d)
    {
        activity = act;
        areas = new ArrayList<Place>();
        context = activity.getApplicationContext();
        topLeft = topLeftPoint;
        bottomRight = bottomRightPoint;
        zoom = zoomLevel;
        pendingRefreshes = refreshes;
        width = w;
        height = h;
        density  = d;

        // Init area stroke color
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor(SettingsManager.customColor));
        strokePaint.setAntiAlias(true);
        strokePaint.setFakeBoldText(true);
        strokePaint.setStrokeWidth(SettingsManager.customWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAlpha(255);

        // Init area fill color
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor(SettingsManager.customColor));
        fillPaint.setAntiAlias(true);
        fillPaint.setFakeBoldText(true);
        fillPaint.setStrokeWidth(SettingsManager.customWidth);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAlpha(50);
    }

    // Преобразование координат полигона в пиксели
    public static Path buildPath(Place area, double originLon, double originLat, double xScale, double yScale)
    {
        // Projects a polygon into bitmap pixels. x comes from the x1 and x2 fields and
        // y from y1 and y2 through mercatorLat. The first point also supplies the
        // start position from its x1 and y1. Returns null when no segment gets added,
        // including for an empty point list.
        Path path = new Path();
        float curX = 0, curY = 0, lastX = 0, lastY = 0;
        boolean single = true;

        for (int i = 0; i < area.points.size(); i++)
        {
            if (i == 0)
            {
                curX = (float) ((area.points.get(i).x1 - originLon) * 1000000 * xScale);
                curY = (float) ((mercatorLat(area.points.get(i).y1) - originLat) * 1000000 * yScale);
                path.moveTo(curX, curY);
                lastX = curX;
                lastY = curY;
            }

            curX = (float) ((area.points.get(i).x2 - originLon) * 1000000 * xScale);
            curY = (float) ((mercatorLat(area.points.get(i).y2) - originLat) * 1000000 * yScale);

            // На последней точке путь без уже добавленных точек не строится
            if (i == (area.points.size() - 1))
            {
                if (single)
                    return null;
            }
            // Если расстояние до предыдущей точки не больше 5px, то пропускаем эту точку
            else if (Math.abs(curX - lastX) <= 5 && Math.abs(curY - lastY) <= 5)
                continue;

            // Добавление точки в путь
            path.lineTo(curX, curY);
            // lastX and lastY track the last kept point, so the 5px skip applies in both axes and
            // a run of short steps collapses until it has moved more than 5px. The last point is
            // always added once any other point was.
            lastX = curX;
            lastY = curY;
            single = false;
        }

        if (single)
            return null;

        return path;
    }

    // Преобразование широты (y) в систему Mercator
    public static double mercatorLat(double lat)
    {
        // Mercator y in degrees: 0 at the equator, about 50.5 at 45°, growing without bound toward
        // the poles.
        return Math.toDegrees(Math.log(Math.tan((Math.PI / 4) + (Math.toRadians(lat) / 2))));
    }

    protected void showResult(Void result)
    {
        if (!this.message.equals(""))
        {
            Toast toast = Toast.makeText(context, this.message, Toast.LENGTH_SHORT);
            toast.show();
        }

        notifyRendered();
    }

    protected Void renderInBackground(Void... unused)
    {
        long start = SystemClock.uptimeMillis();

        // Загружаем объекты на карте исходя из координат тайла. Им необходим полностью загруженный массив areas[]
        long queryStart = SystemClock.uptimeMillis();
        loadAreas(topLeft, bottomRight);
        Log.v("TAG", "Render get from db: " + String.valueOf(SystemClock.uptimeMillis() - queryStart));

        // Расчитываем коэффициенты масштабирования точек для отрисовки
        double originLon = west;
        double originLat = mercatorLat(topLeft.getLat());

        // Maps millionths of a degree to pixels; e.g. width 1000 over 0.01° gives 0.1 px each.
        // west and east are set by loadAreas, so it must run first. With the bottom edge south of
        // the top, yScale is negative and y grows downward from 0 at the top.
        xScale = width / ((east - west) * 1e6);
        yScale = height / ((mercatorLat(bottomRight.getLat()) - originLat) * 1e6);

        // Передаем параметры отображения в обработчик
        if (!SettingsManager.touchEnabled)
        {
            // Selection runs before drawing so the fill below sees the area at the current screen
            // centre.
            AreaSelector areaSelector = new AreaSelector();
            areaSelector.configure(activity.mapProvider.pixelsToGeoPoint(width / 2, height / 2), width / 2, height / 2, activity, west, originLat, xScale, yScale);
        }

        // Создаем битмап для отрисовки, освобождая предыдущий
        if (activity.renderedBitmap == null)
        {
            // ALPHA_8 keeps only alpha, so strokes mark at 255 and the selection fill at 50.
            activity.renderedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        }
        else
        {
            // The previous bitmap is recycled, so nothing may draw it after this.
            activity.renderedBitmap.recycle();
            activity.renderedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        }

        activity.renderedBitmap.setDensity(this.density);
        Canvas mapCanvas = new Canvas(activity.renderedBitmap);

        // Рисуем все объекты текущей видимой области
        if (activity.places != null)
        for (int i = 0; i < activity.places.size(); i++)
        {
            Place area = activity.places.get(i);
            if (area.points.size() <= 1)
                continue;

            Path path = buildPath(area, originLon, originLat, xScale, yScale);
            if (path != null)
            {
                mapCanvas.drawPath(path, strokePaint);

                if (AreaSelector.selected.area != null)
                if (AreaSelector.selected.area.id == area.id)
                    mapCanvas.drawPath(path, fillPaint);
            }
        }
        activity.refreshCount -= pendingRefreshes;

        // Координаты отрисованной области
        activity.startPoint = topLeft;
        activity.endPoint = bottomRight;
        activity.renderedZoom = zoom;
        activity.w = width;
        activity.h = height;

        Log.v("TAG", "Total render Time: " + String.valueOf(SystemClock.uptimeMillis() - start));

        return null;
    }

    @Override protected Void doInBackground(Void... unused)
    {
        return renderInBackground(unused);
    }

    @Override protected void onPostExecute(Void unused)
    {
        showResult(unused);
    }

    protected void onProgressUpdate(Void... values)
    {

    }

    void notifyRendered()
    {
        activity.renderReady = true;
        activity.mapProvider.repaint();
    }

    public void loadAreas(GeoPoint startPoint, final GeoPoint endPoint)
    {
        ArrayList<Place> areas = new ArrayList<Place>();
        boolean lonShifted;
        int idIndex, titleIndex, urlIndex, northIndex, southIndex, westIndex, eastIndex, pointsIndex, squareIndex, westpIndex, eastpIndex;
        Cursor cursor;
        String query;

        west = startPoint.getLon();
        east = endPoint.getLon();

        // When west lies beyond ±90°, negative longitudes get 360 added so a range across ±180
        // stays continuous; e.g. west 170, east -170 becomes 170 to 190. Point x values are
        // shifted the same way below, and the westp/eastp columns are queried instead.
        if (90 < west && west <= 180 || -180 <= west && west < -90)
        {
            if (west < 0)
                west = 360 + west;
            if (east < 0)
                east = 360 + east;
            lonShifted = true;
        }
        else
            lonShifted = false;

        // Границы зоны на которой нужно показать объекты
        north = startPoint.getLat();
        south = endPoint.getLat();

        // Минимальный размер объектов с учетом масштаба
        double minSquare = Math.abs(north - south) * Math.abs(east - west);
        // Objects that only enclose the view, with no edge inside it, pass only if their square is
        // at most five times the view's; e.g. a 0.1° by 0.2° view gives 0.1.
        minSquare *= 5;

        if (!lonShifted)
            query = "north > " + String.valueOf(south) + " and " +
                    "south < " + String.valueOf(north) + " and " +
                    "west  < " + String.valueOf(east) + " and " +
                    "east  > " + String.valueOf(west) + " and " +
                    "(( north between " + String.valueOf(south) + " and " + String.valueOf(north) + " or " +
                    "   south between " + String.valueOf(south) + " and " + String.valueOf(north) + " or " +
                    "   west between " + String.valueOf(west) + " and " + String.valueOf(east) + " or " +
                    "   east between " + String.valueOf(west) + " and " + String.valueOf(east) + ") or " +
                    "   square <=" + String.valueOf(minSquare) + ")";
        else
            query = "north > " + String.valueOf(south) + " and " +
                    "south < " + String.valueOf(north) + " and " +
                    "westp  < " + String.valueOf(east) + " and " +
                    "eastp  > " + String.valueOf(west) + " and " +
                    "(( north between " + String.valueOf(south) + " and " + String.valueOf(north) + " or " +
                    "   south between " + String.valueOf(south) + " and " + String.valueOf(north) + " or " +
                    "   westp between " + String.valueOf(west) + " and " + String.valueOf(east) + " or " +
                    "   eastp between " + String.valueOf(west) + " and " + String.valueOf(east) + ") or " +
                    "   square <=" + String.valueOf(minSquare) + ")";

        long searchTime = System.currentTimeMillis();
        // Rows come largest square first, at most 120 of them. The cursor is read from the last
        // row back, so places runs from smallest to largest square and AreaSelector.select
        // reaches the smallest enclosing area first.
        cursor = activity.settingsManager.database.query("tobject", null, query, null, null, null, "square DESC", "0, 120");
        Log.v("TAG", "Query: " + String.valueOf(System.currentTimeMillis() - searchTime));

        // With no rows, places and lonShifted keep their previous values, though west and east have
        // already changed.
        if (!cursor.moveToLast())
        {
            cursor.close();
            return;
        }

        idIndex = cursor.getColumnIndex("id");
        titleIndex = cursor.getColumnIndex("name");
        urlIndex = cursor.getColumnIndex("url");
        northIndex = cursor.getColumnIndex("north");
        southIndex = cursor.getColumnIndex("south");
        westpIndex = cursor.getColumnIndex("westp");
        eastpIndex = cursor.getColumnIndex("eastp");
        westIndex = cursor.getColumnIndex("west");
        eastIndex = cursor.getColumnIndex("east");
        pointsIndex = cursor.getColumnIndex("points");
        squareIndex = cursor.getColumnIndex("square");

        long parseTime = 0;

        byte[] blobBuffer;
        Parcel pointsParcel;
        Place area;
        ArrayList<Place.PolygonPoint> points;

        do
        {
            area = new Place();

            // The selection fill matches areas by id.
            area.id = cursor.getInt(idIndex);
            area.title = cursor.getString(titleIndex);
            area.url = cursor.getString(urlIndex);
            // east and west come from their p columns on the ±180° path.
            area.north = cursor.getDouble(northIndex);
            area.south = cursor.getDouble(southIndex);

            if (!lonShifted)
            {
                area.east = cursor.getDouble(eastIndex);
                area.west = cursor.getDouble(westIndex);
            }
            else
            {
                area.east = cursor.getDouble(eastpIndex);
                area.west = cursor.getDouble(westpIndex);
            }

            area.area = cursor.getDouble(squareIndex);

            // Загружаем список точек
            long parseStart = System.currentTimeMillis();
            blobBuffer = cursor.getBlob(pointsIndex);
            pointsParcel = Parcel.obtain();
            // unmarshall leaves the read position at the end, so it is reset before the list is
            // read.
            pointsParcel.unmarshall(blobBuffer, 0, blobBuffer.length);
            pointsParcel.setDataPosition(0);

            // Создаем массив из объекта PlaceItemList
            PlaceItemList list = PlaceItemList.CREATOR.createFromParcel(pointsParcel);
            pointsParcel.recycle();

            points = (ArrayList<Place.PolygonPoint>) list.items.clone();

            // Корректируем исходные координаты
            if (lonShifted)
            for (int pt = 0; pt < points.size(); pt++)
            {
                // Only negative x values (the x1 and x2 fields) are shifted, matching
                // west and east above.
                if (points.get(pt).x1 < 0)
                    points.get(pt).x1 = 360 + points.get(pt).x1;
                if (points.get(pt).x2 < 0)
                    points.get(pt).x2 = 360 + points.get(pt).x2;
            }

            // Присваиваем полученные координаты
            area.points = points;
            parseTime += System.currentTimeMillis() - parseStart;

            areas.add(area);
        }
        while (cursor.moveToPrevious());

        cursor.close();

        Log.v("TAG", "Query parse: " + String.valueOf(parseTime));

        // places is replaced here by a complete new list rather than filled in place.
        activity.places = areas;
        activity.lonShifted = lonShifted;
    }
}
