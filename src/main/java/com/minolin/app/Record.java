/*
 * Plain data holder grouping an image id, two name strings and a current flag.
 */
package com.minolin.app;

public class Record {
    int imageId;
    String mapName;
    String name;
    boolean current;
}
