/*
 * Exposes the in-app purchase API on top of a single AmazonPaySDK instance, which getPaySDK()
 * hands to the base class so that its init, reissue and logging logic run against the same object.
 * A purchase starts with checks on activity, init state and an order already in progress, then
 * runs amazonPaySDK.pay on the UI thread. Each result is logged and then posted back to the caller
 * on the UI thread. Product queries wrap the caller's callback so that success and failure both
 * reach it on the UI thread.
 */
package com.welvimex.www.amazonpay;

import android.app.Activity;
import android.content.Context;

import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.callbacks.PaymentCallbackForUnity;
import com.welvimex.www.callbacks.UnityGetSubsOrdersCallback;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.logical.AFtPaySDK;
import com.welvimex.www.logical.IabCallBack;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.logical.PaymentStatusCode;
import com.welvimex.www.models.PayProduct;
import com.welvimex.www.utils.LogUtil;

import java.util.List;
import java.util.Map;

public class FTAmazonPaySDKApi extends AFtPaySDKApi {

    /**
     * The one store-SDK object for this API, which getPaySDK() returns; init, pay, product queries
     * and the base class's isInit and verifyOrders all act on it.
     */
    private AmazonPaySDK amazonPaySDK = new AmazonPaySDK();

    private static FTAmazonPaySDKApi mWelviMexApiInstance;
    /**
     * Overwritten with the activity of each pay call that gets past the init check.
     */
    public static Context appContext;
    public static Activity mActivity;
    public static String USER_ID;

    private FTAmazonPaySDKApi() {

    }

    /**
     * Lazily creates the one instance on first call, so every caller shares the same amazonPaySDK
     * and its init and purchase state.
     */
    public static FTAmazonPaySDKApi getInstance() {
        if (mWelviMexApiInstance == null) {
            mWelviMexApiInstance = new FTAmazonPaySDKApi();
        }
        return mWelviMexApiInstance;
    }

    @Override
    protected AFtPaySDK getPaySDK() {
        return amazonPaySDK;
    }

    @Override
    public void init(Activity activity) {
        // 初始化FTAmazonPaySDK
        amazonPaySDK.init(activity);
    }

    @Override
    public void pay(final Activity activity, final String itemId, final String finalItemType, final int basePrice, final String extData, final PaymentCallback payCallback) {
        LogUtil.print("pay: ");
        // With no callback the purchase is dropped silently, because onPayInitError and every
        // later step need a callback to report to.
        if (payCallback == null) return;

        // Checks run in this order: missing activity, then init, then an order already in
        // progress. Each failure goes through onPayInitError, so the caller still gets both a
        // payment result and a verify result.
        if(activity == null) {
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
        appContext = activity;
        // Only one purchase may be in flight. A second pay call while amazonPaySDK reports
        // inPurchasing fails at once with INAPP_INPROGRESS_ERROR and does not touch the running
        // order.
        if(amazonPaySDK.inPurchasing()) {
            onPayInitError(PaymentStatusCode.INAPP_INPROGRESS_ERROR, "An order already exists that is being processed." , itemId, extData, payCallback);
            return;
        }

        LogUtil.sendMessageReceiver("开始支付：\n商品ID：" + itemId + "\n商品类型：" + finalItemType + "\ncallBackInfo：" + extData);

        logPurchaseMsg(itemId, "purchase start");

        // The store SDK's pay call is started from the UI thread whatever thread pay was called
        // on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                amazonPaySDK.pay(activity, itemId, finalItemType, basePrice, extData, new IabCallBack() {
                    @Override
                    public void onPaymentResult(final PaymentResult paymentResult) {
                        // A null result produces no callback at all.
                        if (paymentResult == null) {
                            return;
                        }
                        // Logging sits in its own try so that a failure in toJSONObject or in the
                        // server log never stops the result from reaching the caller.
                        try {
                            logPurchaseMsg(itemId, "PaymentResult: " + paymentResult.toJSONObject().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Both callbacks go through runOnUiThread from the same thread, so the
                        // payment result always reaches the caller before the verify result that
                        // may follow it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (payCallback != null) {
                                    payCallback.onPaymentResult(paymentResult);
                                }
                            }
                        });

                        // When the status is not "1", no later verification is awaited: the verify
                        // callback is fired here straight away. The stored order is then deleted
                        // unless the status is "6". For example, status "2" gives payment result,
                        // verify result, delete; status "6" gives both callbacks but keeps the
                        // order; status "1" gives only the payment result and leaves the order
                        // stored.
                        if (!"1".equalsIgnoreCase(paymentResult.status)) {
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
                        // secondCheck runs on the result before it is posted, so the caller sees
                        // the result as it stands after that call.
                        paymentResult.secondCheck();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (payCallback != null) {
                                    payCallback.onOrderVerifyResult(paymentResult);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void pay(Activity activity, String itemId, String finalItemType, int basePrice, String extData, final PaymentCallbackForUnity payCallback) {
        // Adapts the Unity callback by sending each PaymentResult as its JSON string. All checks
        // and threading are those of the PaymentCallback overload.
        pay(activity, itemId, finalItemType, basePrice, extData, new PaymentCallback() {
            @Override
            public void onPaymentResult(PaymentResult result) {
                payCallback.onPaymentResult(result.toJSONObject().toString());
            }

            @Override
            public void onOrderVerifyResult(PaymentResult result) {
                payCallback.onOrderVerifyResult(result.toJSONObject().toString());
            }
        });
    }

    @Override
    public void getProductItemsInfo(final Activity activity, List<String> productIds, List<String> subsIds, final GetProductsCallback productCallback) {
        // When the SDK is not initialised, or activity or callback is null, this returns without
        // ever calling productCallback.
        if(!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            return;
        }
        if (activity == null || productCallback == null) {
            return;
        }
        // The wrapper callback takes whatever thread the store SDK reports on and moves every
        // outcome to the UI thread. A null map counts as failure.
        amazonPaySDK.getProductInfo(productIds, subsIds, new GetProductsCallback() {
            @Override
            public void onProductsInfo(final Map<String, PayProduct> products) {
                try {
                    if(products == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                productCallback.onFailed();
                            }
                        });
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onProductsInfo(products);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onFailed();
                        }
                    });
                }
            }

            @Override
            public void onFailed() {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onFailed();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onFailed();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getProductItems(final Activity activity, final List<String> itemIds, String itemType, final GetProductsCallback productCallback) {
        if(!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            return;
        }
        if (activity == null || productCallback == null) {
            return;
        }
        // Same wrapping as getProductItemsInfo, but this goes through the getProductInfo overload
        // that takes the activity and one id list.
        amazonPaySDK.getProductInfo(activity, itemIds, new GetProductsCallback() {
            @Override
            public void onProductsInfo(final Map<String, PayProduct> products) {
                try {
                    if(products == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                productCallback.onFailed();
                            }
                        });
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onProductsInfo(products);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onFailed();
                        }
                    });
                }
            }

            @Override
            public void onFailed() {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onFailed();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onFailed();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getSubsOrdersInAccount(Activity activity, UnityGetSubsOrdersCallback callback) {
        // When not initialised this returns without calling the callback. Otherwise the callback
        // goes to amazonPaySDK unchanged, without being moved to the UI thread here.
        if(!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            return;
        }
        amazonPaySDK.getSubsOrdersInAccount(callback);
    }
}
