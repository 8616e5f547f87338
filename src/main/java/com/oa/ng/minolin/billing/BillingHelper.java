/*
 * Wraps InAppBillingService for a single sku. isOwned queries the purchases, launchPurchaseFlow
 * opens the store's buy screen, and the host must forward activity results to
 * handleActivityResult. Every service Bundle first goes through checkResponse, which turns any
 * response code other than RESULT_OK into an IabException.
 */
package com.oa.ng.minolin.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;

/**
 * Buys one product through the Play Store's billing service and tells whether it is owned.
 * Ownership is always asked of the service; the purchase screen's result only makes it ask again.
 */
public class BillingHelper {
    Context context;
    String sku;
    int requestCode;
    Runnable onPurchased;

    public BillingHelper(Context context, String sku, int requestCode, Runnable onPurchased) {
        this.context = context;
        this.sku = sku;
        this.requestCode = requestCode;
        this.onPurchased = onPurchased;
    }

    public boolean isOwned() throws IabException {
        // The service is asked again on every call; nothing is cached.
        Bundle b = InAppBillingService.getPurchases(context.getPackageName());
        checkResponse(b, "Querying purchases failed");
        ArrayList<String> items = b.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
        // A missing purchase list counts as not owned.
        return items != null && items.contains(sku);
    }

    /**
     * Opens the store's purchase screen; its result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity) throws IabException {
        Bundle b = InAppBillingService.getBuyIntent(context, context.getPackageName(), sku);
        checkResponse(b, "Starting the purchase failed");
        // Read only after checkResponse has passed.
        PendingIntent buyIntent = b.getParcelable(InAppBillingService.BUY_INTENT);
        try {
            // This requestCode is the one handleActivityResult matches against.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any failure to start the screen becomes an IabException with response -1.
            throw new IabException(new BillingResult(-1, "Opening the purchase screen failed"), e);
        }
    }

    /**
     * Returns false when the result is not the purchase screen's. Otherwise the service is asked
     * again, and onPurchased runs once the product is owned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode)
            return false;
        try {
            // resultCode and data are ignored and ownership comes from a fresh query, so a
            // cancelled screen simply finds nothing owned.
            if (isOwned())
                onPurchased.run();
        } catch (IabException e) {
            // A failed query is only logged; the result still counts as handled.
            e.printStackTrace();
        }
        return true;
    }

    void checkResponse(Bundle b, String message) throws IabException {
        // A Bundle without a response code reads as 0.
        int response = b.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != InAppBillingService.RESULT_OK)
            throw new IabException(response, message);
    }
}
