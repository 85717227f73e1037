// Stand-in for the Amazon in-app purchasing SDK: no purchase ever happens. A purchase is answered
// at once as failed, purchase updates as an empty list; user data is never answered.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;

public class PurchasingService {
    static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        return new RequestId();
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        if (listener != null) {
            listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                    PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>()));
        }
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        if (listener != null) {
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
        }
        return id;
    }
}
