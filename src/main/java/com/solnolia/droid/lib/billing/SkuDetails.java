/*
 * Reads one product's details from its JSON: a missing productId throws JSONException, while
 * title, description and price become empty strings when absent.
 */
package com.solnolia.droid.lib.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the JSON of Play's billing service.
 */
public final class SkuDetails {
    public final String sku;
    public final String title;
    public final String description;
    public final String price;

    SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.getString("productId");
        title = object.optString("title");
        description = object.optString("description");
        price = object.optString("price");
    }
}
