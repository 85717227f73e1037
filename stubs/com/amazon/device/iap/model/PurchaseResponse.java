// Stand-in for the Amazon in-app purchasing SDK: the answer to PurchasingService.purchase.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    RequestStatus requestStatus;
    Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
