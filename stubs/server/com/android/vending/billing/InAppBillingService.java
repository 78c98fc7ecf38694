/*
 * Stand-in for Google Play's in-app billing service (API 3), bound by the tests: it knows the app's
 * two products with their prices and answers unpaid. It reports as owned only what a test's own
 * call to own(sku) records, and refuses every buy intent, so no purchase is completed through it.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InAppBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7;
    private static final String[][] PRODUCTS = {
        { "com.solnolia.droid.pro", "€3.00", "Pro", "No limit on the library" },
        { "com.solnolia.droid.pro.karma", "€5.00", "Pro Karma", "No limit on the library, and thanks" } };

    private final Map<String, String> purchases = new LinkedHashMap<>();

    /** Records sku as owned, with the SKU as its developer payload. */
    public void own(String sku) {
        purchases.put(sku, new JSONObject(Map.of("orderId", "stand-in." + sku, "productId", sku,
            "purchaseState", 0, "developerPayload", sku, "purchaseToken", "token." + sku)).toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" with API 3 or later counts as supported here; Play also answers OK for
        // "subs" where subscriptions are available.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (asked.contains(product[0]))
                details.add(new JSONObject(Map.of("productId", product[0], "type", "inapp", "price", product[1],
                    "title", product[2], "description", product[3])).toString());
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** Unpaid: no buy intent is given, so no purchase can be completed. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(purchases.containsKey(sku) ? ITEM_ALREADY_OWNED : BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(OK);
        // All owned SKUs come back at once, whatever the type or token, and no
        // INAPP_CONTINUATION_TOKEN is set; Play lists only the asked type and pages long lists
        // with that token.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
        // A stand-in cannot sign for Play.
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(purchases.size(), "")));
        return bundle;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
