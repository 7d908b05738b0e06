/* Stand-in for the billing helper's record of one owned item (see BillingHelper). */
package com.tools.lgv30.floatingbar.billing;

public class Purchase {
    public String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
