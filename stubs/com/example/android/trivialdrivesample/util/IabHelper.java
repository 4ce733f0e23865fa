// Stand-in for the in-app billing helper, which no registry serves; billing is not rebuilt.
// It answers unpaid: setup succeeds, the inventory holds no purchase, and a purchase flow fails.
// Only a test's own call gives a purchase, through ownedSkuForTest or purchaseSucceedsForTest.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    public static String ownedSkuForTest = null;
    public static boolean purchaseSucceedsForTest = false;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    // Like the real helper's, these answers come later, on the main thread.
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainThread.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        if (ownedSkuForTest != null) inv.addPurchase(new Purchase(ownedSkuForTest, ""));
        mainThread.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * This answers at once, inside the call; the real helper opens the purchase screen and answers
     * later through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (purchaseSucceedsForTest) listener.onIabPurchaseFinished(new IabResult(true, "Success"), new Purchase(sku, extraData));
        else listener.onIabPurchaseFinished(new IabResult(false, "Billing is not available here"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
