// Stand-in for the Google Play In-app Billing v3 helper: the result of one billing step.
package com.valtaren.billing;

public class IabResult {
    int response;
    String message;

    // response 0 is success; -1005 means the user cancelled.
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (" + response + ")";
    }
}
