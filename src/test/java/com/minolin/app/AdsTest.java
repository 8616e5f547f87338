/*
 * Checks that ad banners on the main and web screens stay visible until the ad-removal product is
 * owned, and that they then disappear everywhere, including on screens created afterwards. The
 * purchase starts from CustActivity's list item 3, which issues an intent-sender request. Its
 * result is fed back by calling onActivityResult directly, and InAppBillingService.setPurchased
 * controls what the billing side reports as owned.
 */
package com.minolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AdsTest extends AppTestBase {

    @Test
    public void bannersShowUntilTheRemovalOfAdsIsOwned() {
        MainActivity a = startMain();
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        Intent page = new Intent().putExtra("content", "<p>page</p>");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals(View.VISIBLE, web.findViewById(R.id.adView_web).getVisibility());

        // Buying: the store's purchase screen opens, and its result goes to the billing side.
        CustActivity cust = Robolectric.buildActivity(CustActivity.class).setup().get();
        // Item 3 is the fourth entry of the customisation list, the one that starts the purchase
        // flow.
        shadowOf((ListView) cust.findViewById(R.id.CustList)).performItemClick(3);
        ShadowActivity.IntentSenderRequest request = shadowOf(cust).getLastIntentSenderRequest();
        assertEquals(AdManager.PURCHASE_REQUEST, request.requestCode);
        // The screen's result alone opens nothing while the store answers not purchased.
        cust.onActivityResult(AdManager.PURCHASE_REQUEST, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());

        // Only after the product is marked purchased does the same result hide both banners, so
        // screens that are already open must react, not only new ones.
        InAppBillingService.setPurchased(AdManager.SKU_DISABLE_ADS, true);
        cust.onActivityResult(AdManager.PURCHASE_REQUEST, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.adView_web).getVisibility());
        MainActivity noAds = startMain();
        assertEquals(View.GONE, noAds.findViewById(R.id.adView).getVisibility());
        // The description button stays at the bottom left once the banner is gone.
        View url = noAds.findViewById(R.id.url);
        // A button flush with the bottom of its parent shows that no space is left where the
        // banner was.
        assertEquals(((View) url.getParent()).getHeight(), url.getBottom());
        CustActivity cust2 = Robolectric.buildActivity(CustActivity.class).setup().get();
        // With the product owned the list shows three entries, one fewer than the four
        // CustomisationTest expects without it.
        assertEquals(3, ((ListView) cust2.findViewById(R.id.CustList)).getAdapter().getCount());
    }
}
