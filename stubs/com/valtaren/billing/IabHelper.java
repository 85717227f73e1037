// Stand-in for the Google Play In-app Billing v3 helper: setup succeeds, the inventory holds no
// purchase and every purchase flow ends unpaid (cancelled), unless a test sets IabHelper.store.
package com.valtaren.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onInventoryLoaded(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    // Test hook only: answers inventory queries and purchases. purchase() returning null means
    // the flow was cancelled. Null (the default) means nothing is ever bought.
    public interface Store {
        Purchase purchase(String sku, String payload);

        Inventory inventory();
    }

    public static Store store;

    public boolean disposed = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, OnInventoryListener listener) {
        Inventory inventory = store != null ? store.inventory() : new Inventory();
        listener.onInventoryLoaded(new IabResult(0, "Inventory refreshed."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String payload) {
        Purchase purchase = store != null ? store.purchase(sku, payload) : null;
        if (purchase == null) {
            listener.onPurchaseFinished(new IabResult(-1005, "User cancelled."), null);
        } else {
            listener.onPurchaseFinished(new IabResult(0, "Success."), purchase);
        }
    }

    // No purchase screen is ever started, so no result is ours.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
