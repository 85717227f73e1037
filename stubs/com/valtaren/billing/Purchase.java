// Stand-in for the Google Play In-app Billing v3 helper: one purchase of an item.
package com.valtaren.billing;

public class Purchase {
    String sku;
    String orderId;
    String packageName;
    long purchaseTime;
    int purchaseState;
    String developerPayload;

    // purchaseState 0 means bought.
    public Purchase(String sku, String orderId, String packageName, long purchaseTime,
                    int purchaseState, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.packageName = packageName;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
