/*
 * Saves the SKU of each purchase that Amazon in-app purchasing reports as successful as a licence
 * through AppLicenses.savePurchase. A single buy and the purchase-updates list take the same path.
 * Responses with any other status are ignored.
 */
package com.valtaren.billing;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

// Records the Amazon purchases as licences.
public class AmazonPurchaseListener implements PurchasingListener {

	Context context;

	public AmazonPurchaseListener(Context context) {
		// Only the application context is kept, so a listener that outlives the caller's activity
		// does not hold that activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			AppLicenses.savePurchase(context, response.getReceipt().getSku());
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			// Each receipt in a successful updates response is saved again, so purchases made
			// earlier are recorded once more on every updates request.
			for (Receipt receipt : response.getReceipts()) {
				AppLicenses.savePurchase(context, receipt.getSku());
			}
		}
	}
}
