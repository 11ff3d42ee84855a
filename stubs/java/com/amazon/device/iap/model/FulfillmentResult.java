/*
 * Stand-in for the Amazon Appstore IAP API: what the app reports back for a receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
