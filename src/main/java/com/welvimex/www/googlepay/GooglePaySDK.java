/*
 * Connects the payment layer to Google Play Billing: it buys one product at a time, reports each
 * outcome through the inherited order, result and callback fields, and recovers purchases that are
 * still owned on the device. buyProduct fetches the product's SkuDetails, stores its price on the
 * order and registers the order; startPayFlow then launches the billing flow with the SkuDetails
 * that query cached, and onPurchasesUpdated checks the signature, saves the order and consumes or
 * acknowledges the purchase. Every Play call goes through startServiceConnection, which builds one
 * shared BillingClient lazily and runs a callback once the client is ready. The inProcess flag
 * blocks overlapping purchases: it is set when a purchase starts or the library's proxy activity
 * is created, and cleared by the failure overrides or when that activity is destroyed.
 */
package com.welvimex.www.googlepay;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.ListVerifyCallback;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.logical.AFtPaySDK;
import com.welvimex.www.logical.IabCallBack;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.logical.PaymentStatusCode;
import com.welvimex.www.models.FTPConfig;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.models.PayProduct;
import com.welvimex.www.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered both as the billing client's purchase listener (see startServiceConnection) and as
 * application lifecycle callbacks (see init), so purchase results and the proxy billing activity's
 * lifetime both arrive here.
 */
public class GooglePaySDK extends AFtPaySDK implements PurchasesUpdatedListener, Application.ActivityLifecycleCallbacks {
    /**
     * Log tag, also handed to the base class through getTAG.
     */
    private static String TAG = "FTGooglePay";
    // The Google Play billing client library
    private BillingClient mBillingClient;

    /**
     * SkuDetails of the product being bought, chosen by buyProduct's query and later read by
     * startPayFlow; it is null while no matching SKU has been found.
     */
    private SkuDetails skuDetails;

    /**
     * True while a purchase is under way; buyProduct refuses to start another while it is set.
     */
    private boolean inProcess = false;


    @Override
    public boolean isSdkValid() {
        // Referencing BillingClient inside the try means a missing billing library surfaces as a
        // Throwable here and yields false instead of crashing the caller.
        try {
            Class.forName(BillingClient.class.getName());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    public boolean init(Activity activity) {
        // The base initialisation must succeed first; if it fails, no recovery query runs and no
        // lifecycle callbacks are registered.
        if (!super.init(activity)) {
            return false;
        }
        // Recovery runs at every successful init, so purchases left unconsumed or unacknowledged
        // by an interrupted earlier session are recorded and finished before new purchases start.
        queryGoogleMissOrders();
        LogUtil.sendMessageReceiver("初始化成功.");
        //在onActivityDestroyed中重置inPurchasing
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        return true;
    }

    /**
     * Maps a type string onto the two Play SKU types: "subs" and "inapp" pass through, "2" becomes
     * "subs" and anything else becomes "inapp", e.g. "1" gives "inapp". Applying it twice gives
     * the same result, which matters because getProductInfo converts once and querySkuDetailsAsync
     * converts again.
     */
    public static String convertProductType(String s) {
        if (s.equals("subs") || s.equals("inapp")) {
            return s;
        } else if (s.equals("2")) {
            return "subs";
        } else {
            return "inapp";
        }
    }

    /**
     * Numeric form of the same rule: 2 means subscription, every other value means in-app.
     */
    public static String convertProductType(int productType) {
        if (productType == 2) {
            return "subs";
        }
        return "inapp";
    }

    /**
     * query Google Miss Orders
     */
    public void queryGoogleMissOrders() {
        // Runs asynchronously once connected; if the connection fails, nothing is queried and no
        // result is reported.
        Log.i(TAG, "queryGoogleMissOrders");
        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Owned purchases of both types are read right here in the connection callback
                    // and then walked separately.
                    Purchase.PurchasesResult inAppResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    Purchase.PurchasesResult subsResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (inAppResult != null && inAppResult.getPurchasesList() != null && inAppResult.getPurchasesList().size() > 0) {
                        for (Purchase purchase : inAppResult.getPurchasesList()) {
                            Log.i(TAG, "purchase = " + purchase.getOriginalJson());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Zero prices and an empty currency make saveMissPurchase take
                                // those values from a matching local order, if one exists.
                                saveMissPurchase(0, 0, "", BillingClient.SkuType.INAPP, purchase);
                                // Consumption results are ignored here, so a failed consume leaves
                                // the purchase owned and it is picked up again at the next init.
                                consumePurchase(purchase, BillingClient.SkuType.INAPP, new IExcuteAfterConsume(){
                                    @Override
                                    public void run(BillingResult billingResult) {

                                    }
                                });
                            }
                        }
                    }
                    if (subsResult != null && subsResult.getPurchasesList() != null && subsResult.getPurchasesList().size() > 0) {
                        for (Purchase purchase : subsResult.getPurchasesList()) {
                            Log.i(TAG, "purchase = " + purchase.getOriginalJson());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Subscriptions are recorded only while unacknowledged; once
                                // consumePurchase acknowledges one, later inits skip it instead of
                                // saving it again.
                                if (!purchase.isAcknowledged()){
                                    saveMissPurchase(0, 0, "", BillingClient.SkuType.SUBS, purchase);
                                    consumePurchase(purchase, BillingClient.SkuType.SUBS, new IExcuteAfterConsume(){
                                        @Override
                                        public void run(BillingResult billingResult) {

                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Saves an order row for a completed purchase that is not tied to the order currently being
     * paid for. It first finds the matching local order by the account id stored at launch;
     * failing that, it takes the newest order of the current user for the same SKU. Caller values
     * win unless they are zero or empty, in which case the found order's values are used.
     */
    private void saveMissPurchase(int base_price, int price, String currency_code, String skuType, Purchase purchase) {
        if (purchase == null) {
            return;
        }
        try {
            if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState()) {
                return;
            }
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            // The account and profile identifiers are the order id and payload that
            // launchPurchase's inner startPurchase put into the billing flow params.
            String googleOrderId = accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId();
            String googlePayLoad = accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedProfileId();
            FtOrder orderInfo = FTPDBUtil.getInstance().selectOrderByPOrderId(googleOrderId);
            if (orderInfo == null) {
                // Fallback when the account id is null or unknown: orders of the current user for
                // this SKU, with the last one in the returned list treated as the closest match.
                ArrayList<FtOrder> orderInfos = FTPDBUtil.getInstance().selectOrderByUserIdAndProductId(WELVIMEX.USER_ID, purchase.getSku());
                if (orderInfos.size() > 0) {
                    orderInfo = orderInfos.get(orderInfos.size() - 1);
                }
            }
            FtOrder ftOrder = new FtOrder();
            ftOrder.setP_order_id(googleOrderId);
            ftOrder.setStatus("1");
            ftOrder.setProduct_id(purchase.getSku());
            // Keeps the user who placed the original order, so a purchase recovered under another
            // signed-in user is still credited to its first owner.
            ftOrder.setUser_id(orderInfo == null ? WELVIMEX.USER_ID : orderInfo.getUser_id());
            ftOrder.setC_order_id(purchase.getOrderId());
            ftOrder.setC_original_json(purchase.getOriginalJson());
            ftOrder.setC_token(purchase.getPurchaseToken());
            ftOrder.setChannel(getPlatform());
            // Example: launchPurchase passes the order's own base price, so it is kept; recovery
            // passes 0, so a found order with base price 600 gives 600, and with no found order
            // the value stays 0.
            ftOrder.setBase_price(base_price == 0 && orderInfo != null ? orderInfo.getBase_price() : base_price);
            ftOrder.setPrice(price == 0 && orderInfo != null ? orderInfo.getPrice() : price);
            ftOrder.setCurrency_code(TextUtils.isEmpty(currency_code) && orderInfo != null ? orderInfo.getCurrency_code() : currency_code);
            // Payload comes from the purchase's profile identifier when present, otherwise from
            // the found order, otherwise it is null.
            ftOrder.setPayload(googlePayLoad != null ? googlePayLoad : orderInfo != null ? orderInfo.getPayload() : null);
            ftOrder.setType(skuType);
            ftOrder.save2db();
        } catch (Exception e) {
            // Any failure while reading the purchase or saving is only printed, so callers always
            // continue to consume the purchase.
            e.printStackTrace();
        }
    }


    /**
     * Start a connection to Google Play Service
     */
    private synchronized void startServiceConnection(final IExcuteAfterConnectionTask executeOnConnection) {

        // The client is created once, with pending purchases enabled and this object as the
        // purchase listener, using whichever activity is set at that moment.
        if (mBillingClient == null) {
            Log.i(TAG, "mBillingClient == null");
            mBillingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }
        // When already connected, a synthetic OK result is passed to the task at once, on the
        // calling thread and while this method's lock is still held.
        if (mBillingClient.isReady()) {
            Log.i(TAG, "mBillingClient.isReady()");
            if (executeOnConnection != null) {
                BillingResult result_OK = BillingResult.newBuilder().setDebugMessage("OK").setResponseCode(BillingClient.BillingResponseCode.OK).build();
                executeOnConnection.run(result_OK);
            }
            return;
        } else {
            // Otherwise the task runs later, from onBillingSetupFinished, with the real setup
            // result, which may be a failure code.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    Log.i(TAG, "mBillingClient onBillingSetupFinished");
                    if (executeOnConnection != null) {
                        executeOnConnection.run(billingResult);
                    }
                }
                // A disconnect is not reported to any pending task; the next call here finds the
                // client not ready and starts a new connection.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }


    @Override
    protected void buyProduct(String productID, int productType) {
        // A second purchase is refused while the flag is set, and it is reported through
        // onPayFailed.
        if (inPurchasing()) {
            LogUtil.i(TAG, "Already in precess");
            onPayFailed(PaymentStatusCode.INAPP_INPROGRESS_ERROR, "An order already exists that is being processed.");
            return;
        }
        // This is the outer startPurchase, which only sets the flag; the same name inside
        // launchPurchase's task launches the billing flow.
        startPurchase();
        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult setupBillingResult) {
                Log.i(TAG, "ConnectionTask result : " + setupBillingResult.getResponseCode() + " | " + setupBillingResult.getDebugMessage());
                // orderInfo and paymentResult belong to the base class; if either is null when the
                // connection finishes, the task returns without reporting anything.
                if (orderInfo == null || paymentResult == null) {
                    return;
                }
                // A failed connection is reported directly with status "2" and the setup's debug
                // message.
                if (setupBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    paymentResult.setErrorCode(PaymentStatusCode.INVENTORY_FAILED + "");
                    paymentResult.setErrorDesc(setupBillingResult.getDebugMessage());
                    paymentResult.setStatus("2");
                    payCallback.onPaymentResult(paymentResult);
                    return;
                }
                try {
                    // Queries details for just the order's product id, with the order's type
                    // mapped to a Play SKU type.
                    querySkuDetailsAsync(orderInfo.getType(), Collections.singletonList(orderInfo.getProduct_id()),
                            new IExecuteAfterQuerySkuDetails() {
                                // The callback keeps its arguments in fields so that the
                                // no-argument run below can read them.
                                BillingResult billingResult;
                                List<SkuDetails> list;

                                @Override
                                public void run(BillingResult billingResult, List<SkuDetails> list) {
                                    Log.i(TAG, "QuerySkuDetails Result == " + billingResult.getResponseCode() + " | " + billingResult.getDebugMessage());
                                    this.billingResult = billingResult;
                                    this.list = list;
                                    run();
                                }

                                // Re-checks the order state, since the query answers
                                // asynchronously and the order may be gone by then.
                                void run() {
                                    if (orderInfo == null || paymentResult == null) {
                                        return;
                                    }
                                    try {
                                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                                            onPayFailed(PaymentStatusCode.INVENTORY_SKU_NOTFOUND, "Query inventory failed.");
                                        } else {
                                            // Cleared first so that a SKU from an earlier purchase
                                            // cannot be reused when this query finds no match.
                                            skuDetails = null;
                                            for (SkuDetails itemInfo : list) {
                                                String sku = itemInfo.getSku();
                                                LogUtil.print("sku >> " + sku);
                                                // Ids are compared exactly; if several entries
                                                // match, the last one wins.
                                                if (orderInfo.getProduct_id().equals(sku)) {
                                                    skuDetails = itemInfo;
                                                }
                                            }
                                            if (skuDetails == null) {
                                                Log.i(TAG, "Google sku not found. Payment cancelled.");
                                                onPayFailed(PaymentStatusCode.INVENTORY_SKU_NOTFOUND, "Google sku not found. Payment cancelled.");
                                            } else {
                                                // Price is kept in hundredths of the currency unit,
                                                // and the integer division happens before rounding:
                                                // 4,990,000 micros gives 499, and 4,995,000 also
                                                // gives 499.
                                                int price = Math.round(skuDetails.getPriceAmountMicros() / 10000);
                                                String currencyCode = skuDetails.getPriceCurrencyCode();
                                                orderInfo.setPrice(price);
                                                orderInfo.setCurrency_code(currencyCode);
                                                paymentResult.price = price;
                                                paymentResult.currency = currencyCode;
                                                // A false result from orderRegist is reported as a
                                                // client request error, which also clears the
                                                // purchase flag.
                                                if (!orderRegist()) {
                                                    onPayFailed(PaymentStatusCode.CLIENT_REQUEST_ERROR, "order register not execute");
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Relies on buyProduct's query having stored skuDetails; payActivity, productID, productType
     * and payload are not read here.
     */
    @Override
    protected void startPayFlow(Activity payActivity, String productID, int productType, String payload) {
        launchPurchase(skuDetails);

    }

    /**
     * Launch the purchase flow, consuming an owned purchase of the same sku first
     */
    private void launchPurchase(SkuDetails skuDetails) {
        // The skuDetails used in the task below is this parameter, which shadows the field;
        // startPayFlow passes the field's value.
        Log.i(TAG, "launchPurchase");
        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult billingResult) {
                Log.i(TAG, "IExcuteAfterConnectionTask");
                // Same guard as in buyProduct: with no current order the task does nothing.
                if (orderInfo == null || paymentResult == null) {
                    return;
                }
                // Connection failure is reported directly with status "2" and the response code in
                // the description.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK");
                    paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_FAILED + "");
                    paymentResult.setErrorDesc("launch purchase fail. error : " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    paymentResult.setStatus("2");
                    payCallback.onPaymentResult(paymentResult);
                    return;
                }
                Purchase.PurchasesResult query = null;
                // Only in-app orders look for an owned copy of the SKU; for subscriptions query
                // stays null and the flow launches at once.
                if (BillingClient.SkuType.INAPP.equalsIgnoreCase(orderInfo.getType())) {
                    query = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                }
                if (query != null && query.getPurchasesList() != null && !query.getPurchasesList().isEmpty()) {
                    for (Purchase purchase : query.getPurchasesList()) {
                        // SKU ids are matched ignoring case, and only the first matching purchase
                        // is handled because of the return below.
                        if (skuDetails.getSku().equalsIgnoreCase(purchase.getSku())) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // A purchased copy is recorded as an unmatched order using the
                                // current order's price data before it is consumed.
                                saveMissPurchase(orderInfo.getBase_price(), orderInfo.getPrice(), orderInfo.getCurrency_code(), BillingClient.SkuType.INAPP, purchase);
                            }
                            // The owned copy is consumed whatever its state, so the same SKU can
                            // be bought again.
                            consumePurchase(purchase, orderInfo.getType(), new IExcuteAfterConsume() {
                                @Override
                                public void run(BillingResult billingResult) {
                                    if (orderInfo == null || paymentResult == null) {
                                        return;
                                    }
                                    // DEVELOPER_ERROR from the consume is reported as an order
                                    // still being processed; any other result, including other
                                    // failures, goes on to launch.
                                    if (BillingClient.BillingResponseCode.DEVELOPER_ERROR == billingResult.getResponseCode()) {
                                        paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_FAILED + "");
                                        paymentResult.setErrorDesc("An order is already being processed, please try again in a few minutes");
                                        paymentResult.setStatus("2");
                                        payCallback.onPaymentResult(paymentResult);
                                    } else {
                                        // Resolves to this task's own startPurchase below, which
                                        // launches the billing flow, not the outer method that
                                        // sets the flag.
                                        startPurchase();
                                    }
                                }
                            });
                            return;
                        }
                    }
                }
                // Reached when there is no owned copy of the SKU, or for subscriptions.
                startPurchase();
            }

            // Builds the flow params and launches the Play purchase screen; the result comes back
            // through onPurchasesUpdated.
            private void startPurchase() {
                if (orderInfo == null || paymentResult == null) {
                    return;
                }
                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                billingFlowParamsBuilder.setSkuDetails(skuDetails);
                // The local order id goes in as the account identifier so handlePurchase and
                // saveMissPurchase can link the purchase back to this order.
                billingFlowParamsBuilder.setObfuscatedAccountId(orderInfo.getP_order_id());
                // Only payloads shorter than 64 characters are attached: a 63-character payload is
                // sent, while one of 64 or more is logged and left out.
                if (orderInfo.getPayload().length() < 64) {
                    billingFlowParamsBuilder.setObfuscatedProfileId(orderInfo.getPayload());
                } else {
                    LogUtil.e("The developer payload is limited to 64 characters");
                }
                final BillingFlowParams flowParams = billingFlowParamsBuilder.build();
                // launchBillingFlow is called on the UI thread, because the connection callbacks
                // may arrive on another thread.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Readiness is checked again on the UI thread, since the connection
                            // may have dropped between the post and its run.
                            if (mBillingClient != null && mBillingClient.isReady()) {
                                mBillingClient.launchBillingFlow(activity, flowParams);
                            } else {
                                paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_FAILED + "");
                                paymentResult.setErrorDesc("launch purchase fail. error : BillingClient is not connected");
                                paymentResult.setStatus("2");
                                payCallback.onPaymentResult(paymentResult);
                            }
                        }
                    });
                } else {
                    // With no activity there is nothing to launch from, so the failure is reported
                    // at once.
                    paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_FAILED + "");
                    paymentResult.setErrorDesc("launch purchase fail. error : Activity is null");
                    paymentResult.setStatus("2");
                    payCallback.onPaymentResult(paymentResult);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
        // Updates that arrive when no order is in progress are dropped, including purchases made
        // outside this flow.
        if (orderInfo == null || paymentResult == null) {
            return ;
        }
        // On success every purchase in the update is handled against the single current order.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                handlePurchase(purchase, orderInfo, paymentResult, payCallback);
            }
        } else if (paymentResult != null && payCallback != null) {
            // Any other result, cancellation included, is reported directly with status "2", not
            // through onPayFailed.
            paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_FAILED + "");
            // USER_CANCELED gets a fixed text; other codes show the number and the library's debug
            // message.
            paymentResult.setErrorDesc("Error purchasing: " + (BillingClient.BillingResponseCode.USER_CANCELED == billingResult.getResponseCode() ? "User canceled" : (billingResult.getResponseCode() + " " + billingResult.getDebugMessage())));
            paymentResult.setStatus("2");
            payCallback.onPaymentResult(paymentResult);
        }
        LogUtil.print("GooglePay>>> onPurchasesUpdated end");
    }

    /**
     * The public key comes from the app's configuration; the check is delegated to
     * Security.verifyPurchase over the purchase's original JSON and signature.
     */
    private boolean verifyPurchase(Purchase purchase) {
        String base64PublicKey = FTPConfig.getInstance(WELVIMEX.appContext).getFTP().getGooglePublicKey();
        return Security.verifyPurchase(base64PublicKey, purchase.getOriginalJson(), purchase.getSignature());
    }

    private void handlePurchase(Purchase purchase, FtOrder orderInfo, PaymentResult paymentResult, IabCallBack payCallback) {
        // The order, result and callback come in as arguments so they can be handed on to
        // VerifyAfterConsume.
        if (orderInfo == null || paymentResult == null) {
            LogUtil.e("handle purchase error：orderInfo or paymentResult is null");
            return;
        }
        if (purchase == null) {
            onPayFailed(PaymentStatusCode.PAYMENT_PURCHASE_ISNULL, "google purchase return order is null");
            return;
        }
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String googleOrderId = accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId();
        // A purchase carrying a different order id belongs to another order: it is only recorded
        // and this order is left untouched. A purchase with no account id is treated as belonging
        // to this order.
        if(googleOrderId != null && !googleOrderId.equals(orderInfo.getP_order_id())){
            saveMissPurchase(orderInfo.getBase_price(), orderInfo.getPrice(), orderInfo.getCurrency_code(), "", purchase);
            return;
        }

        // Play's token and order id are copied onto both the result and the local order before the
        // state is examined, so they are saved in every branch.
        paymentResult.setGooglePurchaseToken(purchase.getPurchaseToken());
        paymentResult.orderID = purchase.getOrderId();
        orderInfo.setC_order_id(purchase.getOrderId());
        orderInfo.setC_original_json(purchase.getOriginalJson());
        orderInfo.setC_token(purchase.getPurchaseToken());
        // Local status codes used here: "1" paid, "6" pending, "2" failed.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED: {
                // 验签
                if (verifyPurchase(purchase)) {
                    LogUtil.print("Google purchase verifyPurchase success");
                    orderInfo.setStatus("1");
                    // The success result is reported first, so that it can't overwrite a verify
                    // outcome that arrives early. Consume or acknowledge then starts, and its
                    // later outcome reaches payCallback through VerifyAfterConsume.
                    onPayResult("1", PaymentStatusCode.PAYMENT_SUCCESS, "Purchase successful.");
                    // Subscriptions are acknowledged and in-app items consumed; the outcome
                    // reaches payCallback through VerifyAfterConsume.
                    this.consumePurchase(purchase, orderInfo.getType(), new VerifyAfterConsume(paymentResult, payCallback));
                } else {
                    // A failed signature check leaves the purchase neither consumed nor
                    // acknowledged.
                    LogUtil.print("Google purchase verifyPurchase fail");
                    orderInfo.setStatus("2");
                    onPayFailed(PaymentStatusCode.ORDER_VERIFY_SIGNATURE_ERROR, "Purchase signature error");
                }
                break;
            }
            case Purchase.PurchaseState.PENDING: {
                orderInfo.setStatus("6");
                // Pending purchases are reported with status "6" and are not consumed here.
                onPayResult("6", PaymentStatusCode.PAYMENT_PENDING, "Purchase state error ：" + purchase.getPurchaseState());
                break;
            }
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
            default: {
                orderInfo.setStatus("2");
                onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "Purchase state error ：" + purchase.getPurchaseState());
                break;
            }
        }
        // Saved after every state branch, but not on the early returns above.
        orderInfo.save2db();
    }


    /**
     * 消耗 或 确认订阅交易
     */
    private void consumePurchase(Purchase purchase, String skuType, IExcuteAfterConsume executeAfterConsume) {
        // Subscriptions are acknowledged rather than consumed, because consuming would end the
        // entitlement; the callback receives the final result exactly once.
        Log.i(TAG, "consumePurchase");
        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult billingResult) {
                // A failed connection is passed straight to the callback as if the consume had
                // failed.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "consumePurchase start service fail: " + billingResult.getResponseCode() + " | " + billingResult.getDebugMessage());
                    if (executeAfterConsume != null) {
                        executeAfterConsume.run(billingResult);
                    }
                } else {
                    // Only unacknowledged subscriptions are acknowledged; every other case, an
                    // already acknowledged subscription included, goes to consumeAsync.
                    if (BillingClient.SkuType.SUBS.equalsIgnoreCase(skuType) && !purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                if (executeAfterConsume != null) {
                                    executeAfterConsume.run(billingResult);
                                }
                            }
                        });
                    } else {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                                LogUtil.print("GooglePay>>> onConsumeResponse = outToken=" + outToken);
                                if (executeAfterConsume != null) {
                                    executeAfterConsume.run(billingResult);
                                }
                            }
                        };
                        mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
                    }
                }

            }
        });
    }

    /**
     * 查询商品信息
     */
    private void querySkuDetailsAsync(String type, List<String> skuList, IExecuteAfterQuerySkuDetails executeAfterQuerySkuTask) {
        // Needs mBillingClient to exist, so it is only called from inside connection tasks.
        SkuDetailsParams.Builder queryparams = SkuDetailsParams.newBuilder();
        // The type is mapped again here, so callers may pass "2", "subs" or "inapp".
        queryparams.setSkusList(skuList).setType(convertProductType(type));
        mBillingClient.querySkuDetailsAsync(queryparams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                Log.i(TAG, "onQueryInventoryFinished");
                if (executeAfterQuerySkuTask != null) {
                    executeAfterQuerySkuTask.run(billingResult, list);
                }
            }
        });
    }

    private void startPurchase() {
        // Only the flag changes here; the billing flow is launched elsewhere.
        inProcess = true;
    }

    /**
     * Public so callers can check for a running purchase before starting another.
     */
    public boolean inPurchasing() {
        return inProcess;
    }

    private void endPurchase() {
        inProcess = false;
    }

    @Override
    public String getPlatform() {
        return "Google";
    }

    @Override
    public int getPlatformCode() {
        return 1;
    }

    /**
     * Single-type product lookup. The callback gets a map keyed by SKU, empty when the Play query
     * fails, and onFailed only when the id list is empty or the connection fails.
     */
    public void getProductInfo(Activity activity, List<String> inappItemIds, String itemType, GetProductsCallback getProductsCallback) {
        // The given activity replaces the shared one; it is only used to build the client if none
        // exists yet.
        this.activity = activity;
        try {
            LogUtil.print("getProductItemsInfo >> inappItemIds: \n" + new JSONArray(inappItemIds).toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (inappItemIds != null) {
            // List.remove(Object) removes only the first match and changes the caller's list, so
            // ["a", "", ""] still keeps one "".
            inappItemIds.remove(null);
            inappItemIds.remove("");
        }
        if (inappItemIds == null || inappItemIds.isEmpty()) {
            getProductsCallback.onFailed();
            return;
        }
        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult setupBillingResult) {
                Log.i(TAG, "GetProduckTask connection result : " + setupBillingResult.getResponseCode() + " | " + setupBillingResult.getDebugMessage());
                if (setupBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    getProductsCallback.onFailed();
                    return;
                }
                // itemType is converted here and again inside querySkuDetailsAsync; both give the
                // same SKU type.
                querySkuDetailsAsync(convertProductType(itemType), inappItemIds, new IExecuteAfterQuerySkuDetails() {
                    @Override
                    public void run(BillingResult billingResult, List<SkuDetails> list) {
                        Log.i(TAG, "querySkuDetailsAsync  IAPP result : " + billingResult.getResponseCode() + " | " + billingResult.getDebugMessage());
                        Map<String, PayProduct> payProductMap = new HashMap<>();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (SkuDetails skuDetails : list) {
                                if (skuDetails == null) {
                                    continue;
                                }
                                PayProduct product = new PayProduct();
                                product.setProductId(skuDetails.getSku());
                                // Price in whole currency units as a decimal string: 4,990,000
                                // micros gives "4.99".
                                product.setPrice(skuDetails.getPriceAmountMicros() / 1000000.0 + "");
                                product.setCurrency(skuDetails.getPriceCurrencyCode());
                                product.setDesc(skuDetails.getDescription());
                                product.setTitle(skuDetails.getTitle());
                                product.setCurrencySymbol(skuDetails.getPrice());
                                payProductMap.put(product.getProductId(), product);
                            }
                        }
                        // Called in every case, with an empty map when the query failed.
                        getProductsCallback.onProductsInfo(payProductMap);
                    }
                });
            }
        });

    }

    /**
     * Two-type lookup with no empty check: empty or null lists are skipped inside GetProduckTask,
     * which then returns an empty map.
     */
    public void getProductInfo(Activity activity, List<String> inappItemIds, List<String> subsItemIds, GetProductsCallback getProductCallback) {
        this.activity = activity;
        try {
            LogUtil.print("getProductItemsInfo >> inappItemIds: \n" + new JSONArray(inappItemIds).toString(4));
            LogUtil.print("getProductItemsInfo >> subsItemIds: \n" + new JSONArray(subsItemIds).toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same cleanup as the single-type lookup: only the first null and the first "" are removed
        // from each list.
        if (inappItemIds != null) {
            inappItemIds.remove(null);
            inappItemIds.remove("");
        }
        if (subsItemIds != null) {
            subsItemIds.remove(null);
            subsItemIds.remove("");
        }
        startServiceConnection(new GetProduckTask(activity, inappItemIds, subsItemIds, getProductCallback));
    }

    @Override
    protected void onVerifyFailed(int errCode, String errMsg) {
        super.onVerifyFailed(errCode, errMsg);
        endPurchase();
    }

    @Override
    protected void onVerifyFailed(PaymentResult result) {
        super.onVerifyFailed(result);
        endPurchase();
    }

    @Override
    protected void verifyFailed(ArrayList<PaymentResult> results, String errorCode, String message, ListVerifyCallback listVerifyCallback) {
        super.verifyFailed(results, errorCode, message, listVerifyCallback);
        endPurchase();
    }

    /**
     * Each failure override calls the base handler first and then clears the purchase flag so that
     * a new purchase can begin.
     */
    @Override
    protected void onPayFailed(int errCode, String errMsg) {
        super.onPayFailed(errCode, errMsg);
        endPurchase();
    }

    @Override
    protected void onPayFailed(String errCode, String errMsg) {
        super.onPayFailed(errCode, errMsg);
        endPurchase();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        LogUtil.print("GooglePay>>> onActivityCreated=" + activity.getLocalClassName());
        // The Play purchase screen runs in the library's proxy activity, so its creation marks a
        // purchase as in progress.
        if ("com.android.billingclient.api.ProxyBillingActivity".equals(activity.getLocalClassName())) {
            startPurchase();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtil.print("GooglePay>>> onActivityDestroyed=" + activity.getLocalClassName());
        // Closing that screen clears the flag whatever the payment outcome was.
        if ("com.android.billingclient.api.ProxyBillingActivity".equals(activity.getLocalClassName())) {
            endPurchase();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Google 支付的查询付款商品信息
     */
    class GetProduckTask implements IExcuteAfterConnectionTask {
        /**
         * Snapshot of the lookup arguments, used when the connection finishes.
         */
        Activity activity = null;
        List<String> inappItemIds;
        List<String> subsItemIds;
        GetProductsCallback productCallback;

        GetProduckTask(Activity activity, List<String> inappItemIds, List<String> subsItemIds, GetProductsCallback productCallback) {
            this.activity = activity;
            this.inappItemIds = inappItemIds;
            this.subsItemIds = subsItemIds;
            this.productCallback = productCallback;
        }

        @Override
        public void run(BillingResult setupBillingResult) {
            Log.i(TAG, "GetProduckTask connection result : " + setupBillingResult.getResponseCode() + " | " + setupBillingResult.getDebugMessage());
            // A failed connection calls onFailed, and neither query runs.
            if (setupBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                productCallback.onFailed();
                return;
            }
            // 在子线程中等待 inapp 和 subs 两次查询完成
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Counts the two queries; a type with no ids counts down at once, so await
                    // returns after the last real answer.
                    CountDownLatch response = new CountDownLatch(2);
                    Map<String, PayProduct> payProductMap = new HashMap<>();
                    // The in-app and subscription results go into one map; a SKU present in both
                    // keeps the entry written last.
                    if (inappItemIds != null && inappItemIds.size() > 0) {
                        querySkuDetailsAsync("inapp", inappItemIds, new IExecuteAfterQuerySkuDetails() {
                            @Override
                            public void run(BillingResult billingResult, List<SkuDetails> list) {
                                Log.i(TAG, "querySkuDetailsAsync  IAPP result : " + billingResult.getResponseCode() + " | " + billingResult.getDebugMessage());
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (SkuDetails skuDetails : list) {
                                        if (skuDetails == null) {
                                            continue;
                                        }
                                        PayProduct product = new PayProduct();
                                        product.setProductId(skuDetails.getSku());
                                        product.setPrice(skuDetails.getPriceAmountMicros() / 1000000.0 + "");
                                        product.setCurrency(skuDetails.getPriceCurrencyCode());
                                        product.setDesc(skuDetails.getDescription());
                                        product.setTitle(skuDetails.getTitle());
                                        product.setCurrencySymbol(skuDetails.getPrice());
                                        payProductMap.put(product.getProductId(), product);
                                    }
                                }
                                response.countDown();
                            }
                        });
                    } else {
                        response.countDown();
                    }
                    if (subsItemIds != null && subsItemIds.size() > 0) {
                        querySkuDetailsAsync("subs", subsItemIds, new IExecuteAfterQuerySkuDetails() {
                            @Override
                            public void run(BillingResult billingResult, List<SkuDetails> list) {
                                Log.i(TAG, "querySkuDetailsAsync  SUBS result : " + billingResult.getResponseCode() + " | " + billingResult.getDebugMessage());
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (SkuDetails skuDetails : list) {
                                        if (skuDetails == null) {
                                            continue;
                                        }
                                        PayProduct product = new PayProduct();
                                        product.setProductId(skuDetails.getSku());
                                        product.setPrice(skuDetails.getPriceAmountMicros() / 1000000.0 + "");
                                        product.setCurrency(skuDetails.getPriceCurrencyCode());
                                        product.setDesc(skuDetails.getDescription());
                                        product.setTitle(skuDetails.getTitle());
                                        product.setCurrencySymbol(skuDetails.getPrice());
                                        payProductMap.put(product.getProductId(), product);
                                    }
                                }
                                response.countDown();
                            }
                        });
                    } else {
                        response.countDown();
                    }
                    try {
                        // Waiting happens on this worker thread so the connection callback is not
                        // blocked.
                        response.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Runs on the worker thread; after an interrupt it still delivers whatever has
                    // been collected so far.
                    productCallback.onProductsInfo(payProductMap);
                }
            }).start();
        }
    }

    /**
     * Final step after a successful signature check: forwards the consume or acknowledge outcome
     * to the payment callback.
     */
    class VerifyAfterConsume implements IExcuteAfterConsume {
        PaymentResult paymentResult;
        IabCallBack payCallback;

        public VerifyAfterConsume(PaymentResult result, IabCallBack payCallback) {
            this.paymentResult = result;
            this.payCallback = payCallback;
        }

        @Override
        public void run(BillingResult billingResult) {
            if (paymentResult == null) {
                return;
            }
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // This is the inherited no-argument verifyPurchase, not the signature check in
                // this class, which takes a Purchase.
                verifyPurchase();
            } else {
                Log.i(TAG, "Error while consuming: " + billingResult.getResponseCode() + " | " + billingResult.getDebugMessage());
                paymentResult.setErrorCode(PaymentStatusCode.ORDER_CONSUME_FAILED + "");
                paymentResult.setErrorDesc("Error while consuming: " + billingResult.getResponseCode() + " | " + billingResult.getDebugMessage());
                // Status "3" marks a paid order whose consume or acknowledge failed, and it goes
                // through onOrderVerifyResult rather than onPaymentResult.
                paymentResult.setStatus("3");
                payCallback.onOrderVerifyResult(paymentResult);
            }
        }
    }


    interface IExcuteAfterConnectionTask {
        /**
         * Receives the connection result; startServiceConnection calls it once per request, unless
         * the connection is lost before setup finishes.
         */
        void run(BillingResult billingResult);
    }

    interface IExecuteAfterQuerySkuDetails {
        /**
         * Receives the raw Play result; the list may be null when the query fails.
         */
        void run(BillingResult billingResult, List<SkuDetails> list);
    }

    interface IExcuteAfterConsume {
        /**
         * Receives the consume or acknowledge result, or the connection failure that stopped it.
         */
        void run(BillingResult billingResult);
    }

    /**
     * 查询Subscriptions
     */
    public interface QueryPurchasesCallback {
        /**
         * Gets the owned subscriptions, or null when there are none or the query could not run; it
         * never gets an empty list.
         */
        void onResult(List<Purchase> purchases);
    }

    public void querySubsPurchases(QueryPurchasesCallback queryPurchasesCallback) {
        // Runs after the connection is ready and reads the owned subscriptions directly from the
        // client.
        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult query = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // An empty list is turned into null, so callers only have to check for null.
                    if (query != null && query.getPurchasesList() != null && !query.getPurchasesList().isEmpty()) {
                        queryPurchasesCallback.onResult(query.getPurchasesList());
                    } else {
                        queryPurchasesCallback.onResult(null);
                    }
                } else {
                    queryPurchasesCallback.onResult(null);
                }
            }
        });
    }

}
