package com.minolin.app;

/**
 * Plain data holder with package-private fields and no behavior.
 */
public class Record {
    int count;
    String label;
    String name;
    boolean flag;
}
