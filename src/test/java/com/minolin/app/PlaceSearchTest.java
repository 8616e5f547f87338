/*
 * Drives place search from the menu through to the results screen and back. search fills the
 * dialog and confirms it; on results MainActivity starts SearchRespActivity, and picking a row
 * starts main again with an intent that centres the map on that place. The chosen row and the
 * history button let main reopen the list later. The other tests cover the not-found path and call
 * PlaceSearchTask.storeResults directly on canned JSON.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaceSearchTest extends AppTestBase {

    /** Types the text into the search dialog of the menu and presses OK. */
    static void search(MainActivity a, String text, boolean address) {
        assertTrue(shadowOf(a).clickMenuItem(R.id.search));
        // The latest dialog is the search dialog just opened by the menu click.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search)).setText(text);
        ((RadioButton) dialog.findViewById(address ? R.id.radio_address : R.id.radio_place)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void resultsListAndTheJumpBackToTheMap() throws Exception {
        savePosition(55.729, 37.602, 15);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        search(a, "park", false);
        Intent[] started = new Intent[1];
        // Polls until main has started an activity; the one-element array carries it out of the
        // lambda, which may only capture effectively final locals.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(SearchRespActivity.class.getName(), started[0].getComponent().getClassName());

        // Main is stopped as it would be while the results screen covers it.
        c.pause().stop();
        SearchRespActivity list = Robolectric.buildActivity(SearchRespActivity.class, started[0]).setup().get();
        ListView lv = list.findViewById(R.id.resp_list);
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("Botanical Garden", ((TextView) row.findViewById(R.id.item_title)).getText());
        // Row 1's tags are joined with ", ", and its distance ends in " m".
        assertEquals("garden, park", ((TextView) row.findViewById(R.id.item_tags)).getText());
        assertTrue(((TextView) row.findViewById(R.id.item_distance)).getText().toString().endsWith(" m"));
        shadowOf(lv).performItemClick(1);

        Intent back = shadowOf(list).getNextStartedActivity();
        // The click starts an intent back to main; newIntent followed by restart delivers it as it
        // would reach a returning activity.
        c.newIntent(back).restart().start().resume();
        assertEquals(55.734, a.mapOsm.getMapCenter().getLatitude(), 1e-4);
        assertEquals(37.6245, a.mapOsm.getMapCenter().getLongitude(), 1e-4);
        // Shown once: the map moved away stays there when the screen comes back.
        a.mapProvider.setCenter(55.70, 37.55);
        c.pause().resume();
        assertEquals(55.70, a.mapOsm.getMapCenter().getLatitude(), 1e-4);
        // After a result is picked, the history button is shown and reopens the list;
        // selectedResultIndex keeps the clicked row, 1.
        View history = a.findViewById(R.id.show_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        history.performClick();
        assertEquals(SearchRespActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, settings().selectedResultIndex);
    }

    @Test
    public void noResultsGiveAToastAndHideTheHistoryButton() throws Exception {
        MainActivity a = startMain();
        // The button is forced visible first, so the assert proves that an empty result hides it.
        a.findViewById(R.id.show_history).setVisibility(View.VISIBLE);
        search(a, "volcano", false);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.show_history).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void escapedTextInResultsIsDecodedAndIncompleteResultsDropped() {
        MainActivity a = startMain();
        // The task is built but never run; its response is set by hand, so that storeResults alone
        // is tested.
        PlaceSearchTask task = new PlaceSearchTask("x", new ru.yandex.yandexmapkit.utils.GeoPoint(0, 0), a);
        task.response = new ApiResponse();
        // The first title holds a unicode escape, escaped quotes and an escaped bracket, which
        // must all decode; the second result has a location with only lon.
        task.response.json = "{\"places\":[{\"title\":\"Caf\\u00e9 \\\"Blue\\\" [1\\]\",\"tags\":[{\"title\":\"bar\"},{\"title\":\"food\"}],"
                + "\"distance\":120,\"location\":{\"lon\":37.5,\"lat\":55.5,\"zoom\":15}},"
                + "{\"title\":\"No place\",\"tags\":[],\"distance\":5,\"location\":{\"lon\":1}}]}";
        task.storeResults();
        // Only one item is stored, because the result without a full location is dropped.
        assertEquals(1, settings().areas.size());
        PlaceItem item = settings().areas.get(0);
        assertEquals("Caf\u00e9 \"Blue\" [1]", item.title);
        assertEquals("bar, food", item.tags);
        assertEquals(120, item.distance);
        assertEquals(55.5, item.lat, 1e-9);
        assertEquals(37.5, item.lon, 1e-9);
    }
}
