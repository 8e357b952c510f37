/*
 * Stand-in for the in-app billing helper (outside sample code, served by no registry) and the
 * store behind it, which these machines lack. Billing is available but the user owns nothing: the
 * inventory lists the products asked for with no purchases, and a purchase flow ends cancelled.
 * Answers come later on the main thread, as the store's do. The store's purchases start empty;
 * only the tests (same package) put any there.
 */
package com.callazo.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    private static final String[] RESPONSES = {"OK", "User Canceled", "Unknown", "Billing Unavailable",
            "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};
    static final List<Purchase> owned = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public static String getResponseDesc(int code) {
        return code >= 0 && code < RESPONSES.length ? RESPONSES[code] : code + ":Unknown";
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        handler.post(() -> {
            Inventory inventory = new Inventory();
            for (String sku : skus) {
                if (querySkuDetails) inventory.addSkuDetails(new SkuDetails(sku));
                for (Purchase p : owned)
                    if (p.getProductId().equals(sku)) inventory.addPurchase(p);
            }
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String payload) {
        handler.post(() -> {
            for (Purchase p : owned)
                if (p.getProductId().equals(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(0, "Success"), p);
                    return;
                }
            listener.onIabPurchaseFinished(new IabResult(1, "User cancelled."), null);
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
