/*
 * Stand-in for HMS Core IAP: the answer to a consume request, holding the consumed purchase data.
 */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {

    private final String consumePurchaseData;

    public ConsumeOwnedPurchaseResult(String consumePurchaseData) {
        this.consumePurchaseData = consumePurchaseData;
    }

    public String getConsumePurchaseData() {
        return consumePurchaseData;
    }
}
