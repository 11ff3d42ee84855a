/*
 * Stand-in for the Amazon Appstore IAP API: a unique id for one PurchasingService request.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String id;

    public RequestId() {
        this(UUID.randomUUID().toString());
    }

    public RequestId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RequestId && ((RequestId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
