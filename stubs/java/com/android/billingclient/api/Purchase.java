/*
 * Stand-in for Google Play Billing: a purchase, read from its JSON receipt and signature.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    /**
     * Reads only purchaseToken; Play Billing first tries a token field.
     */
    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * A receipt without acknowledged gives false here; Play Billing defaults it to true.
     */
    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 0)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = json.has("obfuscatedAccountId") ? json.optString("obfuscatedAccountId") : null;
        String profileId = json.has("obfuscatedProfileId") ? json.optString("obfuscatedProfileId") : null;
        if (accountId == null && profileId == null) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    public static class PurchasesResult {
        /**
         * Kept with no getter, unlike Play Billing, which offers getBillingResult and
         * getResponseCode.
         */
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
