package com.minolin.app;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class AreaSelector {
    MainActivity activity;
    /**
     * Static, so MapRenderTask reads the latest selection to decide the fill.
     */
    static SelectedArea selected = new SelectedArea();
    double originLon;
    double originLat;
    double scaleX, scaleY;

    public void configure(GeoPoint point, int x, int y, MainActivity act, double originLon, double originLat, double scaleX, double scaleY)
    {
        // Сохраняем параметры отображения
        activity = act;
        this.originLon = originLon;
        this.originLat = originLat;
        this.scaleX = scaleX;
        this.scaleY = scaleY;


        // Выполняем выделение объекта на карте
        select(point, x, y);
    }

    public void select(GeoPoint point, int x, int y)
    {
        long start = SystemClock.uptimeMillis();
        Place area;
        // Проходим по массиву объектов для поиска совпадений
        ArrayList<Place> originAreas = activity.places;

        Place found = null;

        // First hit wins, and places runs from smallest square, so the smallest enclosing area is
        // chosen. places must not be null.
        for (int i = 0; i < originAreas.size(); i++)
        {
            area = originAreas.get(i);

            // Если место совпало, запоминаем его и выходим
            if (isInside(point, x, y, area, area.points))
            {
                found = area;
                break;
            }
        }

        // Сохраняем найденное
        selected.area = found;
        selected.point = point;
        selected.x = x;
        selected.y = y;

        Log.v("SelectAreaTime: ", String.valueOf(SystemClock.uptimeMillis() - start));
    }

    /**
     * Ray-casting test in screen pixels: counts edges crossed by a horizontal ray running right
     * from (pixelX, pixelY), and an odd count means inside. The projection matches buildPath, so
     * configure must get the same origin and scales as the render.
     */
    private boolean isInside(GeoPoint point, int pixelX, int pixelY, Place object, ArrayList<Place.PolygonPoint> points)
    {
        double lat = point.getLat();
        double lon = point.getLon();

        // Longitude is shifted like the stored points when loadAreas took the ±180° path.
        if (activity.lonShifted && lon < 0)
            lon = 360 + lon;

        // Bounding-box prefilter: west ≤ lon ≤ east and south ≤ lat ≤ north.
        if (!(object.west <= lon && object.east >= lon &&
                object.north >= lat && object.south <= lat))
            return false;

        // Границы текущего отрезка полигона в пикселях
        float maxX, minX, maxY, minY;
        long crossX;
        int count = 0;
        float x1 = 0, y1 = 0, x2 = 0, y2 = 0;

        // Проходим по массиву точек полигона, строим невидимые линии и проверяем вхождение
        // точки пересечением этих линий, четное количество пересечений свидетельствует о том что точка за пределами полигона
        for (int j = 0; j < points.size(); j++)
        {
            Place.PolygonPoint area =  points.get(j);

            if (x1 == 0) {
                x1 = (int) ((area.x1 - originLon) * 1e6 * scaleX);
                y1 = (int) ((MapRenderTask.mercatorLat(area.y1) - originLat) * 1e6 * scaleY);
            }

            x2 = (int) ((area.x2 - originLon) * 1e6 * scaleX);
            y2 = (int) ((MapRenderTask.mercatorLat(area.y2) - originLat) * 1e6 * scaleY);

            // The test below is half-open in y (minY ≤ pixelY < maxY), so a vertex on the ray
            // counts for one edge only, and horizontal edges are skipped.
            maxX = x1 > x2 ? x1 : x2;
            minX = x1 > x2 ? x2 : x1;
            maxY = y1 > y2 ? y1 : y2;
            minY = y1 > y2 ? y2 : y1;

            // Учитываем только отрезки, пересекающие горизонталь точки и лежащие не левее неё
            if (maxY > pixelY && minY <= pixelY && maxX >= pixelX && y1 - y2 != 0)
            {
                // Если отрезок вертикальный, то пересечение определяется его координатой X
                if (maxX - minX == 0)
                {
                    if (minX > pixelX)
                        count++;
                }
                else
                {
                    // Строим невидимую линию через две точки
                    // y = ax + b

                    double a = (y1 - y2) / (x1 - x2);
                    double b = y1 - (a * x1);

                    // Если точка лежит на самой линии, пересечение не засчитывается
                    if (!(pixelY == pixelX * a + b && minY <= pixelY && pixelY <= maxY && minX <= pixelX && pixelX <= maxX))
                    {
                        // E.g. an edge from (0,0) to (10,20) gives a = 2, b = 0, and at pixelY 10
                        // crosses at crossX = 5.
                        crossX = Math.round((pixelY - b) / a);

                        // Если пересечение с горизонталью точки лежит в пределах отрезка и правее точки, то увеличиваем счетчик
                        if (minX <= crossX && crossX <= maxX)
                        {
                            if (crossX > pixelX)
                                count++;
                        }
                    }
                }
            }

            y1 = y2;
            x1 = x2;
        }

        if (count > 0 && count % 2 != 0)
            return true;
        else
            return false;
    }

    static class SelectedArea
    {
        Place area;
        GeoPoint point;
        int x, y;
    }
}
