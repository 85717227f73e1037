// Stand-in for the Amazon in-app purchasing SDK: the answer to PurchasingService.getPurchaseUpdates.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Keeps the status and receipts as given, but lacks the Amazon SDK's hasMore paging flag.
 */
public class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    RequestStatus requestStatus;
    List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
