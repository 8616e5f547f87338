/*
 * Builds request URLs for places inside a map bounding box, and turns the text responses into
 * Place objects by scanning for literal markers instead of using a JSON parser. Each URL build
 * goes through ApiKeyHelper.getApiKey, so it counts toward that key's refresh limits and can
 * trigger a key request. extractValue consumes response.json as it reads, so successive calls must
 * follow the field order of the response. Both parsers build each polygon as a closed list of
 * edges, compute a bounding-box area, and insert places into results in ascending order of area.
 * fetchPlaces chains the box URL, the HTTP fetch, the key-limit check and parsePlaces.
 */
package com.minolin.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class PlaceLoader {
    /**
     * Supplies the settings manager and application context used when building and fetching URLs.
     */
    MainActivity activity;

    /**
     * Sent as the count parameter only when a caller passes addCount=true.
     */
    static int maxCount = 100;

    PlaceLoader(MainActivity activity)
    {
        this.activity = activity;
    }

    public String buildBoxUrl(Context context, GeoPoint topleft, GeoPoint bottomright, boolean addCount) {
        double lon_min = topleft.getLon();
        double lon_max = bottomright.getLon();
        // A west edge at exactly 180 is moved to -180, so the box starts from the western side of
        // the antimeridian instead of ending there.
        if (lon_min == 180) {
            lon_min = -180;
        }

        String key = ApiKeyHelper.getApiKey(activity.settingsManager);

        String result = "http://api.minolin.org/?function=box" +
                "&key=" + key
                + "&lon_min=" + lon_min;

        result += "&lon_max=" + lon_max;

        // Latitudes are ordered whatever the corners are. With topleft lat 55.8 and bottomright
        // lat 55.6, this gives lat_min=55.6 and lat_max=55.8.
        if (topleft.getLat() < bottomright.getLat()) {
            result += "&lat_min=" + topleft.getLat();
            result += "&lat_max=" + bottomright.getLat();
        } else {
            result += "&lat_min=" + bottomright.getLat();
            result += "&lat_max=" + topleft.getLat();
        }

        result += "&language=" + SettingsManager.language;
        result += "&format=json";
        if (addCount) {
            result += "&count=" + String.valueOf(maxCount);
        }
        result += "&pack=gzip";

        Log.v("TAG", result);

        SettingsManager.getInstance(context).analytics.logEvent("area_request", null);

        return (result);
    }


    /**
     * Static variant that takes the settings explicitly and asks for geometry and location blocks.
     * It uses the same 180 to -180 rule and the same latitude ordering as buildBoxUrl.
     */
    public static String buildAreaUrl(Context context, GeoPoint topleft, GeoPoint bottomright, boolean addCount, SettingsManager settings) {
        double lon_min = topleft.getLon();
        double lon_max = bottomright.getLon();
        if (lon_min == 180) {
            lon_min = -180;
        }

        String key = ApiKeyHelper.getApiKey(settings);

        String result = "http://api.minolin.org/?key=" + key +
                "&function=place.getbyarea&coordsby=latlon&format=json&pack=gzip" +
					"&data_blocks=geometry,location" +
                "&lon_min=" + lon_min;

        result += "&lon_max=" + lon_max;

        if (topleft.getLat() < bottomright.getLat()) {
            result += "&lat_min=" + topleft.getLat();
            result += "&lat_max=" + bottomright.getLat();
        } else {
            result += "&lat_min=" + bottomright.getLat();
            result += "&lat_max=" + topleft.getLat();
        }

        result += "&language=" + SettingsManager.language;

        if (addCount) {
            result += "&count=" + String.valueOf(maxCount);
        }

        settings.analytics.logEvent("area_request", null);

        Log.v("TAG", result);

        return (result);
    }

    /**
     * Finds pattern, returns the text from there up to the next endpattern, and cuts response.json
     * to start after that endpattern. For json '"id":"42","name":"A",' with pattern '"id":"' and
     * end '",', it returns "42" and leaves '"name":"A",'. An empty pattern reads from the current
     * start. Both failure paths throw before json is changed, so a failed probe leaves the
     * response as it was.
     */
    static String extractValue(ApiResponse response, String pattern, String endpattern) throws CustomException {
        int beginIndex;

        if (pattern.equals("")) {
            beginIndex = 0;
        } else {
            beginIndex = response.json.indexOf(pattern);
        }

        if (beginIndex == -1) {
            Log.v("PARSE", "Pattern: " + pattern + "Text: " + response.json);
            throw new CustomException("Parsing error");
        }

        String result = response.json.substring(beginIndex + pattern.length());

        int endIndex = result.indexOf(endpattern);
        if (endIndex < 0) {
            Log.v("PARSE", "Pattern: " + endpattern + "Text: " + response.json);
            throw new CustomException("Parsing error");
        }

        response.json = result.substring(endIndex + endpattern.length());
        return result.substring(0, endIndex);
    }

    /**
     * Shifts by 360, once: 190 becomes -170 and -190 becomes 170.
     */
    public static double normalizeLongitude(double lon) {
        if (lon > 180) {
            lon = lon - 360;
        }

        if (lon < -180) {
            lon = lon + 360;
        }

        return lon;
    }

    /**
     * The only normal exit is when no further "id":" marker remains. A CustomException from any
     * later field propagates and leaves the places added so far in results.
     */
    public static void parsePlaces(ApiResponse response, ArrayList<Place> results) throws CustomException {
        long parseStart = SystemClock.uptimeMillis();
        while (true) {
            String id_str;
            try {
                id_str = extractValue(response, "\"id\":\"", "\",");
            } catch (CustomException e) {
                Log.v("TAG", "PARSE " + String.valueOf(SystemClock.uptimeMillis() - parseStart));
                return;
            }
            Place place = new Place();

            // In this format the id is a quoted string, while the bounds below are bare numbers
            // ended by a comma.
            place.id = Integer.valueOf(id_str);

            place.title = extractValue(response, "\"name\":\"", "\",");

            // unescape repeatedly until the name no longer changes
            String tmp;
			// Repeats until stable, so a doubly escaped "&amp;amp;" ends as "&".
			do {
				tmp = place.title;
				place.title = StringEscapeUtils.unescapeHtml4(tmp);
			} while (!place.title.equals(tmp));

            place.url = extractValue(response, "\"url\":\"", "\",");

            String north_str = extractValue(response, "\"north\":", ",");
            place.north = Double.parseDouble(north_str);

            String south_str = extractValue(response, "\"south\":", ",");
            place.south = Double.parseDouble(south_str);

            String east_str = extractValue(response, "\"east\":", ",");
            place.east = Double.parseDouble(east_str);

            String west_str = extractValue(response, "\"west\":", ",");
            place.west = Double.parseDouble(west_str);

            place.east = PlaceLoader.normalizeLongitude(place.east);
            place.west = PlaceLoader.normalizeLongitude(place.west);

            // extract polygon points
            Place.PolygonPoint point = new Place.PolygonPoint();

            // Each vertex ends the edge opened by the previous one: point holds the start (x1,y1)
            // and the next vertex supplies (x2,y2). Vertices A, B, C give edges AB and BC here,
            // and CA is added after the loop.
            int vertexCount = 0;
            while (true) {
                double x = Double.valueOf(extractValue(response, "\"x\":", ","));
                // y is read up to "}" because it is the last key of each vertex object.
                double y = Double.valueOf(extractValue(response, "\"y\":", "}"));
                x = PlaceLoader.normalizeLongitude(x);

                vertexCount++;


                if (vertexCount != 1) { //not first
                    point.x2 = x;
                    point.y2 = y;
                    place.points.add(point);
                }
                point = new Place.PolygonPoint();
                point.x1 = x;
                point.y1 = y;

                // After a vertex's "}" the text continues with ",{" for another vertex, or with
                // "]}" when the polygon array ends.
                if (response.json.substring(0, 2).equals("]}")) {
                    //last
                    break;
                }
            }


            // close the polygon back to its first point
            if (place.points.size() > 0) {
                // Reached only with two or more vertices. A single vertex produces no edges at
                // all.
                point.x2 = place.points.get(0).x1;
                point.y2 = place.points.get(0).y1;
                place.points.add(point);
            }

            // Handles boxes that cross the antimeridian. With west 170 and east -170, the width
            // becomes (-170+360)-170 = 20 instead of -340. Area is in square degrees.
            double width = place.east - place.west;
            if (place.west > place.east) {
                width = (place.east + 360) - place.west;
            }
            place.area = Math.abs(place.north - place.south) * Math.abs(width);

            // Linear search for the first place at least as large. With areas [1,4,9], a new area
            // of 4 goes to index 1, ahead of the existing equal one.
            int position = results.size();
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).area >= place.area) {
                    position = i;
                    break;
                }
            }

            results.add(position, place);
        }
    }


    /**
     * Parses the other response format. It starts with a quoted "found" total, which is returned
     * as is and is not the number of places parsed. Each place has a bare id, an HTML link inside
     * a JSON string, an optional title, a polygon array, and bounds that come after the polygon.
     * Places are added to results sorted by area.
     */
    public static int parseFoundPlaces(ApiResponse response, ArrayList<Place> results) throws CustomException {
        long parseStart = SystemClock.uptimeMillis();

        String found = PlaceLoader.extractValue(response, "found\":\"", "\"");
        int foundInt = Integer.valueOf(found);

        while (true) {
            String id_str;
            Place.PolygonPoint point;
            try {
                id_str = extractValue(response, "\"id\":", ",");
            } catch (CustomException e) {
                Log.v("TAG", "PARSE " + String.valueOf(SystemClock.uptimeMillis() - parseStart));
                return foundInt;
            }
            Place place = new Place();
            place.id = Integer.valueOf(id_str);

            // Inside the JSON string the link's quotes appear as \", so the markers match href=\"
            // and \">. unescapeJava then resolves the backslash escapes in the URL.
            place.url = extractValue(response, "href=\\\"", "\\\">");
            place.url = StringEscapeUtils.unescapeJava(place.url);


            // With an empty pattern, this reads from just after the link's \"> up to the closing
            // tag, which is the link text.
            String title = extractValue(response, "", "<\\/a>\"");
            title = StringEscapeUtils.unescapeJava(title);
            place.title = "";
            // The title field may be absent. The link text is then used as the name. A title
            // after this place's polygon belongs to a later place.
            try {
                // If no title exists at all, indexOf gives -1, which is still less than the
                // polygon index, so the extract is tried and its exception leaves the title empty.
                if (response.json.indexOf("\"title\":\"") < response.json.indexOf("\"polygon\":[{"))
                    place.title = extractValue(response, "\"title\":\"", "\"");
            } catch (CustomException e) {
                // title is empty
            }
            place.title = StringEscapeUtils.unescapeJava(place.title);

            if (place.title.equals("")) {
                place.title = title;
            }

            // parse polygon
            point = new Place.PolygonPoint();
            // The text between the brackets looks like '"x":37.6,"y":55.7},{"x":37.7,"y":55.8}'.
            // It must keep exactly this key order and have no spaces, because positions are
            // skipped by fixed lengths.
            String polygon = extractValue(response, "\"polygon\":[{", "]");
            int cPos = 0;
            int polygonLen = polygon.length();
            int vertexCount = 0;
            double x, y;
            String stmp;
            // Each pass skips '"x":' (4 chars), reads to the comma, skips ',"y":' (5), reads to
            // "}", then skips "},{" (3). After the final "}", cPos passes the length by 2 and the
            // loop ends.
            while (cPos < polygonLen) {
                cPos += "\"x\":".length();
                int startPos = cPos;
                cPos = polygon.indexOf(",", cPos);
                stmp = polygon.substring(startPos, cPos);
                x = Double.valueOf(stmp);

                startPos = cPos + ",\"y\":".length();
                cPos = polygon.indexOf("}", startPos);
                stmp = polygon.substring(startPos, cPos);
                y = Double.valueOf(stmp);

                cPos += "},{".length();


                // Only x is normalized as a longitude, matching parsePlaces.
                x = PlaceLoader.normalizeLongitude(x);

                vertexCount++;
                if (vertexCount != 1) { //not first

                    point.x2 = x;
                    point.y2 = y;
                    place.points.add(point);
                }
                point = new Place.PolygonPoint();
                point.x1 = x;
                point.y1 = y;
            }

            // add first point to end
            if (place.points.size() > 0) {

                point.x2 = place.points.get(0).x1;

                point.y2 = place.points.get(0).y1;

                place.points.add(point);
            }

            // In this format the bounding box follows the polygon, which is the reverse of the
            // order in parsePlaces.
            String north_str = extractValue(response, "\"north\":", ",");
            place.north = Double.parseDouble(north_str);

            String south_str = extractValue(response, "\"south\":", ",");
            place.south = Double.parseDouble(south_str);

            String east_str = extractValue(response, "\"east\":", ",");
            place.east = Double.parseDouble(east_str);

            String west_str = extractValue(response, "\"west\":", ",");
            place.west = Double.parseDouble(west_str);
            place.east = PlaceLoader.normalizeLongitude(place.east);
            place.west = PlaceLoader.normalizeLongitude(place.west);

            // skip to the end of the place
            extractValue(response, "zoom", "}");

            // Same antimeridian width rule and ascending-area insertion as in parsePlaces.
            double width = place.east - place.west;
            if (place.west > place.east) width = (place.east + 360) - place.west;
            place.area = Math.abs(place.north - place.south) * Math.abs(width);

            int position = results.size();
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).area >= place.area) {
                    position = i;
                    break;
                }
            }

            results.add(position, place);
        }
    }

    /**
     * Returns null on an HTTP error, on an error left in the response by checkKeyLimit, or on a
     * parsing error. It returns an empty list when the response holds no places.
     */
    public ArrayList<Place> fetchPlaces(GeoPoint topleft, GeoPoint bottomright, int count)

    {
        ArrayList<Place> result = new ArrayList<Place>();

        String url = buildBoxUrl(activity.appContext, topleft, bottomright, true);
        ApiResponse response =
                HttpHelper.fetch(url, "", "SendWiki:", "text", true, null);

        if (!response.errorMessage.equals("")) {
            return null;
        }

        // errorMessage is read again afterwards because checkKeyLimit receives the response and
        // can change it.
        activity.settingsManager.checkKeyLimit(response);

        if (!response.errorMessage.equals("")) {
            return null;
        }

        try {
            parsePlaces(response, result);
        } catch (CustomException e) {
            response.errorMessage = e.getMessage();
            return null;
        }

        return result;
    }
}
