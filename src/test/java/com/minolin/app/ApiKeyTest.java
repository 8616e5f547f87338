/*
 * Tests how ApiKeyHelper gets the API key. The key is fetched from the key server, stored
 * encrypted in tcust, reused for a fixed number of uses or a time window, and read back by
 * loadSettings. The second test points the helper at a URL the server does not serve and expects
 * the built-in default key, which the server then refuses.
 */
package com.minolin.app;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ApiKeyTest extends AppTestBase {

    /**
     * Reads one raw value from tcust and asserts that the row exists, so a missing key fails here
     * instead of returning null.
     */
    static String stored(String key) {
        Cursor c = settings().database.query("tcust", null, "key=?", new String[] {key}, null, null, null);
        assertTrue(c.moveToFirst());
        String value = c.getString(c.getColumnIndex("value"));
        c.close();
        return value;
    }

    @Test
    public void theKeyIsFetchedStoredEncryptedAndRefreshed() throws Exception {
        SettingsManager s = settings();
        String key = ApiKeyHelper.getApiKey(s);
        // The key in use comes from the key server, not the built-in default.
        assertNotEquals(SettingsManager.defaultKey, key);
        // The stored value differs from the key yet decrypts to it, which shows the key is stored
        // encrypted.
        assertNotEquals(key, stored("apikey"));
        assertEquals(key, s.crypto.decrypt(stored("apikey")));

        // 71 uses in all get the same key; the next one asks the key server again.
        for (int i = 0; i < 70; i++)
            assertEquals(key, ApiKeyHelper.getApiKey(s));
        // requestCount counts uses since the last fetch: 1 from the first call plus 70 from the
        // loop gives 71.
        assertEquals(71, ApiKeyHelper.requestCount);
        ApiKeyHelper.getApiKey(s);
        // The 72nd use fetches again, and that fetch resets the count to 1.
        assertEquals(1, ApiKeyHelper.requestCount);
        // So does a use five minutes later.
        ApiKeyHelper.lastRequestTime -= 301;
        long before = ApiKeyHelper.lastRequestTime;
        ApiKeyHelper.getApiKey(s);
        // After backdating by 301 seconds, one more use must bring lastRequestTime back to the
        // present, within 2 seconds, and store it as apitimestamp.
        assertEquals(before + 301, ApiKeyHelper.lastRequestTime, 2);
        assertEquals(String.valueOf(ApiKeyHelper.lastRequestTime), stored("apitimestamp"));
        // A restart reads the stored key back.
        String current = ApiKeyHelper.apiKey;
        ApiKeyHelper.apiKey = "";
        s.loadSettings();
        assertEquals(current, ApiKeyHelper.apiKey);
    }

    @Test
    public void withoutTheKeyServerTheDefaultKeyIsUsedAndRefused() throws Exception {
        ApiKeyHelper.apiUrl = "http://keyserver.example/moved.php";
        assertEquals(SettingsManager.defaultKey, ApiKeyHelper.getApiKey(settings()));
        savePosition(55.729, 37.602, 15);
        MainActivity a = startMain();
        draw(a);
        waitFor(() -> a.requestedTopLeft != null);
        assertEquals("Response code 403", ShadowToast.getTextOfLatestToast());
    }
}
