/*
 * Stand-in for Google Play Billing: one product's details, kept as JSON and built from a
 * stubs.Store catalogue entry.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.Store;

public class SkuDetails {

    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    static SkuDetails fromCatalogue(JSONObject product) {
        try {
            JSONObject json = new JSONObject()
                    .put("productId", product.optString("sku"))
                    .put("type", "subs".equals(product.optString("type"))
                            ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                    .put("price", Store.formatPrice(product))
                    .put("price_amount_micros", product.optLong("price"))
                    .put("price_currency_code", product.optString("currency"))
                    .put("title", product.optString("title"))
                    .put("description", product.optString("description"));
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
