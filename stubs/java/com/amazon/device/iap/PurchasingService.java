/*
 * Stand-in for the Amazon Appstore IAP API: answers requests from the stubs.Store catalogue and
 * account, posting each answer to the registered listener on the main thread. Purchases always fail.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.Store;

public final class PurchasingService {

    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        final UserData user = account();
        post(l -> l.onUserDataResponse(
                new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>(skus);
        for (JSONObject p : Store.products(skus, null)) {
            String sku = p.optString("sku");
            products.put(sku, new Product(sku, typeOf(p.optString("type")), Store.formatPrice(p),
                    p.optString("title"), p.optString("description")));
            unavailable.remove(sku);
        }
        final ProductDataResponse response = new ProductDataResponse(id,
                ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable, products);
        post(l -> l.onProductDataResponse(response));
        return id;
    }

    /**
     * Every purchase is answered FAILED with no receipt here, unlike the Appstore, which shows its
     * purchase dialog and can return a receipt.
     */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final UserData user = account();
        post(l -> l.onPurchaseResponse(
                new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null)));
        return id;
    }

    /**
     * This always answers an empty receipt list with no further pages, whatever reset is, unlike
     * the Appstore, which returns the account's receipts.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final UserData user = account();
        post(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user,
                Collections.<Receipt>emptyList(), false)));
        return id;
    }

    /**
     * The receipt id and result are ignored and nothing is recorded, unlike the Appstore, which
     * records the fulfillment.
     */
    public static RequestId notifyFulfillment(String receiptId, FulfillmentResult result) {
        return new RequestId();
    }

    private static UserData account() {
        JSONObject a = Store.account();
        return a == null ? new UserData(null, null)
                : new UserData(a.optString("userId"), a.optString("marketplace"));
    }

    private static ProductType typeOf(String type) {
        switch (type) {
            case "nonconsumable":
                return ProductType.ENTITLED;
            case "subs":
                return ProductType.SUBSCRIPTION;
            default:
                return ProductType.CONSUMABLE;
        }
    }

    private interface Answer {
        void sendTo(PurchasingListener l);
    }

    private static void post(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PurchasingListener l = listener;
            if (l != null) {
                answer.sendTo(l);
            }
        });
    }
}
