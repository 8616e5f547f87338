/*
 * A MapController whose isNightMode returns the public night field, which tests set directly; it
 * builds its own MapView to pass to the parent.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;

/**
 * A map controller whose night mode the test switches.
 */
public class NightModeController extends MapController {
    public boolean night;

    public NightModeController(Context context) {
        super(new MapView(context, null));
    }

    @Override
    public boolean isNightMode() {
        return night;
    }
}
