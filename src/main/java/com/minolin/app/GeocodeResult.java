/*
 * Holds one geocoded hit: its title and its coordinates in degrees.
 */
package com.minolin.app;

public class GeocodeResult
{
    double lon, lat;
    String title;
}
