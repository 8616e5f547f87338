/*
 * Checks the parsing rules in isolation by feeding canned JSON or HTML through ApiResponse
 * objects. PlaceLoader fills the list it is given and throws CustomException on malformed input.
 * PlaceInfoTask.formatPage and HttpHelper.fetch instead report failure as text in errorMessage.
 */
package com.minolin.app;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

    static ApiResponse response(String json) {
        // Only json is filled; the other fields keep their defaults.
        ApiResponse r = new ApiResponse();
        r.json = json;
        return r;
    }

    @Test
    public void boxRepliesBecomeClosedPolygonsSortedBySquare() throws Exception {
        ArrayList<Place> places = new ArrayList<>();
        // The big box has east -170 west of its west 170, so it crosses the 180th meridian; the
        // small one is a 1 × 1 degree box.
        PlaceLoader.parsePlaces(response("{\"places\":["
                + "{\"id\":\"7\",\"name\":\"Big &amp;amp; old\",\"url\":\"u7\",\"north\":2,\"south\":0,\"east\":-170,\"west\":170,"
                + "\"polygon\":[{\"x\":170,\"y\":0},{\"x\":190,\"y\":2},{\"x\":-170,\"y\":0}]},"
                + "{\"id\":\"8\",\"name\":\"Small\",\"url\":\"u8\",\"north\":1,\"south\":0,\"east\":1,\"west\":0,"
                + "\"polygon\":[{\"x\":0,\"y\":0},{\"x\":1,\"y\":1}]}]}"), places);
        assertEquals(2, places.size());
        // The list comes back sorted by area, smallest first, although the small place is listed
        // second in the reply.
        Place small = places.get(0), big = places.get(1);
        assertEquals(8, small.id);
        assertEquals(1.0, small.area, 1e-9);
        // Names are unescaped until they no longer change; the box crosses the 180th meridian.
        assertEquals("Big & old", big.title);
        assertEquals("u7", big.url);
        // Across the meridian the box is 170 to 190, 20 degrees wide, times 2 degrees tall, which
        // gives 40.
        assertEquals(40.0, big.area, 1e-9);
        // Three vertices give three edges, the last one back to the first; 190 becomes -170.
        assertEquals(3, big.points.size());
        // The vertex at 190 is stored as -170, so edge 0 runs from 170 to -170, and edge 2 closes
        // the ring from -170 back to 170.
        assertEquals(-170.0, big.points.get(0).x2, 1e-9);
        assertEquals(-170.0, big.points.get(2).x1, 1e-9);
        assertEquals(170.0, big.points.get(2).x2, 1e-9);
    }

    @Test
    public void areaRepliesGiveTheFoundCountAndFallBackToTheLinkText() throws Exception {
        ArrayList<Place> places = new ArrayList<>();
        // found comes as the string "12" and is returned as the int 12; each place carries its
        // bounds in a nested location object.
        int found = PlaceLoader.parseFoundPlaces(response("{\"found\":\"12\",\"places\":["
                + "{\"id\":3,\"link\":\"<a href=\\\"http:\\/\\/x\\/3\\/\\\">Link \\u0442ext<\\/a>\",\"title\":\"\","
                + "\"polygon\":[{\"x\":1,\"y\":1},{\"x\":2,\"y\":2},{\"x\":2,\"y\":1}],"
                + "\"location\":{\"north\":2,\"south\":1,\"east\":2,\"west\":1,\"zoom\":15}},"
                // A place with no title field at all, then one with a title.
                + "{\"id\":4,\"link\":\"<a href=\\\"http:\\/\\/x\\/4\\/\\\">Four<\\/a>\","
                + "\"polygon\":[{\"x\":1,\"y\":1},{\"x\":5,\"y\":5}],"
                + "\"location\":{\"north\":5,\"south\":1,\"east\":5,\"west\":1,\"zoom\":15}},"
                + "{\"id\":5,\"link\":\"<a href=\\\"http:\\/\\/x\\/5\\/\\\">Link five<\\/a>\",\"title\":\"Five\","
                + "\"polygon\":[{\"x\":1,\"y\":1},{\"x\":9,\"y\":9}],"
                + "\"location\":{\"north\":9,\"south\":1,\"east\":9,\"west\":1,\"zoom\":15}}]}"), places);
        assertEquals(12, found);
        assertEquals(3, places.size());
        assertEquals("Link \u0442ext", places.get(0).title);
        assertEquals("http://x/3/", places.get(0).url);
        assertEquals(3, places.get(0).points.size());
        // A missing title falls back to the link text like an empty one, while a present title
        // wins over the link text.
        assertEquals("Four", places.get(1).title);
        assertEquals("Five", places.get(2).title);
    }

    @Test
    public void aMissingFieldIsAParsingError() {
        try {
            // The JSON stops in the middle of an object, so required fields are missing.
            PlaceLoader.parsePlaces(response("{\"id\":\"1\",\"name\":\"A\",\"url\":\"u\",\"north\":1,"), new ArrayList<>());
            fail();
        } catch (CustomException e) {
            assertEquals("Parsing error", e.getMessage());
        }
    }

    @Test
    public void pagesWithoutThePlaceBlockAreErrors() {
        // A page with no placeinfo block at all, then one where the block starts but never ends,
        // give two different messages.
        ApiResponse r = response("<html><body>no place</body></html>");
        PlaceInfoTask.formatPage(RuntimeEnvironment.getApplication(), r, "http://minolin.org/1/en/");
        assertEquals("The page holds no place information", r.errorMessage);
        r = response("<div id=\"placeinfo\">cut off");
        PlaceInfoTask.formatPage(RuntimeEnvironment.getApplication(), r, "http://minolin.org/1/en/");
        assertEquals("The place information on the page is incomplete", r.errorMessage);
    }

    @Test
    public void requestsThatFailComeBackAsMessages() {
        // A URL without a scheme fails before any connection; the failure comes back as text, and
        // json is left as an empty string.
        ApiResponse r = HttpHelper.fetch("nowhere", "", "", "text", false, null);
        assertEquals("URL no protocol: nowhere", r.errorMessage);
        assertEquals("", r.json);
        // Nothing listens on this port.
        r = HttpHelper.fetch("http://localhost:1/", "", "", "text", false, null);
        // The message is kept as the assert's text so that a failure shows it.
        assertTrue(r.errorMessage, r.errorMessage.startsWith("IO "));
        assertEquals("", r.json);
    }
}
