/*
 * Keeps the state of one in-app billing session and shares it through public fields with
 * BillingServiceConnection, which fills service and setupDone, and with QueryInventoryTask, which
 * reads them. Asynchronous operations are bracketed by flagStartAsync and flagEndAsync, so a
 * second one fails while the first runs. Purchase data is accepted only after verifyPurchase
 * checks its signature with the app's key. getResponseDesc turns result codes into text: Play's
 * codes run from 0 up and the helper's own from -1000 down.
 */
package com.solnolia.droid.lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.solnolia.droid.lib.Base64;
import com.solnolia.droid.util.Logger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Holds the connection to Play's in-app billing service (API 3) and the state of its operations:
 * PurchaseActivity runs the setup, the inventory query and the purchase flow through it.
 */
public final class IabHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static final String[] RESPONSES = { "OK", "User canceled", "Service unavailable",
        "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
        "Item not owned" };
    private static final String[] HELPER_ERRORS = { "Helper error", "Remote exception", "Bad response",
        "Verification failed", "Send intent failed", "User canceled", "Unknown purchase response",
        "Missing token", "Unknown error", "Subscriptions unavailable" };

    /**
     * Set only after the service answers that in-app billing is supported; checkSetupDone throws
     * until then.
     */
    public boolean setupDone;
    public boolean disposed;
    public boolean subscriptionsSupported;
    public Context context;
    public BillingServiceConnection serviceConnection;
    public IInAppBillingService service;
    public PurchaseFinishedListener purchaseListener;
    /**
     * Request code of the running purchase flow; handleActivityResult ignores results for any
     * other code.
     */
    public int requestCode;
    public String purchasingItemType;

    /**
     * Name of the running asynchronous operation, or null; it is read and written only in the
     * synchronized flag methods.
     */
    private String asyncOperation;
    private final String signatureBase64;

    /**
     * The key is the app's public key for Play's purchase signatures (X.509, in Base64).
     */
    public IabHelper(Context context, String base64Key) {
        this.context = context;
        this.signatureBase64 = base64Key;
    }

    /**
     * Whether signature is Play's SHA1withRSA signature of the purchase data under the app's key.
     * A key or signature that can't be read fails the check.
     */
    public boolean verifyPurchase(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The stored key is decoded on every call, so a key that is not Base64 or not an X.509
            // RSA key makes every check return false.
            verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64))));
            // The signature covers the UTF-8 bytes of the JSON exactly as received, so the string
            // must reach this check unchanged.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    public void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("IAB helper was disposed of.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up, cannot " + operation);
    }

    public synchronized void flagStartAsync(String operation) {
        // Example: while "purchase" runs, starting "query" throws "Cannot query while purchase
        // runs."
        if (asyncOperation != null)
            throw new IllegalStateException("Cannot " + operation + " while " + asyncOperation + " runs.");
        asyncOperation = operation;
    }

    public synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /**
     * Takes the result of the purchase flow started with requestCode and reports it to the
     * purchase listener. Returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode)
            return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The async flag is cleared as soon as the request code matches, before any failure check,
        // so a new operation can start even after a failed purchase.
        flagEndAsync();

        Bundle extras = data == null ? null : data.getExtras();
        // -1002 is "Bad response" in HELPER_ERRORS; a missing intent or missing extras counts as
        // one.
        int response = extras == null ? -1002 : getResponseCodeFromBundle(extras);
        String json = extras == null ? "" : extras.getString("INAPP_PURCHASE_DATA", "");
        String signature = extras == null ? "" : extras.getString("INAPP_DATA_SIGNATURE", "");
        IabResult result;
        Purchase purchase = null;
        // The checks run in order: the activity's own result, then Play's response code, then the
        // signature, and only then the JSON.
        if (resultCode == Activity.RESULT_CANCELED)
            result = new IabResult(-1005, "Purchase canceled");
        else if (resultCode != Activity.RESULT_OK)
            result = new IabResult(-1006, "Unknown purchase result " + resultCode);
        else if (response != 0)
            result = new IabResult(response, "Problem purchasing item");
        else if (!verifyPurchase(json, signature))
            result = new IabResult(-1003, "Signature verification failed");
        else {
            try {
                purchase = new Purchase(json);
                result = new IabResult(0, "Purchase successful");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Cannot read the purchase data");
            }
        }
        // Without a listener the report is skipped, but the request still counts as handled.
        if (purchaseListener != null)
            purchaseListener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The RESPONSE_CODE of a bundle from the billing service, which sends it as an int or a long.
     * A bundle without one answers OK.
     */
    public int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null)
            return 0;
        if (code instanceof Long)
            return ((Long) code).intValue();
        // A value of any other type makes this cast throw ClassCastException.
        return (Integer) code;
    }

    public void logError(String message) {
        Logger.AppLog.logError("IAB", "error", new BillingException(message));
    }

    /**
     * "code:description" for a billing response code (0 and up) or one of the helper's own
     * error codes (-1000 and down).
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSES.length)
            return code + ":" + RESPONSES[code];
        // Helper codes map by their distance below -1000: -1003 gives index 3, so
        // "-1003:Verification failed"; codes below -1009 fall through to Unknown.
        if (code <= -1000 && code > -1000 - HELPER_ERRORS.length)
            return code + ":" + HELPER_ERRORS[-1000 - code];
        return code + ":Unknown";
    }
}
