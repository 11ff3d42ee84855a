/*
 * Stand-in for HMS Core IAP: the IAP client. Products come from the stand-in catalogue
 * (stubs.Store), nothing is ever owned, and a purchase opens PurchaseActivity, which always
 * ends unpaid.
 */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.Store;

public class IapClient {

    private static final String[] TYPES = {"consumable", "nonconsumable", "subs"};

    IapClient() {
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        return Task.forResult(new IsEnvReadyResult());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq request) {
        int priceType = request.getPriceType();
        List<ProductInfo> infos = new ArrayList<>();
        if (priceType >= 0 && priceType < TYPES.length && request.getProductIds() != null) {
            for (JSONObject p : Store.products(request.getProductIds(), Collections.singletonList(TYPES[priceType]))) {
                infos.add(new ProductInfo(p.optString("sku"), priceType, p.optLong("price"),
                        p.optString("currency"), Store.formatPrice(p), p.optString("title"),
                        p.optString("description")));
            }
        }
        return Task.forResult(new ProductInfoResult(infos));
    }

    /**
     * Always empty; HMS returns the account's owned purchases of the requested price type.
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request) {
        return Task.forResult(new OwnedPurchasesResult());
    }

    /**
     * Always empty; HMS returns the account's purchase history.
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchaseRecord(OwnedPurchasesReq request) {
        return Task.forResult(new OwnedPurchasesResult());
    }

    /**
     * Echoes the token unchecked; HMS returns signed purchase data.
     */
    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq request) {
        String data = "{\"purchaseToken\":" + JSONObject.quote(request.getPurchaseToken()) + "}";
        return Task.forResult(new ConsumeOwnedPurchaseResult(data));
    }

    /**
     * Resolves to this package's PurchaseActivity rather than the HMS checkout screen.
     */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request) {
        return Task.forResult(new PurchaseIntentResult(new Status(0, "success", PurchaseActivity.class)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null) {
            return new PurchaseResultInfo(-1, null, null, null);
        }
        return new PurchaseResultInfo(data.getIntExtra("returnCode", -1),
                data.getStringExtra("inAppPurchaseData"),
                data.getStringExtra("inAppPurchaseDataSignature"),
                data.getStringExtra("signatureAlgorithm"));
    }
}
