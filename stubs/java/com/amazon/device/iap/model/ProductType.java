/*
 * Stand-in for the Amazon Appstore IAP API: the kinds of product the Appstore sells.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
