/*
 * Runs as a Runnable off the main thread. It pages through the owned in-app purchases with the
 * continuation token and keeps those whose signature verifies. It then asks for the details of the
 * given SKUs and turns any failure into an IabResult. It clears the helper's async flag and posts
 * the result and the inventory, which may be only partly filled, through the handler unless the
 * helper was disposed.
 */
package com.solnolia.droid.lib.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.solnolia.droid.util.Logger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills an Inventory with the details of the given products and the purchases the user owns, off
 * the main thread, then reports to the listener on the handler's thread.
 */
public final class QueryInventoryTask implements Runnable {
    private final IabHelper helper;
    private final IInAppBillingService service;
    private final String packageName;
    private final List<String> skus;
    private final IabHelper.QueryInventoryListener listener;
    private final Handler handler;

    public QueryInventoryTask(IabHelper helper, List<String> skus, IabHelper.QueryInventoryListener listener,
            Handler handler) {
        this.helper = helper;
        // The service and package name are read once here, so a later disconnect that nulls
        // helper.service does not reach a running task.
        this.service = helper.service;
        this.packageName = helper.context.getPackageName();
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        IabResult result = new IabResult(0, "Inventory refreshed");
        final Inventory inventory = new Inventory();
        try {
            String token = null;
            do {
                // A null token asks for the first page; each later call passes the token returned
                // with the previous page.
                Bundle owned = service.getPurchases(3, packageName, "inapp", token);
                List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                int response = helper.getResponseCodeFromBundle(owned);
                check(response, purchases, "getPurchases");
                check(response, signatures, "getPurchases");
                // Both lists are read by the same index, so the i-th signature must belong to the
                // i-th purchase.
                for (int i = 0; i < purchases.size(); i++) {
                    // A purchase whose signature does not verify is not owned.
                    if (!helper.verifyPurchase(purchases.get(i), signatures.get(i))) {
                        Logger.AppLog.logWarning("IAB", "inventory", "signature verification failed");
                        continue;
                    }
                    Purchase purchase = new Purchase(purchases.get(i));
                    // Purchases are keyed by SKU, so a later purchase of the same SKU replaces an
                    // earlier one.
                    inventory.purchases.put(purchase.sku, purchase);
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && token.length() > 0);

            Bundle query = new Bundle();
            // The SKUs are copied because putStringArrayList takes only an ArrayList.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = service.getSkuDetails(3, packageName, "inapp", query);
            List<String> products = details.getStringArrayList("DETAILS_LIST");
            check(helper.getResponseCodeFromBundle(details), products, "getSkuDetails");
            for (String json : products) {
                SkuDetails product = new SkuDetails(json);
                inventory.skuDetails.put(product.sku, product);
            }
        } catch (BillingResponseException e) {
            result = e.result;
        } catch (RemoteException e) {
            result = new IabResult(-1001, "Remote exception while refreshing inventory");
        } catch (JSONException e) {
            result = new IabResult(-1002, "Cannot read the inventory");
        }
        // Reached after success and after every caught failure, so the next operation can start.
        helper.flagEndAsync();

        final IabResult finalResult = result;
        // A helper disposed during the query gets no callback, though its flag is still cleared
        // above.
        if (!helper.disposed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(finalResult, inventory);
                }
            });
        }
    }

    /** A failed response code, or a bundle without its list, ends the query. */
    private static void check(int response, List<String> list, String call) throws BillingResponseException {
        // Example: response 0 with a null list throws with -1002; response 6 throws with 6
        // whatever the list holds.
        if (response != 0 || list == null)
            throw new BillingResponseException(response != 0 ? response : -1002, call + " failed");
    }
}
