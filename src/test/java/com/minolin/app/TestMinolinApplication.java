/*
 * Gives the JVM a default uncaught-exception handler that prints the stack trace, set when the
 * class loads, before MinolinApplication's own start-up runs.
 */
package com.minolin.app;

/**
 * Robolectric runs this in place of the manifest's MinolinApplication. Android always has a default
 * uncaught-exception handler, which ACRA wraps at start; the JVM has none, so one is set here.
 */
public class TestMinolinApplication extends MinolinApplication {
    static {
        // A handler that is already set is kept.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }
}
