package com.minolin.app;

import java.util.ArrayList;

public class SearchResults {
    PlaceList outcome;
	boolean hasMore = false;
	String nextToken = "";	
	ArrayList<MapRegion> items;

	public int totalCount;
	int currentItem;
	int startX, endX, startY, endY, resX, resY, curX, curY;
	long expireTime;
	int loadedCount;
	int pageIndex;
	int startIndex;
	int endIndex;
	int viewIndex;
	int errorCode;
	boolean hasError;
	int maxResults;
	boolean loading;
	int pageCount;
	int limit;
	int pageSize;
	int page;
	long cacheTime;
	int selectedIndex;
	String query;
	boolean complete;
	double maxLat;
	double minLat;
	double maxLon;
	double minLon;
	int retryCount;
	long lastFetchTime;
	int resultCount;

	String lastUrl;
	int lastStatus;
	
	/**
	 * Both collections start empty rather than null, so readers can use them right away.
	 */
	public SearchResults() {
		outcome = new PlaceList();
		items = new ArrayList<MapRegion>();
	}
}
