/*
 * Holds a store product's display fields as text and turns them into a JSONObject for the game;
 * only productId has a getter.
 */
package com.welvimex.www.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product as the game sees it.
 */
public class PayProduct {
    private String productId;
    /**
     * The price is kept as the store's text, not as a number.
     */
    private String price;
    private String currency;
    private String desc;
    private String title;
    private String currencySymbol;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * The keys are the field names.
     */
    public JSONObject getJSONObject() throws JSONException {
        // org.json drops a key whose put value is null, so the game must treat missing keys as
        // unset fields.
        JSONObject json = new JSONObject();
        json.put("productId", productId);
        json.put("price", price);
        json.put("currency", currency);
        json.put("desc", desc);
        json.put("title", title);
        json.put("currencySymbol", currencySymbol);
        return json;
    }
}
