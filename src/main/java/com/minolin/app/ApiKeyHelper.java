/*
 * Hands out a shared API key held in static fields, and fetches a new one from the key server when
 * the cached key is stale. A refresh sends the encrypted device id and current timestamp, decrypts
 * the reply, and falls back to SettingsManager.defaultKey on any failure. The device id is a
 * random UUID that is created once and kept in shared preferences.
 */
package com.minolin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class ApiKeyHelper {

    static String apiKey = "";

    /**
     * Seconds since the epoch. It starts at 0, so the first call always refreshes.
     */
    static long lastRequestTime;

    static int requestCount;

    static String apiUrl = "http://keyserver.example/key.php";

    public static String getApiKey(SettingsManager settings) {

        long t = System.currentTimeMillis() / 1000;

        Log.v("TAG", String.valueOf(t));
        Log.v("TAG", String.valueOf(lastRequestTime));

        // A refresh at t=1000 serves the cached key until t=1300. The count check fires separately
        // on the 72nd call after a refresh, because the refresh call itself leaves the count at 1.
        if ((t - lastRequestTime) > 5 * 60 || requestCount > 70) {
            Log.v("TAG", "Apireq");
            requestCount = 0;
            apiKey = requestApiKey(settings);
            lastRequestTime = t;
            settings.saveSettings();
        }

        requestCount++;

        return apiKey;
    }

    private static String requestApiKey(SettingsManager settings) {

        String result = "";

        String id = getUniqueId(settings.context);

        try {
            String reqUrl = apiUrl + "?id=" + settings.crypto.encrypt(id) + "&t=" + settings.crypto.encrypt(currentTimestamp());
            Log.v("TAG", reqUrl);

            ApiResponse response = HttpHelper.fetch(reqUrl, "", "", "text", false, null);

            if (response.errorMessage.equals("") && response.json != null && !response.json.equals("")) {
                result = settings.crypto.decrypt(response.json);
                settings.analytics.logEvent("api_key_request_ok", null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Never returns empty. A thrown exception, a non-empty errorMessage or an empty decrypted
        // reply all end here.
        if (result.equals("")) {
            result = SettingsManager.defaultKey;
            settings.analytics.logEvent("api_key_request_failed", null);
        }

        return result;
    }

    private static String uniqueId;

    public static String getUniqueId(Context context) {
        // Cached in the static field after the first call, so shared preferences are read at most
        // once while the class stays loaded.
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                editor.commit();
            }
        }
        return uniqueId;
    }

    public static String currentTimestamp() {
        Date date = new Date();
        Timestamp ts = new Timestamp(date.getTime());
        return ts.toString();
    }
}
