/* Stand-in for the billing helper's inventory: the items owned (see BillingHelper). */
package com.tools.lgv30.floatingbar.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void add(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
