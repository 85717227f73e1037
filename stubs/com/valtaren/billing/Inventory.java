// Stand-in for the Google Play In-app Billing v3 helper: the items the user owns, by SKU.
package com.valtaren.billing;

import java.util.HashMap;

public class Inventory {
    HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
