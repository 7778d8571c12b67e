/*
 * Stand-in for Google Play billing (not served here). It answers unpaid: setup succeeds, the
 * inventory holds no purchase, and a purchase flow never yields one but reports a failure. The key
 * it is handed is kept as it is and never checked. Listeners are called later on the main thread.
 */
package com.elberio.videolocker.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public BillingHelper(Activity activity, String publicKey) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(true));
            }
        });
    }

    public void queryInventoryAsync(final InventoryQueryListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(true), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final PurchaseFinishedListener listener, String payload) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BillingResult(false), null);
            }
        });
    }

    /** No purchase screen is ever started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    call.run();
                }
            }
        });
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryQueryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }
}
