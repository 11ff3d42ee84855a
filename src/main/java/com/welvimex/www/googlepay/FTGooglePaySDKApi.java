/*
 * Exposes the in-app purchase API on top of a single GooglePaySDK instance, which getPaySDK()
 * hands to the base class, built like FTAmazonPaySDKApi: a purchase is checked, run on the UI
 * thread, and each result is logged and posted back to the caller on the UI thread.
 */
package com.welvimex.www.googlepay;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.callbacks.UnityGetSubsOrdersCallback;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.http.FTPHttpAgency;
import com.welvimex.www.logical.AFtPaySDK;
import com.welvimex.www.logical.IabCallBack;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.logical.PaymentStatusCode;
import com.welvimex.www.models.PayProduct;
import com.welvimex.www.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FTGooglePaySDKApi extends AFtPaySDKApi {

    /**
     * The single SDK instance is shared with the base class through getPaySDK, so state such as
     * inPurchasing is the same for every caller.
     */
    private final GooglePaySDK googlePaySDK = new GooglePaySDK();

    private static FTGooglePaySDKApi instance;

    private FTGooglePaySDKApi() {
    }

    /**
     * Created lazily on the first call.
     */
    public static FTGooglePaySDKApi getInstance() {
        if (instance == null) {
            instance = new FTGooglePaySDKApi();
        }
        return instance;
    }

    @Override
    protected AFtPaySDK getPaySDK() {
        return googlePaySDK;
    }

    @Override
    public void pay(final Activity activity, final String itemId, final String finalItemType, final int basePrice, final String extData, final PaymentCallback payCallback) {
        LogUtil.print("pay: ");
        // With no callback, pay returns without a log. Otherwise the checks run in order
        // (activity, init, purchase in progress), and each one reports through onPayInitError.
        if (payCallback == null) return;
        if (activity == null) {
            LogUtil.print("WELVIMEX pay param activity is null.");
            onPayInitError(PaymentStatusCode.INIT_ERROR, "param activity is null", itemId, extData, payCallback);
            return;
        }
        if (!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            LogUtil.sendMessageReceiver("pay: 必须先进行初始化");
            onPayInitError(PaymentStatusCode.INIT_ERROR, "WELVIMEX not init.", itemId, extData, payCallback);
            return;
        }
        // Only one purchase may run at a time: a second pay made meanwhile fails at once with
        // INAPP_INPROGRESS_ERROR and is not queued.
        if (googlePaySDK.inPurchasing()) {
            onPayInitError(PaymentStatusCode.INAPP_INPROGRESS_ERROR, "An order already exists that is being processed.", itemId, extData, payCallback);
            return;
        }

        LogUtil.sendMessageReceiver("开始支付：\n商品ID：" + itemId + "\n商品类型：" + finalItemType + "\ncallBackInfo：" + extData);
        logPurchaseMsg(itemId, "purchase start");

        // The purchase starts on the UI thread. Its results may come back on another thread, which
        // is why each result is posted to the UI thread again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                googlePaySDK.pay(activity, itemId, finalItemType, basePrice, extData, new IabCallBack() {
                    @Override
                    public void onPaymentResult(final PaymentResult paymentResult) {
                        // A null result is dropped, and neither caller callback fires.
                        if (paymentResult == null) {
                            return;
                        }
                        try {
                            logPurchaseMsg(itemId, "PaymentResult: " + paymentResult.toJSONObject().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The payment result is posted before the verify handling below. For a
                        // result that is not paid, the caller therefore sees onPaymentResult
                        // queued ahead of onOrderVerifyResult.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                payCallback.onPaymentResult(paymentResult);
                            }
                        });
                        // Only a paid result waits for verification; any other is also the
                        // verify result, and its stored order goes unless it is pending ("6").
                        if (!"1".equalsIgnoreCase(paymentResult.status)) {
                            // This calls the anonymous callback's own onOrderVerifyResult, so the
                            // result is logged, secondCheck runs and the result is posted to the
                            // caller. For example, status "6" delivers the verify result and keeps
                            // the stored row, while a status other than "1" or "6" also deletes
                            // the row for paymentResult.id.
                            onOrderVerifyResult(paymentResult);
                            if (!"6".equalsIgnoreCase(paymentResult.status)) {
                                FTPDBUtil.getInstance().deletePOrderById(paymentResult.id);
                            }
                        }
                    }

                    @Override
                    public void onOrderVerifyResult(final PaymentResult paymentResult) {
                        if (paymentResult == null) {
                            return;
                        }
                        try {
                            logPurchaseMsg(itemId, "VerifyResult: " + paymentResult.toJSONObject().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // secondCheck runs before the result is posted, so the caller receives the
                        // result after that step.
                        paymentResult.secondCheck();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                payCallback.onOrderVerifyResult(paymentResult);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void getProductItemsInfo(Activity activity, List<String> productIds, List<String> subsIds, GetProductsCallback productCallback) {
        // Unlike pay, these checks return without calling productCallback, so a caller that is not
        // initialised, or that passes a null activity, gets no answer.
        if (!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            return;
        }
        if (activity == null || productCallback == null) {
            return;
        }
        // This overload takes two id lists, while getProductItems passes one list and an item
        // type. Both wrap the callback so that answers land on the UI thread.
        googlePaySDK.getProductInfo(activity, productIds, subsIds, onUiThread(activity, productCallback));
    }

    @Override
    public void getProductItems(Activity activity, List<String> itemIds, String itemType, GetProductsCallback productCallback) {
        if (!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            return;
        }
        if (activity == null || productCallback == null) {
            return;
        }
        googlePaySDK.getProductInfo(activity, itemIds, itemType, onUiThread(activity, productCallback));
    }

    /**
     * Moves every outcome to the UI thread; a null map counts as failure.
     */
    private GetProductsCallback onUiThread(final Activity activity, final GetProductsCallback productCallback) {
        return new GetProductsCallback() {
            @Override
            public void onProductsInfo(final Map<String, PayProduct> products) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (products == null) {
                            productCallback.onFailed();
                        } else {
                            productCallback.onProductsInfo(products);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        productCallback.onFailed();
                    }
                });
            }
        };
    }

    /**
     * The server's records of the subscriptions that the Google account holds.
     */
    @Override
    public void getSubsOrdersInAccount(Activity activity, final UnityGetSubsOrdersCallback callback) {
        // A null callback stops everything, including the purchase query.
        if (callback == null) return;
        if (!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            callback.onFailed("-999");
            return;
        }
        googlePaySDK.querySubsPurchases(new GooglePaySDK.QueryPurchasesCallback() {
            @Override
            public void onResult(List<Purchase> purchases) {
                // The channel order ids of the account's subscription purchases go to the server.
                // A null purchase list sends an empty list, and the server is still asked.
                List<String> orderIds = new ArrayList<>();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        orderIds.add(purchase.getOrderId());
                    }
                }
                // The server's answer reaches the callback on the HTTP worker thread, not the UI
                // thread.
                FTPHttpAgency.getInstance().getSubsOrdersByOrderIds(orderIds, String.valueOf(getPlatformCode()), callback);
            }
        });
    }
}
