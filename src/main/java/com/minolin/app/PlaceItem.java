/*
 * Holds one place search hit: title, joined tags, distance, coordinates.
 */
package com.minolin.app;

public class PlaceItem
{
    String tags = "", title = "";
    int distance;
    double lon, lat;

    PlaceItem()
    {

    }
}
