// Stand-in for the Amazon in-app purchasing SDK: the id of one request (only logged).
package com.amazon.device.iap.model;

import java.util.UUID;

public class RequestId {
    String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
