/*
 * Collects the verified owned purchases, keyed by sku, for callers to look up.
 */
package fi.quadatro.seecloud.billing;

import java.util.HashMap;
import java.util.Map;

// The purchases that the billing service reports as owned and whose signatures verify, by sku.
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A later purchase with the same sku replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
