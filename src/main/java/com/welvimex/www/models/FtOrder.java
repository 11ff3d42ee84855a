/*
 * Plain order record with getters and setters. getProductType turns the type text into a number,
 * and save2db hands the whole object to the FTPDBUtil singleton.
 */
package com.welvimex.www.models;

import com.welvimex.www.db.FTPDBUtil;

/**
 * An order of the SDK: registered with the server (p_order_id), paid in a store (the c_ fields)
 * and kept in the local database until it is verified.
 */
public class FtOrder {
    /**
     * The server's order id; stored orders are looked up and replaced by this key.
     */
    private String p_order_id;
    private String status;
    private String product_id;
    private String user_id;
    private String c_order_id;
    private String c_original_json;
    private String c_token;
    private String channel;
    private String currency_code;
    private String payload;
    /**
     * Either a digit string or a store type name such as "subs"; read it through getProductType.
     */
    private String type;
    private String amazonUserId;
    private int base_price;
    private int price;

    /**
     * 1 consumable, 2 subscription, 3 non-consumable, 4 subscription. A number in type is taken as
     * it is, "subs" gives 2 and anything else ("inapp", null) 1.
     */
    public int getProductType() {
        // Only an all-digit string is parsed, so "3" gives 3 while "3a" or "" fall through to the
        // default. A digit string beyond int range makes parseInt throw NumberFormatException.
        if (type != null && type.matches("\\d+")) {
            return Integer.parseInt(type);
        }
        // The constant comes first, so a null type gives 1 instead of throwing.
        return "subs".equals(type) ? 2 : 1;
    }

    /**
     * Inserts the order, or replaces the stored one with the same p_order_id.
     */
    public void save2db() {
        // The tests call this after the setters to stage an order in the database before a reissue
        // reads it.
        FTPDBUtil.getInstance().saveOrder(this);
    }

    public String getP_order_id() {
        return p_order_id;
    }

    public void setP_order_id(String p_order_id) {
        this.p_order_id = p_order_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getC_order_id() {
        return c_order_id;
    }

    public void setC_order_id(String c_order_id) {
        this.c_order_id = c_order_id;
    }

    public String getC_original_json() {
        return c_original_json;
    }

    public void setC_original_json(String c_original_json) {
        this.c_original_json = c_original_json;
    }

    public String getC_token() {
        return c_token;
    }

    public void setC_token(String c_token) {
        this.c_token = c_token;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCurrency_code() {
        return currency_code;
    }

    public void setCurrency_code(String currency_code) {
        this.currency_code = currency_code;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public void setAmazonUserId(String amazonUserId) {
        this.amazonUserId = amazonUserId;
    }

    public int getBase_price() {
        return base_price;
    }

    public void setBase_price(int base_price) {
        this.base_price = base_price;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
