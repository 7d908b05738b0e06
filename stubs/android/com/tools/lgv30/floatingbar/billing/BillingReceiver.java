/* Stand-in for the billing helper's receiver of purchase updates (see BillingHelper). */
package com.tools.lgv30.floatingbar.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingReceiver extends BroadcastReceiver {
    private final PurchaseListener listener;

    public BillingReceiver(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.queryPurchases();
    }

    public interface PurchaseListener {
        void queryPurchases();
    }
}
