/*
 * Stand-in for Google Play Billing: one product's details, read from a stubs.Store catalogue
 * entry.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import stubs.Store;

public class SkuDetails {

    private final JSONObject product;

    /**
     * Takes a stubs.Store catalogue entry, where Play Billing's SkuDetails parses the store's JSON
     * string.
     */
    SkuDetails(JSONObject product) {
        this.product = product;
    }

    public String getSku() {
        return product.optString("sku");
    }

    public String getPrice() {
        return Store.formatPrice(product);
    }

    public long getPriceAmountMicros() {
        return product.optLong("price");
    }

    public String getPriceCurrencyCode() {
        return product.optString("currency");
    }

    public String getTitle() {
        return product.optString("title");
    }

    public String getDescription() {
        return product.optString("description");
    }
}
