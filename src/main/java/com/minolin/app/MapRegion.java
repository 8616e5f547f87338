/*
 * A Serializable holder for a map area's four edges and an int width and height.
 */
package com.minolin.app;

import java.io.Serializable;

public class MapRegion implements Serializable {
	double north;
	double south;
	double east;
	double west;
	int width;
	int height;
}
