/*
 * Finishes IabHelper's setup once the billing service binds. It stores the service on the helper
 * and asks whether in-app products, then subscriptions, are supported. It then sets the helper's
 * flags and reports one IabResult to the setup listener.
 */
package com.solnolia.droid.lib.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The connection to Play's billing service: on connect it takes the service, checks that it
 * supports in-app billing (API 3) and reports the result to the setup listener.
 */
public final class BillingServiceConnection implements ServiceConnection {
    private final IabHelper helper;
    private final IabHelper.SetupFinishedListener listener;

    public BillingServiceConnection(IabHelper helper, IabHelper.SetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A helper disposed before the bind completes gets no service, and the listener is never
        // called.
        if (helper.disposed)
            return;
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        String packageName = helper.context.getPackageName();
        IabResult result;
        try {
            int response = helper.service.isBillingSupported(3, packageName, "inapp");
            if (response == 0) {
                // Subscriptions are asked about only after in-app support answers 0; otherwise the
                // flag keeps its old value.
                helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
                helper.setupDone = true;
            }
            result = new IabResult(response, response == 0 ? "Setup successful" : "In-app billing not supported");
        } catch (RemoteException e) {
            // -1001 is the helper's own code, shown as "Remote exception" by
            // IabHelper.getResponseDesc.
            result = new IabResult(-1001, "Remote exception during setup");
        }
        listener.onSetupFinished(result);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service is cleared; setupDone stays as it was.
        helper.service = null;
    }
}
