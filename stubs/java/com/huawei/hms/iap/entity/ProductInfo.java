/*
 * Stand-in for HMS Core IAP: one product of the catalogue with its price details.
 */
package com.huawei.hms.iap.entity;

public class ProductInfo {

    private final String productId;
    private final int priceType;
    private final long microsPrice;
    private final String currency;
    private final String price;
    private final String productName;
    private final String productDesc;

    public ProductInfo(String productId, int priceType, long microsPrice, String currency,
            String price, String productName, String productDesc) {
        this.productId = productId;
        this.priceType = priceType;
        this.microsPrice = microsPrice;
        this.currency = currency;
        this.price = price;
        this.productName = productName;
        this.productDesc = productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }
}
