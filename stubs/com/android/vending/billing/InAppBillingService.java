// Stand-in for the Play Store's in-app billing service, a host that no registry serves. It answers
// "not purchased" to every query and purchase: nothing is owned unless a test's own call to
// setPurchased says so.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    private static final ArrayList<String> owned = new ArrayList<>();

    private InAppBillingService() {
    }

    /** For tests only: makes the store report the product as bought. */
    public static void setPurchased(String sku, boolean purchased) {
        owned.remove(sku);
        if (purchased)
            owned.add(sku);
    }

    /** The products that the package owns. */
    public static Bundle getPurchases(String packageName) {
        Bundle b = new Bundle();
        b.putInt(RESPONSE_CODE, RESULT_OK);
        b.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<>(owned));
        return b;
    }

    /** The store's purchase screen for the product. */
    public static Bundle getBuyIntent(Context context, String packageName, String sku) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle b = new Bundle();
        b.putInt(RESPONSE_CODE, RESULT_OK);
        b.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }
}
