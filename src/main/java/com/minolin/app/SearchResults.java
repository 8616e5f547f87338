/*
 * Holds the mutable state of one search: the result list, the region items, status flags and many
 * counters and bounds that other code fills in. The constructor only creates the two collections,
 * and every other field except finished and message keeps Java's default value.
 */
package com.minolin.app;

import java.util.ArrayList;

public class SearchResults {
    PlaceList outcome;
	boolean finished = false;
	String message = "";	
	ArrayList<MapRegion> items;

	public int totalCount;
	int currentItem;
	int startX, endX, startY, endY, resX, resY, curX, curY;
	long saveTime;
	int loadedCount;
	int pageIndex;
	int startIndex;
	int endIndex;
	int viewIndex;
	int errorCode;
	boolean customText;
	int maxResults;
	boolean customMap;
	int pageCount;
	int limit;
	int maxZoom;
	int minZoom;
	long parseTime;
	int step;
	String fileName;
	boolean customImage;
	double west;
	double north;
	double east;
	double south;
	int textDownloaded;
	long httpTime;
	int resultCount;

	String mapName;
	int imagesDownloaded;
	
	public SearchResults() {
		outcome = new PlaceList();
		items = new ArrayList<MapRegion>();
	}
}
