/*
 * Robolectric tests for the purchase screen and for the billing helper classes it uses.
 * bindBillingService() registers a billing service component and an intent filter with the package
 * manager, then binds the returned InAppBillingService object, which a test can set up before the
 * screen starts. Without that call the screen finds no billing service. start() waits until the
 * loader is hidden. Through the service and the helper fields, the tests check listing, refused
 * purchases, failed signature checks, and that the pro state is never set.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solnolia.droid.AppTest;
import com.solnolia.droid.R;
import com.solnolia.droid.lib.billing.IabHelper;
import com.solnolia.droid.lib.billing.IabResult;
import com.solnolia.droid.preferences.PurchasePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PurchaseActivityTest extends AppTest {
    /**
     * Product id used both as the owned product and as the developer payload of the
     * signed-purchase test.
     */
    private static final String PRO = "com.solnolia.droid.pro";

    /** Binds the stand-in as the device binds Play's billing service. */
    private static InAppBillingService bindBillingService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        // The package manager must know the service and its filter, otherwise the bind request
        // resolves to nothing.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(intent.getAction()));
        InAppBillingService service = new InAppBillingService();
        // From here on, a bind for this intent connects to the returned object, so a test can
        // configure it before start().
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
        return service;
    }

    /** Starts the screen and waits until it shows products or a warning. */
    private static PurchaseActivity start() throws Exception {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        View loader = activity.findViewById(R.id.purchase_loader);
        // Polls for at most 250 times 20 ms, about five seconds; sleeping lets background billing
        // work progress, and idle delivers its results. If the loader is still showing, the method
        // returns anyway and the assertions fail.
        for (int i = 0; i < 250 && loader.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.purchase_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.purchase_list);
        list.performItemClick(row(activity, position), position, position);
        // Runs the main looper so the outcome of the click is shown before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsProductsWithPricesAndTheUnpaidServiceRefusesToBuy() throws Exception {
        bindBillingService();
        PurchaseActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_list).getVisibility());
        assertEquals("Reader Pro €3.00", ((TextView) row(activity, 0).findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("Reader Pro Karma €5.00", ((TextView) row(activity, 1).findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("Buy", ((Button) row(activity, 0).findViewById(R.id.list_item_button_primary)).getText().toString());

        // Buying from a service with nothing paid gets response 3, which the screen shows as a
        // warning instead of granting the product.
        click(activity, 0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_warning).getVisibility());
        assertEquals(activity.getString(R.string.purchase_warning_purchase,
            "Unable to buy item (response: 3:Billing unavailable)"), text(activity, R.id.purchase_warning));
        assertFalse(PurchasePreferences.isPro());
    }

    @Test
    public void aProductOwnedWithoutAValidSignatureIsNotRestored() throws Exception {
        // The library screen is built first so that, after the purchase attempt, its purchase bar
        // can be checked to still be showing.
        View purchaseBar = Robolectric.buildActivity(LibraryActivity.class).setup().get().findViewById(R.id.sidebar_purchase);
        // The product is reported as owned, but without a valid signature, so the row still offers
        // Buy and no pro state is restored.
        bindBillingService().own(PRO);
        PurchaseActivity activity = start();
        assertEquals("Buy", ((Button) row(activity, 0).findViewById(R.id.list_item_button_primary)).getText().toString());

        click(activity, 0);

        assertFalse(PurchasePreferences.isPro());
        assertEquals(View.VISIBLE, purchaseBar.getVisibility());
    }

    @Test
    public void withoutBillingServiceOrNetworkTheScreenSaysWhy() throws Exception {
        // With no billing service bound the warning explains that billing is unavailable.
        assertTrue(text(start(), R.id.purchase_warning).contains("unavailable"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the screen shows the offline message instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PurchaseActivity activity = start();
        assertEquals(activity.getString(R.string.message_offline), text(activity, R.id.purchase_warning));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        bindBillingService();
        PurchaseActivity activity = start();
        // The state a buy intent leaves, which the unpaid stand-in never gives.
        activity.iabHelper.requestCode = 4;
        activity.iabHelper.purchaseListener = activity.purchaseListener;
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PRO + "\",\"developerPayload\":\"" + PRO + "\"}")
            .putExtra("INAPP_DATA_SIGNATURE", "");

        activity.onActivityResult(4, Activity.RESULT_OK, data);

        assertEquals(activity.getString(R.string.purchase_warning_purchase,
            "Signature verification failed (response: -1003:Verification failed)"), text(activity, R.id.purchase_warning));
        assertFalse(PurchasePreferences.isPro());
    }

    @Test
    public void resultMessagesTellSuccessFromFailure() {
        // Response 0 yields "0:OK"; a failure code with a message yields "message (response:
        // code:text)", for example -1001 giving "Setup (response: -1001:Remote exception)".
        IabResult success = new IabResult(0, null);
        assertFalse(success.isFailure());
        assertEquals("0:OK", success.message);
        IabResult failure = new IabResult(-1001, "Setup");
        assertTrue(failure.isFailure());
        assertEquals("Setup (response: -1001:Remote exception)", failure.message);
    }

    @Test
    public void responseCodeIsReadAsIntOrLong() {
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 7);
        assertEquals(7, helper.getResponseCodeFromBundle(bundle));
        // The long replaces the int under the same key, so the second read exercises the long
        // branch: 4L comes back as 4.
        bundle.putLong("RESPONSE_CODE", 4L);
        assertEquals(4, helper.getResponseCodeFromBundle(bundle));
    }
}
