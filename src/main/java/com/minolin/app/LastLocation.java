/*
 * Keeps the map's starting view (latitude, longitude, zoom) across launches. The constructor reads
 * the saved view from the "tlocation" table of the activity's settings database. When that table
 * is empty it falls back to a fixed point looked up by the device locale's country code, at zoom
 * 10. setLocation changes the values in memory, centerMap applies them through the activity's
 * mapProvider, and saveLocation writes them back under id 1 so the next constructor reads them.
 * All three fields start at 0, and centerMap treats a zero coordinate as "no location".
 */
package com.minolin.app;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;

public class LastLocation {
    /**
     * Source of the settings database, resources and map provider used by every other member. The
     * constructor sets it first, before anything else touches it.
     */
    MainActivity activity;
    /**
     * Zero means unset. The constructor leaves 0 when there is neither a saved row nor a known
     * country, and centerMap then skips moving the map.
     */
    double latitude = 0;
    double longitude = 0;
    /**
     * Zoom level passed straight to the map provider. The fallback path sets 10, and a saved row
     * restores whatever value was stored.
     */
    float zoom = 0;

    /**
     * Requires activity.settingsManager.database to be non-null, because the query below
     * dereferences it directly.
     */
    LastLocation(MainActivity act) {
        activity = act;

        // Null columns and selection read every column of every row. Only the first row is used,
        // which matches the single row saveLocation writes.
        Cursor cursor = activity.settingsManager.database.query("tlocation", null, null, null, null, null, null);
        // moveToFirst returns false on an empty result, the first-launch case that sends control
        // to the locale fallback.
        if (cursor.moveToFirst()) {
            // Columns are found by name, so the table must have columns named lat, lon and zoom.
            latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
            zoom = cursor.getFloat(cursor.getColumnIndex("zoom"));
        } else {
            // Fallback for an empty table: a fixed point for the locale's country, or null when
            // the country is blank or not in the table.
            LatLng location = findCountryCenter();
            if (location != null) {
                latitude = location.latitude;
                longitude = location.longitude;
                // Fixed zoom for the fallback point. If the lookup returned null, all three fields
                // stay 0 and centerMap does nothing.
                zoom = 10;
            }
        }
        // Reached on both branches, since the cursor is opened before the branch and nothing
        // returns early.
        cursor.close();
    }

    /**
     * Coordinate pair used only as the value type of the country table. It is an inner
     * (non-static) class, so each instance also holds a reference to the enclosing LastLocation.
     */
    class LatLng {
        double latitude;
        double longitude;
        LatLng(double lat, double lon) {
            latitude = lat;
            longitude = lon;
        }
    }

    /**
     * Builds a map from two-letter region code to a fixed coordinate pair, then looks up the
     * country of the app's current resource locale. The map is rebuilt on every call, and the only
     * call is from the constructor when no saved row exists. Example: a locale whose country is
     * "FR" returns 48.8666..., 2.333333, while a code with no entry gets null from HashMap.get.
     */
    private LatLng findCountryCenter() {
        // Keys are upper case, matching what Locale.getCountry returns. The lookup is
        // case-sensitive, so a lower-case code would find nothing.
        HashMap<String, LatLng> ar = new HashMap<>();
        ar.put("GS", new LatLng(-54.283333, -36.500000));
        ar.put("TF", new LatLng(-49.350000, 70.216667));
        ar.put("PS", new LatLng(31.766666666666666, 35.233333));
        ar.put("AX", new LatLng(60.116667, 19.900000));
        ar.put("NR", new LatLng(-0.5477, 166.920867));
        ar.put("MF", new LatLng(18.0731, -63.0822));
        ar.put("TK", new LatLng(-9.166667, -171.833333));
        ar.put("EH", new LatLng(27.153611, -13.203333));
        ar.put("AF", new LatLng(34.516666666666666, 69.183333));
        ar.put("AL", new LatLng(41.31666666666667, 19.816667));
        ar.put("DZ", new LatLng(36.75, 3.05));
        ar.put("AS", new LatLng(-14.266666666666667, -170.700000));
        ar.put("AD", new LatLng(42.500000, 1.516667));
        ar.put("AO", new LatLng(-8.833333333333334, 13.216667));
        ar.put("AI", new LatLng(18.216666666666665, -63.050000));
        ar.put("AG", new LatLng(17.116666666666667, -61.850000));
        ar.put("AR", new LatLng(-34.583333333333336, -58.666667));
        ar.put("AM", new LatLng(40.166666666666664, 44.500000));
        ar.put("AW", new LatLng(12.516666666666667, -70.033333));
        ar.put("AU", new LatLng(-35.266666666666666, 149.133333));
        ar.put("AT", new LatLng(48.200000, 16.366667));
        ar.put("AZ", new LatLng(40.38333333333333, 49.866667));
        ar.put("BS", new LatLng(25.083333333333332, -77.350000));
        ar.put("BH", new LatLng(26.233333333333334, 50.566667));
        ar.put("BD", new LatLng(23.716666666666665, 90.400000));
        ar.put("BB", new LatLng(13.100000, -59.616667));
        ar.put("BY", new LatLng(53.900000, 27.566667));
        ar.put("BE", new LatLng(50.833333333333336, 4.333333));
        ar.put("BZ", new LatLng(17.250000, -88.766667));
        ar.put("BJ", new LatLng(6.483333333333333, 2.616667));
        ar.put("BM", new LatLng(32.28333333333333, -64.783333));
        ar.put("BT", new LatLng(27.466666666666665, 89.633333));
        ar.put("BO", new LatLng(-16.500000, -68.150000));
        ar.put("BA", new LatLng(43.86666666666667, 18.416667));
        ar.put("BW", new LatLng(-24.633333333333333, 25.900000));
        ar.put("BR", new LatLng(-15.783333333333333, -47.916667));
        ar.put("VG", new LatLng(18.416666666666668, -64.616667));
        ar.put("BN", new LatLng(4.883333333333333, 114.933333));
        ar.put("BG", new LatLng(42.68333333333333, 23.316667));
        ar.put("BF", new LatLng(12.366666666666667, -1.516667));
        ar.put("MM", new LatLng(16.800000, 96.150000));
        ar.put("BI", new LatLng(-3.3666666666666667, 29.350000));
        ar.put("KH", new LatLng(11.550000, 104.916667));
        ar.put("CM", new LatLng(3.8666666666666667, 11.516667));
        ar.put("CA", new LatLng(45.416666666666664, -75.700000));
        ar.put("CV", new LatLng(14.916666666666666, -23.516667));
        ar.put("KY", new LatLng(19.30000, -81.383333));
        ar.put("CF", new LatLng(4.366666666666666, 18.583333));
        ar.put("TD", new LatLng(12.1, 15.033333));
        ar.put("CL", new LatLng(-33.450000, -70.666667));
        ar.put("CN", new LatLng(39.916666666666664, 116.383333));
        ar.put("CX", new LatLng(-10.416666666666666, 105.716667));
        ar.put("CC", new LatLng(-12.166666666666666, 96.833333));
        ar.put("CO", new LatLng(4.600000, -74.083333));
        ar.put("KM", new LatLng(-11.700000, 43.233333));
        ar.put("CD", new LatLng(-4.316666666666666, 15.300000));
        ar.put("CG", new LatLng(-4.250000, 15.283333));
        ar.put("CK", new LatLng(-21.200000, -159.766667));
        ar.put("CR", new LatLng(9.933333333333334, -84.083333));
        ar.put("CI", new LatLng(6.816666666666666, -5.266667));
        ar.put("HR", new LatLng(45.800000, 16.000000));
        ar.put("CU", new LatLng(23.116666666666667, -82.350000));
        ar.put("CW", new LatLng(12.10000, -68.916667));
        ar.put("CY", new LatLng(35.166666666666664, 33.366667));
        ar.put("CZ", new LatLng(50.083333333333336, 14.466667));
        ar.put("DK", new LatLng(55.666666666666664, 12.583333));
        ar.put("DJ", new LatLng(11.583333333333334, 43.150000));
        ar.put("DM", new LatLng(15.300000, -61.400000));
        ar.put("DO", new LatLng(18.466666666666665, -69.900000));
        ar.put("EC", new LatLng(-0.21666666666666667, -78.500000));
        ar.put("EG", new LatLng(30.050000, 31.250000));
        ar.put("SV", new LatLng(13.700000, -89.200000));
        ar.put("GQ", new LatLng(3.750000, 8.783333));
        ar.put("ER", new LatLng(15.333333333333334, 38.933333));
        ar.put("EE", new LatLng(59.43333333333333, 24.716667));
        ar.put("ET", new LatLng(9.033333333333333, 38.700000));
        ar.put("FK", new LatLng(-51.7, -57.85));
        ar.put("FO", new LatLng(62.000000, -6.766667));
        ar.put("FJ", new LatLng(-18.133333333333333, 178.416667));
        ar.put("FI", new LatLng(60.166666666666664, 24.933333));
        ar.put("FR", new LatLng(48.86666666666667, 2.333333));
        ar.put("PF", new LatLng(-17.533333333333335, -149.566667));
        ar.put("GA", new LatLng(0.38333333333333336, 9.450000));
        ar.put("GM", new LatLng(13.45, -16.566667));
        ar.put("GE", new LatLng(41.68333333333333, 44.833333));
        ar.put("DE", new LatLng(52.516666666666666, 13.400000));
        ar.put("GH", new LatLng(5.550000, -0.216667));
        ar.put("GI", new LatLng(36.13333333333333, -5.350000));
        ar.put("GR", new LatLng(37.983333333333334, 23.733333));
        ar.put("GL", new LatLng(64.18333333333334, -51.750000));
        ar.put("GD", new LatLng(12.050000, -61.750000));
        ar.put("GU", new LatLng(13.466666666666667, 144.733333));
        ar.put("GT", new LatLng(14.616666666666667, -90.516667));
        ar.put("GG", new LatLng(49.450000, -2.533333));
        ar.put("GN", new LatLng(9.500000, -13.700000));
        ar.put("GW", new LatLng(11.850000, -15.583333));
        ar.put("GY", new LatLng(6.800000, -58.150000));
        ar.put("HT", new LatLng(18.533333333333335, -72.333333));
        ar.put("VA", new LatLng(41.900000, 12.450000));
        ar.put("HN", new LatLng(14.100000, -87.216667));
        ar.put("HU", new LatLng(47.500000, 19.083333));
        ar.put("IS", new LatLng(64.15, -21.95));
        ar.put("IN", new LatLng(28.600000, 77.200000));
        ar.put("ID", new LatLng(-6.166666666666667, 106.816667));
        ar.put("IR", new LatLng(35.700000, 51.416667));
        ar.put("IQ", new LatLng(33.333333333333336, 44.400000));
        ar.put("IE", new LatLng(53.31666666666667, -6.233333));
        ar.put("IM", new LatLng(54.150000, -4.483333));
        // Same coordinates as the "PS" entry above. Two keys may share equal values, since only
        // keys must be unique in the map.
        ar.put("IL", new LatLng(31.766666666666666, 35.233333));
        ar.put("IT", new LatLng(41.900000, 12.483333));
        ar.put("JM", new LatLng(18.000000, -76.800000));
        ar.put("JP", new LatLng(35.68333333333333, 139.750000));
        ar.put("JE", new LatLng(49.18333333333333, -2.100000));
        ar.put("JO", new LatLng(31.950000, 35.933333));
        ar.put("KZ", new LatLng(51.166666666666664, 71.416667));
        ar.put("KE", new LatLng(-1.2833333333333332, 36.816667));
        ar.put("KI", new LatLng(-0.8833333333333333, 169.533333));
        ar.put("KP", new LatLng(39.016666666666666, 125.750000));
        ar.put("KR", new LatLng(37.55, 126.983333));
        ar.put("XK", new LatLng(42.666666666666664, 21.166667));
        ar.put("KW", new LatLng(29.366666666666667, 47.966667));
        ar.put("KG", new LatLng(42.86666666666667, 74.600000));
        ar.put("LA", new LatLng(17.966666666666665, 102.600000));
        ar.put("LV", new LatLng(56.95, 24.1));
        ar.put("LB", new LatLng(33.86666666666667, 35.500000));
        ar.put("LS", new LatLng(-29.316666666666666, 27.483333));
        ar.put("LR", new LatLng(6.300000, -10.800000));
        ar.put("LY", new LatLng(32.88333333333333, 13.166667));
        ar.put("LI", new LatLng(47.13333333333333, 9.516667));
        ar.put("LT", new LatLng(54.68333333333333, 25.316667));
        ar.put("LU", new LatLng(49.600000, 6.116667));
        ar.put("MK", new LatLng(42.000000, 21.433333));
        ar.put("MG", new LatLng(-18.916666666666668, 47.516667));
        ar.put("MW", new LatLng(-13.966666666666667, 33.783333));
        ar.put("MY", new LatLng(3.1666666666666665, 101.7));
        ar.put("MV", new LatLng(4.166666666666667, 73.5));
        ar.put("ML", new LatLng(12.650000, -8.000000));
        ar.put("MT", new LatLng(35.88333333333333, 14.5));
        ar.put("MH", new LatLng(7.100000, 171.383333));
        ar.put("MR", new LatLng(18.066666666666666, -15.966667));
        ar.put("MU", new LatLng(-20.150000, 57.483333));
        ar.put("MX", new LatLng(19.433333333333334, -99.133333));
        ar.put("FM", new LatLng(6.916666666666667, 158.150000));
        ar.put("MD", new LatLng(47.000000, 28.850000));
        ar.put("MC", new LatLng(43.733333333333334, 7.416667));
        ar.put("MN", new LatLng(47.916666666666664, 106.916667));
        ar.put("ME", new LatLng(42.43333333333333, 19.266667));
        ar.put("MS", new LatLng(16.700000, -62.216667));
        ar.put("MA", new LatLng(34.016666666666666, -6.816667));
        ar.put("MZ", new LatLng(-25.950000, 32.583333));
        ar.put("NA", new LatLng(-22.566666666666666, 17.083333));
        ar.put("NP", new LatLng(27.716666666666665, 85.316667));
        ar.put("NL", new LatLng(52.350000, 4.916667));
        ar.put("NC", new LatLng(-22.266666666666666, 166.450000));
        ar.put("NZ", new LatLng(-41.300000, 174.783333));
        ar.put("NI", new LatLng(12.133333333333333, -86.250000));
        ar.put("NE", new LatLng(13.516666666666667, 2.116667));
        ar.put("NG", new LatLng(9.083333333333334, 7.533333));
        ar.put("NU", new LatLng(-19.016666666666666, -169.916667));
        ar.put("NF", new LatLng(-29.050000, 167.966667));
        ar.put("MP", new LatLng(15.200000, 145.750000));
        ar.put("NO", new LatLng(59.916666666666664, 10.750000));
        ar.put("OM", new LatLng(23.616666666666667, 58.583333));
        ar.put("PK", new LatLng(33.68333333333333, 73.05));
        ar.put("PW", new LatLng(7.483333333333333, 134.633333));
        ar.put("PA", new LatLng(8.966666666666667, -79.533333));
        ar.put("PG", new LatLng(-9.450000, 147.183333));
        ar.put("PY", new LatLng(-25.266666666666666, -57.666667));
        ar.put("PE", new LatLng(-12.050000, -77.050000));
        ar.put("PH", new LatLng(14.600000, 120.966667));
        ar.put("PN", new LatLng(-25.066666666666666, -130.083333));
        ar.put("PL", new LatLng(52.25, 21.000000));
        ar.put("PT", new LatLng(38.71666666666667, -9.133333));
        ar.put("PR", new LatLng(18.466666666666665, -66.116667));
        ar.put("QA", new LatLng(25.283333333333335, 51.533333));
        ar.put("RO", new LatLng(44.43333333333333, 26.100000));
        ar.put("RU", new LatLng(55.750000, 37.600000));
        ar.put("RW", new LatLng(-1.950000, 30.050000));
        ar.put("BL", new LatLng(17.883333333333333, -62.850000));
        ar.put("SH", new LatLng(-15.933333333333334, -5.716667));
        ar.put("KN", new LatLng(17.300000, -62.716667));
        ar.put("LC", new LatLng(14.000000, -61.000000));
        ar.put("PM", new LatLng(46.766666666666666, -56.183333));
        ar.put("VC", new LatLng(13.133333333333333, -61.216667));
        ar.put("WS", new LatLng(-13.816666666666666, -171.766667));
        ar.put("SM", new LatLng(43.93333333333333, 12.416667));
        ar.put("ST", new LatLng(0.3333333333333333, 6.733333));
        ar.put("SA", new LatLng(24.650000, 46.7));
        ar.put("SN", new LatLng(14.733333333333333, -17.633333));
        ar.put("RS", new LatLng(44.833333333333336, 20.5));
        ar.put("SC", new LatLng(-4.616666666666667, 55.450000));
        ar.put("SL", new LatLng(8.483333333333333, -13.233333));
        ar.put("SG", new LatLng(1.2833333333333332, 103.850000));
        ar.put("SX", new LatLng(18.016666666666666, -63.033333));
        ar.put("SK", new LatLng(48.150000, 17.116667));
        ar.put("SI", new LatLng(46.050000, 14.516667));
        ar.put("SB", new LatLng(-9.433333333333334, 159.950000));
        ar.put("SO", new LatLng(2.066666666666667, 45.333333));
        ar.put("ZA", new LatLng(-25.700000, 28.216667));
        ar.put("SS", new LatLng(4.850000, 31.616667));
        ar.put("ES", new LatLng(40.400000, -3.683333));
        ar.put("LK", new LatLng(6.916666666666667, 79.833333));
        ar.put("SD", new LatLng(15.600000, 32.533333));
        ar.put("SR", new LatLng(5.833333333333333, -55.166667));
        ar.put("SJ", new LatLng(78.21666666666667, 15.633333));
        ar.put("SZ", new LatLng(-26.316666666666666, 31.133333));
        ar.put("SE", new LatLng(59.333333333333336, 18.05));
        ar.put("CH", new LatLng(46.916666666666664, 7.466667));
        ar.put("SY", new LatLng(33.5, 36.3));
        ar.put("TW", new LatLng(25.033333333333335, 121.516667));
        ar.put("TJ", new LatLng(38.550000, 68.766667));
        ar.put("TZ", new LatLng(-6.800000, 39.283333));
        ar.put("TH", new LatLng(13.750000, 100.516667));
        ar.put("TL", new LatLng(-8.583333333333334, 125.6));
        ar.put("TG", new LatLng(6.116666666666666, 1.216667));
        ar.put("TO", new LatLng(-21.133333333333333, -175.200000));
        ar.put("TT", new LatLng(10.650000, -61.516667));
        ar.put("TN", new LatLng(36.8, 10.183333));
        ar.put("TR", new LatLng(39.93333333333333, 32.866667));
        ar.put("TM", new LatLng(37.95, 58.383333));
        ar.put("TC", new LatLng(21.466666666666665, -71.133333));
        ar.put("TV", new LatLng(-8.516666666666667, 179.216667));
        ar.put("UG", new LatLng(0.31666666666666665, 32.550000));
        ar.put("UA", new LatLng(50.43333333333333, 30.516667));
        ar.put("AE", new LatLng(24.466666666666665, 54.366667));
        ar.put("GB", new LatLng(51.500000, -0.083333));
        ar.put("US", new LatLng(38.883333, -77.000000));
        ar.put("UY", new LatLng(-34.850000, -56.166667));
        ar.put("UZ", new LatLng(41.31666666666667, 69.25));
        ar.put("VU", new LatLng(-17.733333333333334, 168.316667));
        ar.put("VE", new LatLng(10.483333333333333, -66.866667));
        ar.put("VN", new LatLng(21.033333333333335, 105.85));
        ar.put("VI", new LatLng(18.350000, -64.933333));
        ar.put("WF", new LatLng(-13.950000, -171.933333));
        ar.put("YE", new LatLng(15.350000, 44.200000));
        ar.put("ZM", new LatLng(-15.416666666666666, 28.283333));
        ar.put("ZW", new LatLng(-17.816666666666666, 31.033333));
        // Identical to the "US" entry, so a locale with either code opens on the same point.
        ar.put("UM", new LatLng(38.883333, -77.000000));
        // Some entries use six decimal places and others long repeating fractions. Both are plain
        // doubles and are handled the same way.
        ar.put("HK", new LatLng(22.299366, 114.170492));
        ar.put("HM", new LatLng(-53.098915, 73.526595));
        ar.put("IO", new LatLng(-7.300000, 72.400000));
        ar.put("MO", new LatLng(22.200099, 113.544777));

        // Reads the region part of the configuration locale, such as "DE". Locale.getCountry
        // returns an empty string when no region is set.
        String code = activity.appContext.getResources().getConfiguration().locale.getCountry();
        // Handles the no-region case up front. Any other code goes to ar.get, which yields null
        // when the code is absent.
        if (code.equals(""))
            return null;

        return ar.get(code);
    }

    /**
     * Updates only the in-memory view. Nothing is persisted until saveLocation runs, and the map
     * does not move until centerMap runs.
     */
    public void setLocation(double lat, double lon, float zm) {
        latitude = lat;
        longitude = lon;
        zoom = zm;
    }

    public void centerMap() {
        // Both coordinates must be nonzero, so the unset 0,0 state is skipped. A stored point
        // lying exactly on the equator or the prime meridian is skipped as well.
        if (latitude != 0 && longitude != 0) {
            activity.mapProvider.moveTo(latitude, longitude, zoom, false);
        }
    }

    /**
     * Persists the current fields as the saved row that the constructor reads back on the next
     * start.
     */
    public void saveLocation() {
        // Returns without saving when the settings database is not available.
        if (activity.settingsManager.database==null) return;
        ContentValues values = new ContentValues();
        // Fixed id 1 so every save targets the same row. SQLiteDatabase.replace inserts the row,
        // or replaces the existing one when the key conflicts, which keeps a single row as long as
        // id is a unique key.
        values.put("id", 1);
        values.put("lat", latitude);
        values.put("lon", longitude);
        // The float zoom is stored as-is and read back with getFloat in the constructor.
        values.put("zoom", zoom);
        activity.settingsManager.database.replace("tlocation", null, values);
    }
}
