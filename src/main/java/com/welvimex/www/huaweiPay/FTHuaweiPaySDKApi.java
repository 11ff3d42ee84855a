/*
 * Adapts a Huawei in-app purchase wrapper (HuaweiSDK) to the AFtPaySDKApi contract. One lazily
 * created instance owns a single HuaweiSDK and forwards init, payment, product lookup,
 * subscription lookup and consumption to it. Every public entry returns early when there is no
 * callback and fails fast when the wrapper is not initialised, so init(Activity) must run first.
 * Payment results arrive through an IabCallBack, are logged and posted to the caller on the UI
 * thread, and most statuses also trigger the verify callback and removal of the stored order.
 * Product and owned-purchase queries turn Huawei entities into PayProduct maps or order id lists
 * before passing them on.
 */
package com.welvimex.www.huaweiPay;

import android.app.Activity;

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
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FTHuaweiPaySDKApi extends AFtPaySDKApi {

    private static FTHuaweiPaySDKApi instance;
    private FTHuaweiPaySDKApi() {
    }
    /**
     * Creates the instance on the first call only; every later caller gets the same object and
     * therefore the same HuaweiSDK field.
     */
    public static FTHuaweiPaySDKApi getInstance() {
        if (null == instance) {
            instance = new FTHuaweiPaySDKApi();
        }
        return instance;
    }

    /**
     * The one wrapper behind every call: getPaySDK hands it to the base class, and its isInit()
     * gates pay and both product queries.
     */
    private HuaweiSDK huaweiSDK = new HuaweiSDK();

    @Override
    public void init(Activity activity) {
        huaweiSDK.init(activity);
    }

    @Override
    protected AFtPaySDK getPaySDK() {
        return huaweiSDK;
    }

    @Override
    public void pay(final Activity activity, final String itemId, final String itemType, final int usdBasePrice, final String extData, final PaymentCallback payCallback) {
        LogUtil.print( "pay: ");
        // Without a callback there is nowhere to report, so the request is dropped before any
        // logging or wrapper call.
        if (payCallback == null) {
            return;
        }
        // A null activity is reported with the same INIT_ERROR code as the not-initialised case
        // below; only the message differs.
        if (activity == null){
            LogUtil.print("WELVIMEX pay param activity is null.");
            onPayInitError(PaymentStatusCode.INIT_ERROR,"param activity is null",itemId,extData,payCallback);
            return;
        }
        if (!huaweiSDK.isInit()) {
            LogUtil.print("WELVIMEX not init.");
            LogUtil.sendMessageReceiver("pay: 必须先进行初始化");
            onPayInitError(PaymentStatusCode.INIT_ERROR,"WELVIMEX not init.",itemId,extData,payCallback);
            return;
        }
        LogUtil.sendMessageReceiver("开始支付：\n商品ID：" + itemId + "\n商品类型：" + itemType + "\ncallBackInfo：" + extData);
        logPurchaseMsg(itemId,"purchase start");
        // Starts the wrapper's purchase flow on the UI thread; pay returns at once and results
        // arrive later through the IabCallBack.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                huaweiSDK.pay(activity, itemId, itemType, usdBasePrice, extData, new IabCallBack() {
                    @Override
                    public void onPaymentResult(final PaymentResult paymentResult) {
                        if (paymentResult == null) {
                            return;
                        }
                        // Logging is wrapped so a failure while building the JSON cannot stop the
                        // result from being delivered.
                        try {
                            logPurchaseMsg(itemId,"PaymentResult: " + paymentResult.toJSONObject().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Posted to the UI thread, so the caller receives the payment result
                        // there, while the verify handling below keeps running on the callback's
                        // own thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (payCallback != null) {
                                    payCallback.onPaymentResult(paymentResult);
                                }
                            }
                        });
                        // Any status other than "1" is reported as the verify result; the local order is kept only for status "6".
                        if (!"1".equalsIgnoreCase(paymentResult.status)) {
                            // Calls this callback's own onOrderVerifyResult, so the result is
                            // logged again as VerifyResult, passed through secondCheck and queued
                            // to payCallback after the payment result; the stored order is then
                            // removed by paymentResult.id.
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
                            logPurchaseMsg(itemId,"VerifyResult: " + paymentResult.toJSONObject().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs on the same object the caller already received in onPaymentResult,
                        // before it is posted again, so whatever it changes is what
                        // onOrderVerifyResult sees.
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
    public void getProductItemsInfo(Activity activity, final List<String> productIds, final List<String> subsProductIds, final GetProductsCallback productCallback) {
        if (productCallback == null){
            return;
        }
        if (!huaweiSDK.isInit()) {
            LogUtil.print("WELVIMEX not init.");
            productCallback.onFailed();
            return;
        }

        // Shared by both queries below; the callback fires once both have answered.
        IObtainProductListener productsListener = new IObtainProductListener() {
            // Starts at 2, one per query; every answer, success or failure, lowers it, and the
            // answer that brings it to 0 answers the caller: onFailed only when neither query
            // succeeded, otherwise the products collected so far.
            private int count=2;
            private boolean obtained;
            // Both queries fill this one map, keyed by product id, so an id present in both lists
            // keeps the entry from whichever answer came last.
            private Map<String, PayProduct> payProductMap = new HashMap<>();
            @Override
            public void onObtain(List<ProductInfo> productInfos) {
                for (ProductInfo product: productInfos){
                    PayProduct payProduct = new PayProduct();
                    payProduct.setProductId(product.getProductId());
                    // Micro-units become a decimal string through float division, for example
                    // 1990000 micros gives 1.99F and the string "1.99".
                    payProduct.setPrice(String.valueOf(product.getMicrosPrice()/1000000F));
                    payProduct.setCurrency(product.getCurrency());
                    payProduct.setDesc(product.getProductDesc());
                    payProduct.setTitle(product.getProductName());
                    // The currency symbol field is filled with the ProductInfo price string as the
                    // library returns it.
                    payProduct.setCurrencySymbol(product.getPrice());
                    payProductMap.put(payProduct.getProductId(),payProduct);
                }
                obtained = true;
                count--;
                if(count==0){
                    productCallback.onProductsInfo(payProductMap);
                }
            }

            @Override
            public void onFailed(int errorCode, String message) {
                count--;
                if(count==0 && obtained){
                    productCallback.onProductsInfo(payProductMap);
                } else if(count==0){
                    productCallback.onFailed();
                }
            }
        };
        // Type code 0 is used for productIds and 2 for subsProductIds; both answer the shared
        // listener above.
        huaweiSDK.obtainProductInfo(productIds, 0, productsListener);
        huaweiSDK.obtainProductInfo(subsProductIds, 2,productsListener);
    }

    @Override
    public void getProductItems(Activity activity, final List<String> productIds, final String productType, final GetProductsCallback productCallback) {
        if (productCallback == null){
            return;
        }
        if (!huaweiSDK.isInit()) {
            LogUtil.print("WELVIMEX not init.");
            productCallback.onFailed();
            return;
        }

        // productType must be a decimal integer string, otherwise Integer.parseInt throws
        // NumberFormatException before any query starts; the parsed value goes through
        // HuaweiSDK.convertProductType first.
        huaweiSDK.obtainProductInfo(productIds, HuaweiSDK.convertProductType(Integer.parseInt(productType)), new IObtainProductListener() {
            @Override
            public void onObtain(List<ProductInfo> productInfos) {
                // A single query answers here, so the map is built fresh and delivered at once
                // with no counter.
                Map<String, PayProduct> payProductMap = new HashMap<>();
                for (ProductInfo product: productInfos){
                    PayProduct payProduct = new PayProduct();
                    payProduct.setProductId(product.getProductId());
                    payProduct.setPrice(String.valueOf(product.getMicrosPrice()/1000000F));
                    payProduct.setCurrency(product.getCurrency());
                    payProduct.setDesc(product.getProductDesc());
                    payProduct.setTitle(product.getProductName());
                    payProduct.setCurrencySymbol(product.getPrice());

                    payProductMap.put(payProduct.getProductId(),payProduct);
                }
                productCallback.onProductsInfo(payProductMap);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                productCallback.onFailed();
            }
        });
    }

    @Override
    public void getSubsOrdersInAccount(Activity activity,final UnityGetSubsOrdersCallback getSubOrdersCallback) {
        if (getSubOrdersCallback == null){
            return;
        }
        // Checks the inherited isInit() rather than the wrapper's own; "-999" for this case and
        // "-998" for a failed query let the caller tell the two apart.
        if (!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            getSubOrdersCallback.onFailed("-999");
            return;
        }
        // Uses type code 2, the same code the subscription product query above uses.
        huaweiSDK.obtainOwnedPurchases(2, new IObtainOwnedPurchasesListener() {
            @Override
            public void onObtain(List<String> purchaseDataList) {
                List<String> orderIds = new ArrayList<>();
                // Entries that fail to parse as InAppPurchaseData are logged and skipped; the
                // remaining subscription ids, or an empty list, are still sent on.
                for (String purchaseData : purchaseDataList) {
                    try {
                        InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseData);
                        orderIds.add(inAppPurchaseData.getSubscriptionId());
                    } catch (Exception e) {
                        LogUtil.i(huaweiSDK.getTAG(), "getSubsOrdersInAccount inAppPurchaseData " + purchaseData);
                        LogUtil.i(huaweiSDK.getTAG(), "getSubsOrdersInAccount exception " + e.getMessage());
                        e.printStackTrace();
                    }

                }
                // The server lookup gets the ids and the platform code as a string, and answers
                // getSubOrdersCallback itself.
                FTPHttpAgency.getInstance().getSubsOrdersByOrderIds(
                        orderIds, String.valueOf(getPlatformCode()),
                        getSubOrdersCallback);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                getSubOrdersCallback.onFailed("-998");
            }
        });
    }

    /**
     * Looks up owned purchases of the given type, takes the purchase token of the first whose
     * product id equals itemId and asks the wrapper to consume it; every outcome is only logged
     * and nothing reaches the caller. productTypeCode must parse as a decimal integer, or
     * NumberFormatException is thrown synchronously.
     */
    public void consumeProduct(final String itemId, String productTypeCode) {
        if (!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            return;
        }
        int priceType = HuaweiSDK.convertProductType(Integer.parseInt(productTypeCode));
        huaweiSDK.obtainOwnedPurchases(priceType, new IObtainOwnedPurchasesListener() {
            @Override
            public void onObtain(List<String> purchaseDataList) {
                String purchaseToken = null;
                for (String purchaseData : purchaseDataList) {
                    try {
                        InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseData);
                        // A null product id throws NullPointerException here, which the catch
                        // below logs before moving to the next entry.
                        if (!inAppPurchaseData.getProductId().equals(itemId)) {
                            continue;
                        }
                        purchaseToken = inAppPurchaseData.getPurchaseToken();
                        // Stops at the first match, so only one purchase of itemId is consumed per
                        // call.
                        break;
                    } catch (Exception e) {
                        LogUtil.i(huaweiSDK.getTAG(), "consumeProduct obtainOwnedPurchases inAppPurchaseData " + purchaseData);
                        LogUtil.i(huaweiSDK.getTAG(), "consumeProduct obtainOwnedPurchases exception " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                if (purchaseToken != null) {
                    huaweiSDK.consumeOwnedPurchase(purchaseToken, new IConsumeOwnedPurchaseListener() {
                        @Override
                        public void onConsume(ConsumeOwnedPurchaseResult result) {
                            result.getConsumePurchaseData();
                            LogUtil.i(huaweiSDK.getTAG(), "consumeProduct success");
                        }

                        @Override
                        public void onFailed(int errorCode, String message) {
                            LogUtil.i(huaweiSDK.getTAG(), "consumeProduct fail " + errorCode + " " + message);
                        }
                    });
                } else {
                    // Reached when no entry matched or none could be parsed; the miss is only
                    // logged.
                    LogUtil.i(huaweiSDK.getTAG(), "consumeProduct fail, not found " + itemId);
                }
            }

            @Override
            public void onFailed(int errorCode, String message) {
                LogUtil.i(huaweiSDK.getTAG(),
                        "consumeProduct obtainOwnedPurchases fail " + errorCode + " " + message);
            }
        });
    }
}
