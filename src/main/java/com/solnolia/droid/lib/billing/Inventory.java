/*
 * Two public maps keyed by string hold SKU details and purchases. getTokensForSku scans every
 * purchase and returns the tokens of those whose sku matches, in the map's iteration order, or an
 * empty list if none match.
 */
package com.solnolia.droid.lib.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the SKU details and the purchases of the user.
 */
public final class Inventory {
    public Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    
    Inventory() {}

    final List<String> getTokensForSku(String sku) {
        List<String> retval = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            if (p.sku.equals(sku))
                retval.add(p.token);
        }
        return retval;
    }

}
