// Stand-in for the Amazon in-app purchasing SDK: the receipt of one bought item.
package com.amazon.device.iap.model;

public class Receipt {
    String sku;

    public String getSku() {
        return sku;
    }
}
