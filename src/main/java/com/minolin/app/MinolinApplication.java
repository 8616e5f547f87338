/*
 * Sets up ACRA crash reporting as soon as the base context is attached, so reports are sent as
 * JSON with build details taken from Constants.
 */
package com.minolin.app;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.data.StringFormat;

@AcraCore(
		reportFormat = StringFormat.JSON,
        buildConfigClass = Constants.class
)
public class MinolinApplication extends Application {
   @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }
}
