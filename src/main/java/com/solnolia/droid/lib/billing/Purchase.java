/*
 * Reads one purchase from its JSON: a missing productId throws JSONException, while payload, order
 * id and token become empty strings when absent.
 */
package com.solnolia.droid.lib.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the user made, read from the purchase JSON of Play's billing service.
 */
public final class Purchase {
    public final String sku;
    public final String developerPayload;
    public final String orderId;
    public final String token;

    Purchase(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.getString("productId");
        developerPayload = object.optString("developerPayload");
        orderId = object.optString("orderId");
        token = object.optString("purchaseToken");
    }
}
