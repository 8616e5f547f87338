/*
 * Fixed build values; OsmConfigProvider joins APPLICATION_ID and VERSION_NAME into the tile user
 * agent.
 */
package com.minolin.app;

/**
 * The app's build constants.
 */
public final class Constants {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.minolin.app";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
