/*
 * Stand-in for HMS Core IAP: one purchase, read from its JSON text. Missing strings are null,
 * missing kind and purchaseState are -1, a missing price is 0.
 */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {

    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final String subscriptionId;
    private final int kind;
    private final String developerPayload;
    private final int purchaseState;
    private final long price;
    private final String currency;

    public InAppPurchaseData(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("no purchase data");
        }
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId", null);
        orderId = o.optString("orderId", null);
        purchaseToken = o.optString("purchaseToken", null);
        subscriptionId = o.optString("subscriptionId", null);
        kind = o.optInt("kind", -1);
        developerPayload = o.optString("developerPayload", null);
        purchaseState = o.optInt("purchaseState", -1);
        price = o.optLong("price");
        currency = o.optString("currency", null);
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderID() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public int getKind() {
        return kind;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
