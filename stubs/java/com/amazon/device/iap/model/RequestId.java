/*
 * Stand-in for the Amazon Appstore IAP API: a unique id for one PurchasingService request.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String id;

    public RequestId() {
        id = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return id;
    }
}
