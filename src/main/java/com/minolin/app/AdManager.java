/*
 * Fills or hides ad banners depending on whether the ad-removal product is owned, and asks
 * BillingHelper each time. attachAdView records every banner it handles, so a purchase confirmed
 * later can hide banners already showing ads. disableAds only starts the purchase. The hiding
 * callback runs only when BillingHelper.handleActivityResult gets PURCHASE_REQUEST back and then
 * finds the product owned.
 */
package com.minolin.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oa.ng.minolin.billing.BillingHelper;
import com.oa.ng.minolin.billing.IabException;

import java.util.ArrayList;

/**
 * Shows the ad banners and sells their removal. Once the removal is owned, no banner shows.
 */
public class AdManager {
    /**
     * Product id passed to BillingHelper for both the purchase and the ownership query.
     */
    static final String SKU_DISABLE_ADS = "disable_ads";
    /**
     * Request code the purchase screen reports back with; BillingHelper ignores results that carry
     * any other code.
     */
    static final int PURCHASE_REQUEST = 10001;

    Context context;
    /**
     * Every banner attached so far, kept so the purchase callback can hide them.
     */
    ArrayList<View> adViews = new ArrayList<>();
    BillingHelper activityResultHandler;

    AdManager(Context context) {
        this.context = context;
        // The callback hides every registered banner, including ones that already loaded an ad.
        activityResultHandler = new BillingHelper(context, SKU_DISABLE_ADS, PURCHASE_REQUEST, new Runnable() {
            @Override
            public void run() {
                for (View v : adViews)
                    v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads a banner into the AdView with the given id, or hides it when ads are disabled.
     */
    public void attachAdView(Activity activity, int viewId) {
        AdView adView = activity.findViewById(viewId);
        // The banner is recorded before the ownership check, so a banner that gets an ad can still
        // be hidden after a later purchase.
        adViews.add(adView);
        if (canDisableAds())
            adView.loadAd(new AdRequest.Builder().build());
        else
            adView.setVisibility(View.GONE);
    }

    /**
     * True while the removal of ads is not owned. An unanswered query counts as not owned.
     */
    public boolean canDisableAds() {
        try {
            return !activityResultHandler.isOwned();
        } catch (IabException e) {
            // A failed query counts as not owned, so ads keep showing rather than vanishing on a
            // billing error.
            return true;
        }
    }

    public void disableAds(Activity activity) {
        try {
            activityResultHandler.launchPurchaseFlow(activity);
        } catch (IabException e) {
            // A failure to open the purchase screen is only shown to the user; nothing is retried.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
