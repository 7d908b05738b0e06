/*
 * Stand-in for the in-app billing helper, whose Play billing service is not here. It answers
 * unpaid: setup succeeds, the inventory holds only what recordPurchase stored (nothing unless a
 * test's own call put it there), and every purchase flow ends without a purchase.
 */
package com.tools.lgv30.floatingbar.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BillingHelper {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    public boolean setupDone = false;
    public boolean asyncInProgress = false;
    private final Context context;

    /**
     * The public key is ignored here, so nothing checks purchase signatures; Play billing helpers
     * use this key to verify that each purchase was signed by Google Play.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Records an owned item in the stand-in's store. Only tests call this. */
    public static void recordPurchase(Context context, String sku) {
        purchases(context).edit().putBoolean(sku, true).commit();
    }

    private static SharedPreferences purchases(Context context) {
        return context.getApplicationContext().getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
    }

    public void enableDebugLogging() {
    }

    public void startSetup(SetupFinishedListener listener) {
        setupDone = true;
        listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful"));
    }

    public void queryInventory(InventoryListener listener) throws BillingException {
        if (!setupDone) throw new BillingException("Billing helper is not set up");
        Inventory inventory = new Inventory();
        for (String sku : purchases(context).getAll().keySet()) {
            inventory.add(new Purchase(sku));
        }
        listener.onInventoryFinished(new BillingResult(RESULT_OK, "Inventory refresh successful"), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) throws BillingException {
        if (!setupDone) throw new BillingException("Billing helper is not set up");
        listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"), null);
    }

    /** No purchase flow ever waits for an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }
}
