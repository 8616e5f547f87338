package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oa.ng.minolin.tiles.ScaledBingMapTileSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapChoiceTest extends AppTestBase {

    /** Opens the map list from the main screen, picks the row and comes back to the main screen. */
    static MapSelActivity choose(ActivityController<MainActivity> main, int row) {
        main.pause().stop();
        MapSelActivity sel = Robolectric.buildActivity(MapSelActivity.class).setup().get();
        ListView lv = sel.findViewById(R.id.mapsellist);
        shadowOf(lv).performItemClick(row);
        assertTrue(sel.isFinishing());
        main.restart().start().resume();
        return sel;
    }

    @Test
    public void theChosenMapIsSavedAndTheMainScreenRebuildsOnIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        main.pause().stop();
        MapSelActivity sel = Robolectric.buildActivity(MapSelActivity.class).setup().get();
        ListView lv = sel.findViewById(R.id.mapsellist);
        assertEquals(8, lv.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            ViewGroup row = (ViewGroup) lv.getAdapter().getView(i, null, lv);
            assertEquals(i == 5, ((RadioButton) row.findViewById(R.id.map_flag)).isChecked());
        }
        assertEquals("OpenStreetMap", ((TextView) lv.getAdapter().getView(5, null, lv).findViewById(R.id.map_name)).getText());
        main.restart().start().resume();

        choose(main, 0);
        assertEquals(1, SettingsManager.mapType);
        assertNotNull(a.findViewById(R.id.mapyandex));
        assertNull(a.findViewById(R.id.osmmap));
        SettingsManager.mapName = "";
        settings().loadSettings();
        assertEquals("map", SettingsManager.mapName);
        // The places layer draws on this map too.
        a.mapProvider.moveTo(55.729, 37.602, 15, false);
        draw(a);
        waitFor(() -> a.lastPoint != null);

        choose(main, 7);
        assertEquals(2, SettingsManager.mapType);
        assertNull(a.findViewById(R.id.mapyandex));
        assertEquals("AerialWithLabels", ((ScaledBingMapTileSource) a.mapOsm.getTileProvider().getTileSource()).getStyle());

        choose(main, 3);
        assertEquals("GMAPN", a.mapOsm.getTileProvider().getTileSource().name());
    }
}
