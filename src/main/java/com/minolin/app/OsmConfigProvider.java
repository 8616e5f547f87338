/*
 * Sets the HTTP user agent osmdroid sends with tile requests; with the current constants it reads
 * "com.minolin.app/1.0".
 */
package com.minolin.app;

import org.osmdroid.config.DefaultConfigurationProvider;

/**
 * osmdroid's configuration for OSM tile downloads, which the tile servers accept only with the
 * app's own user agent.
 */
public class OsmConfigProvider extends DefaultConfigurationProvider {

    public OsmConfigProvider() {
        setUserAgentValue(Constants.APPLICATION_ID + "/" + Constants.VERSION_NAME);
    }
}
