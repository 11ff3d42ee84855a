/*
 * Stand-in for Google Play Billing: the client. It connects at once, answers product queries from
 * the stubs.Store catalogue, owns no purchases, and opens ProxyBillingActivity for every purchase,
 * which always ends as a user cancel.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.Store;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** The client whose purchase flow ProxyBillingActivity answers. */
    private static volatile BillingClient launching;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup is reported finished at once on the calling thread, unlike Play Billing, which binds
     * to the Play Store service and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(ok());
    }

    /**
     * This always returns an empty purchase list, unlike Play Billing, which returns the purchases
     * the account owns.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ok(), new ArrayList<Purchase>());
    }

    /**
     * The listener is called before this method returns, unlike Play Billing, which answers
     * asynchronously.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        List<String> skus = params.getSkusList();
        if (skus != null) {
            for (JSONObject product : Store.products(skus, catalogueTypes(params.getSkuType()))) {
                found.add(new SkuDetails(product));
            }
        }
        responseListener.onSkuDetailsResponse(ok(), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launching = this;
        activity.startActivity(new Intent(activity, ProxyBillingActivity.class));
        return ok();
    }

    /**
     * OK is answered for any token without checking that it is owned, unlike Play Billing.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        responseListener.onConsumeResponse(ok(), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(ok());
    }

    static PurchasesUpdatedListener launchingListener() {
        BillingClient client = launching;
        return client == null ? null : client.listener;
    }

    private static List<String> catalogueTypes(String skuType) {
        if (SkuType.INAPP.equals(skuType)) {
            return Arrays.asList("consumable", "nonconsumable");
        }
        if (SkuType.SUBS.equals(skuType)) {
            return Collections.singletonList("subs");
        }
        return Collections.emptyList();
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
