/*
 * Connects the shared payment base class to Huawei in-app purchases. It checks that the purchase
 * environment is ready, looks up product prices, opens the checkout screen, verifies and consumes
 * the result, and re-reads owned purchases to record and consume them. Most calls are asynchronous
 * and report back through HMS task listeners or small listener interfaces, so results arrive later
 * on callbacks rather than as return values. The tri-state flag isEnvReady gates the store queries
 * and purchases, and it becomes known only after the check started in init, or a login resolution,
 * finishes. Two activity request codes route returning screens into onActivityResult, which
 * updates orderInfo and paymentResult, reports through payCallback or onPayFailed, and saves the
 * order.
 */
package com.welvimex.www.huaweiPay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.welvimex.www.WELVIMEX;
import com.welvimex.www.logical.AFtPaySDK;
import com.welvimex.www.logical.IActivityCallbackListener;
import com.welvimex.www.logical.PaymentStatusCode;
import com.welvimex.www.models.FTPConfig;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.utils.LogUtil;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered in init as an activity callback listener, so screens started with its two request
 * codes hand their results to onActivityResult.
 */
public class HuaweiSDK extends AFtPaySDK implements IActivityCallbackListener {
    private static String TAG = "FTHuaweiPay";
    private IapClient iapClient;
    /**
     * Request codes keep the login screen started by the readiness check (6666) apart from the
     * checkout screen (6667) when both return through onActivityResult.
     */
    private static int ActivityRequestCode_EnvReady = 6666;
    private static int ActivityRequestCode_Purchase = 6667;

    /**
     * Three states: null while the readiness check has not answered, true once it succeeds or
     * login returns code 0, false when it fails; the guards below reject null and false with
     * separate messages.
     */
    private Boolean isEnvReady = null;
    /**
     * Set when readiness failed because the account was not logged in; buyProduct then restarts
     * the check, and a login result with code 0 clears it.
     */
    private boolean isAccountWaitLogin = false;

    @Override
    public boolean init(Activity activity) {
        // Stops early when the base class refuses to start; the client and listener are set up
        // only after it accepts.
        if (!super.init(activity)) return false;
        iapClient = Iap.getIapClient(activity);
        WELVIMEX.addActivityCallbackListener(this);
        // Starts the asynchronous readiness check; init returns true before it answers, so
        // isEnvReady is still null right after.
        isEnvReady(activity);
        return true;
    }

    @Override
    public boolean isSdkValid() {
        // Any Throwable, such as a linkage error when the HMS IAP library is absent from the app,
        // makes this return false.
        try {
            Class.forName(Iap.class.getName());
            return true;
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    /**
     * Accepts either a number as text or the word subs. Example: "4" parses and maps to 2, "3" to
     * 1, "subs" fails to parse and returns 2, and any other word returns 0.
     */
    public static int convertProductType(String type) {
        try {
            int typeInt = Integer.parseInt(type);
            return convertProductType(typeInt);
        }catch (NumberFormatException e) {
            e.printStackTrace();
            if (type.equals("subs")) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Asks HMS whether purchases can be made here and records the answer in isEnvReady; a success
     * also sweeps leftover owned purchases.
     */
    public void isEnvReady(final Activity activity) {
        iapClient.isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                // A successful check is the first moment store queries pass their guards, so
                // leftover purchases are handled right here.
                isEnvReady = true;
                LogUtil.i(TAG, "huawei isEnvReady true ");
                dealMissOrders();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Determine whether the exception is IapApiException.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    // 60050: account not logged in
                    if(status.getStatusCode() == 60050) {
                        // Remembered so that a later buyProduct starts the check again once the
                        // user may have logged in.
                        isAccountWaitLogin = true;
                        // Without a resolution nothing is launched and isEnvReady is left as it
                        // was.
                        if(status.hasResolution()) {
                            try {
                                // Opens the login screen; its result is handled in
                                // onActivityResult under the EnvReady request code.
                                status.startResolutionForResult(activity, ActivityRequestCode_EnvReady);
                            }catch (IntentSender.SendIntentException exp) {
                                isEnvReady = false;
                                LogUtil.i(TAG, "huawei isEnvReady false, start login SendIntentException: " + exp.getMessage());
                            }catch (Exception exp) {
                                isEnvReady = false;
                                LogUtil.i(TAG, "huawei isEnvReady false, start login exception: " + exp.getMessage());
                            }
                        }
                    }else if(status.getStatusCode() == 60054) {
                        // Any other API status code apart from these two leaves isEnvReady
                        // unchanged.
                        isEnvReady = false;
                        LogUtil.i(TAG, "huawei isEnvReady false, not supported area");
                    }
                } else {
                    isEnvReady = false;
                    LogUtil.i(TAG, "huawei isEnvReady false exception: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Handles the two screens this class starts; other request codes fall through with no effect.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityRequestCode_EnvReady) {
            LogUtil.i(TAG, "huawei isEnvReady resolution result " + requestCode);
            if (data != null) {
                int returnCode = IapClientHelper.parseRespCodeFromIntent(data);
                // Only a return code of 0 counts as a completed login; any other code, or missing
                // data, leaves the account waiting and the flag as it was.
                if (returnCode == 0) {
                    isAccountWaitLogin = false;
                    isEnvReady = true;
                    int country = IapClientHelper.parseCarrierIdFromIntent(data);
                    dealMissOrders();
                }
            }
        }else if (requestCode == ActivityRequestCode_Purchase) {
            LogUtil.i(TAG, "huawei pay activity finish");
            // A missing intent fails the payment and returns before the order is saved to the
            // database.
            if (data == null) {
                LogUtil.i(TAG, "huawei pay onActivityResult data is null");
                onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "activity result data is null");
                return;
            }
            PurchaseResultInfo purchaseResultInfo = iapClient.parsePurchaseResultInfoFromIntent(data);
            LogUtil.i(TAG, "huawei pay purchaseResultInfo.getReturnCode() " + purchaseResultInfo.getReturnCode());
            // Raw purchase JSON; it is parsed here and also stored on the order as the original
            // record.
            String jsStr = purchaseResultInfo.getInAppPurchaseData();
            InAppPurchaseData inAppPurchaseDataBean = null;
            String purchaseToken = "";
            String orderId = "";
            String developerPayload = "";
            String subscriptionId = "";
            int kind = -1;

            // If parsing throws, the empty strings and kind -1 set above stay in place, and the
            // switch below still runs on the return code.
            try {
                inAppPurchaseDataBean = new InAppPurchaseData(jsStr);
                purchaseToken = inAppPurchaseDataBean.getPurchaseToken();
                orderId = inAppPurchaseDataBean.getOrderID();
                subscriptionId = inAppPurchaseDataBean.getSubscriptionId();
                kind = inAppPurchaseDataBean.getKind();
                developerPayload = inAppPurchaseDataBean.getDeveloperPayload();

                paymentResult.googlePurchaseToken = purchaseToken;
                // kind 2 is a subscription
                if (kind == 2) {
                    // Subscriptions are tracked by subscription id and other kinds by order id;
                    // saveMissPurchase makes the same choice.
                    orderInfo.setC_order_id(subscriptionId);
                    paymentResult.orderID = subscriptionId;
                }else {
                    orderInfo.setC_order_id(orderId);
                    paymentResult.orderID = orderId;
                }
                orderInfo.setC_token(purchaseToken);
                orderInfo.setC_original_json(jsStr);

                LogUtil.i(TAG, "huawei pay result orderId " + orderId + " | subscriptionId " + subscriptionId);
            }catch (Exception e) {
                LogUtil.i(TAG, "huawei pay result json exception " + e.getMessage());
                e.printStackTrace();
            }
            // Return code 0 is a paid purchase, 60000 is reported as a user cancel, 60051 and -1
            // also trigger a sweep of owned purchases, and every code but 0 and 60051 marks the
            // order status "2".
            switch (purchaseResultInfo.getReturnCode()) {
                case 0:
                    // The payload was written by createPurchaseIntent as order id, comma, extra
                    // data. Example: "A123,vip" gives order "A123" and payload "vip"; an empty
                    // payload gives "" for both.
                    String[] strs = this.parsePayload(developerPayload);
                    String orderStr = strs[0];
                    String payloadStr = strs[1];

                    // A purchase whose payload order id differs from the current order belongs to
                    // another order, so it is stored as a missed purchase instead of completing
                    // this one.
                    if(!orderStr.equals(orderInfo.getP_order_id())) {
                        saveMissPurchase(inAppPurchaseDataBean, jsStr);
                        onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "order not match");
                        break;
                    }
                    orderInfo.setStatus("1");
                    paymentResult.status = "1";
                    // Checks the signed purchase data before anything is reported as paid; a false
                    // result fails the payment with a signature error.
                    boolean success = verifyPurchase(purchaseResultInfo);
                    if(success) {
                        // Reported before verification starts, so the payment result can't carry
                        // the verify outcome.
                        payCallback.onPaymentResult(paymentResult);
                        // kind 0 is a consumable
                        if (kind == 0) {
                            // Consumables are consumed first so they can be bought again; the
                            // inherited verifyPurchase step runs only after the consume succeeds,
                            // and a consume failure goes to onVerifyFailed instead.
                            consumeOwnedPurchase(purchaseToken, new IConsumeOwnedPurchaseListener() {
                                @Override
                                public void onConsume(ConsumeOwnedPurchaseResult result) {
                                    verifyPurchase();
                                }

                                @Override
                                public void onFailed(int errCode, String errMsg) {
                                    onVerifyFailed(PaymentStatusCode.ORDER_CONSUME_FAILED, "consume purchase fail " + errCode + " " + errMsg);
                                }
                            });
                        }else {
                            // Other kinds stay owned and go straight to the inherited verification
                            // step.
                            verifyPurchase();
                        }
                    }else {
                        onPayFailed(PaymentStatusCode.ORDER_VERIFY_SIGNATURE_ERROR, "Purchase signature error");
                    }
                    break;
                case 60051:
                    orderInfo.setStatus("7");
                    // Status "7" is paired with PAYMENT_PENDING, and the sweep below saves and
                    // consumes whatever owned purchases it finds.
                    onPayResult("7", PaymentStatusCode.PAYMENT_PENDING, "Purchase state error ：" + purchaseResultInfo.getReturnCode());
                    dealMissOrders();
                    break;
                case 60000:
                    orderInfo.setStatus("2");
                    onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "user cancel");
                    break;
                case -1:
                    orderInfo.setStatus("2");
                    onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "Purchase state error ：" + purchaseResultInfo.getReturnCode());
                    dealMissOrders();
                    break;
                default:
                    orderInfo.setStatus("2");
                    onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "Purchase state error ：" + purchaseResultInfo.getReturnCode());
                    break;
            }
            // Reached after every case once the intent held data, so the order's final status and
            // purchase fields are written out.
            orderInfo.save2db();
        }
    }

    /**
     * Takes the signed JSON, its signature and the key from FTPConfig's getGooglePublicKey, and
     * hands them to Security.doCheck; the overload taking an algorithm is used only when the
     * result names one.
     */
    private boolean verifyPurchase(PurchaseResultInfo purchaseResultInfo) {
        String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
        String sign = purchaseResultInfo.getInAppDataSignature();
        String signatureAlgorithm = purchaseResultInfo.getSignatureAlgorithm();
        String pk = FTPConfig.getInstance(WELVIMEX.appContext).getFTP().getGooglePublicKey();
        boolean check = true;
        if (TextUtils.isEmpty(signatureAlgorithm)) {
            check = Security.doCheck(inAppPurchaseData, sign, pk);
        }else {
            check = Security.doCheck(inAppPurchaseData, sign, pk, signatureAlgorithm);
        }
        return check;
    }

    /**
     * Purchase entry: needs a confirmed environment, rejects products already owned for non-zero
     * price types, then moves on to the price lookup.
     */
    @Override
    protected void buyProduct(final String productId, int productType) {
        // The check it restarts is asynchronous, so the guards just below still read the flag as
        // it was before this call; its outcome only affects later calls.
        if (isAccountWaitLogin) isEnvReady(activity);
        if (isEnvReady == null) {
            onPayFailed(PaymentStatusCode.INIT_ERROR, "not sure env ready");
            return;
        }else if (!isEnvReady) {
            onPayFailed(PaymentStatusCode.INIT_ERROR, "env not ready");
            return;
        }
        // Price type 0 skips the ownership check; for the other price types an owned copy of the
        // product blocks a second purchase.
        final int priceType = convertProductType(productType);
        if (priceType != 0) {
            obtainOwnedPurchases(priceType, new IObtainOwnedPurchasesListener() {
                @Override
                public void onObtain(List<String> inAppPurchaseDataList) {
                    boolean allow = true;
                    for (String data : inAppPurchaseDataList) {
                        try {
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(data);
                            // Matches on the product id held in orderInfo; an entry that fails to
                            // parse is logged and skipped, so it cannot block the purchase.
                            if (inAppPurchaseDataBean.getProductId().equals(orderInfo.getProduct_id())) {
                                allow = false;
                                onPayFailed(PaymentStatusCode.INAPP_INPROGRESS_ERROR, "owned purchase, cannot pay again");
                                break;
                            }
                        }catch (Exception exp) {
                            LogUtil.i(TAG, "buyProduct obtain owned purchase exception " + exp.getMessage());
                            exp.printStackTrace();
                        }
                    }
                    if (allow) {
                        buyProductProcess(productId, priceType);
                    }
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                    onPayFailed(PaymentStatusCode.INVENTORY_FAILED, "obtainOwnedPurchases fail " + errCode + " " + errMsg);
                }
            });
        }else {
            buyProductProcess(productId, priceType);
        }
    }

    /**
     * Looks up the product price, copies it onto orderInfo and paymentResult, then hands off to
     * orderRegist.
     */
    private void buyProductProcess(final String productId, final int priceType) {
        obtainProductInfo(productId, priceType, new IObtainProductListener() {
            @Override
            public void onObtain(List<ProductInfo> productInfos) {
                if(productInfos==null || productInfos.isEmpty()) {
                    onPayFailed(PaymentStatusCode.INVENTORY_SKU_NOTFOUND, "obtainProductInfo fail, not found product");
                    return;
                }
                // Only the first entry is read, since the request asked for a single id.
                ProductInfo detail = productInfos.get(0);
                long microsPrice = detail.getMicrosPrice();
                String currency = detail.getCurrency();
                // Micros are millionths of the currency unit, so dividing by 10000 keeps
                // hundredths. Example: 6990000 micros is 6.99, stored as 699.
                int price = (int) (microsPrice / 10000);
                orderInfo.setCurrency_code(currency);
                orderInfo.setPrice(price);
                paymentResult.price = price;
                paymentResult.currency = currency;
                // A false return from orderRegist ends the flow with a client request error.
                if(!orderRegist()) {
                    onPayFailed(PaymentStatusCode.CLIENT_REQUEST_ERROR, "order register not execute");
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                onPayFailed(PaymentStatusCode.INVENTORY_FAILED, "obtainProductInfo fail " + errCode + " " + errMsg);
            }
        });
    }


    @Override
    protected void startPayFlow(Activity activity, String productId, int productType, String exData) {
        // Converts the shared product type to an HMS price type before creating the intent; for
        // example product type 4 becomes price type 2.
        createPurchaseIntent(activity, productId, convertProductType(productType), exData);
    }

    private void dealMissOrders() {
        // Does nothing until the SDK is valid and the environment is confirmed ready, so early
        // calls from failed checks are harmless no-ops.
        if(!isValid) return;
        if(isEnvReady == null || !isEnvReady) return;
        // Price type 0 asks for owned consumables, the same price type convertProductType gives
        // for product type 1.
        obtainOwnedPurchases(0, new IObtainOwnedPurchasesListener() {
            @Override
            public void onObtain(List<String> inAppPurchaseDataList) {
                for (String data : inAppPurchaseDataList) {
                    try {
                        final InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(data);
                        // Entries in purchase state 0 are recorded as missed orders; consumption
                        // below depends only on kind, not on state.
                        if(inAppPurchaseDataBean.getPurchaseState() == 0) {
                            saveMissPurchase(inAppPurchaseDataBean, data);
                        }
                        if (inAppPurchaseDataBean.getKind() == 0) {
                            // Consuming releases the consumable for repurchase; success and
                            // failure are only logged here.
                            consumeOwnedPurchase(inAppPurchaseDataBean.getPurchaseToken(), new IConsumeOwnedPurchaseListener() {
                                @Override
                                public void onConsume(ConsumeOwnedPurchaseResult result) {
                                    // 消耗成功
                                    String consumePurchaseData = result.getConsumePurchaseData();
                                    LogUtil.i(TAG, "dealMissOrders consume success");
                                }

                                @Override
                                public void onFailed(int errCode, String errMsg) {
                                    LogUtil.i(TAG, "dealMissOrders consume fail " + errCode + " " + errMsg);
                                }
                            });
                        }
                    }catch (Exception e) {
                        // A bad entry is logged and the loop moves on to the remaining ones.
                        LogUtil.i(TAG, "dealMissOrders consume exception " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                LogUtil.i(TAG, "dealMissOrders obtain owned purchase fail " + errCode + " " + errMsg);
            }
        });
    }

    /**
     * Splits on every comma. Example: "A1,x,y" returns all three pieces, of which callers read
     * "A1" and "x"; "A1" returns {"A1", ""}; empty or null returns {"", ""}.
     */
    private String[] parsePayload(String payload) {
        if(TextUtils.isEmpty(payload)) return new String[]{"", ""};
        String[] strs = payload.split(",");
        if(strs != null) {
            if(strs.length > 1) return strs;
            else return new String[]{strs[0], ""};
        }else {
            return new String[]{"", ""};
        }
    }

    /**
     * Fixed platform code and name by which the base class identifies this store.
     */
    @Override
    public int getPlatformCode () {
        return 2;
    }

    @Override
    public String getPlatform() {
        return "Huawei";
    }


    //---------------------------------------------------------------------
    //LocalOrder
    private void saveMissPurchase(final InAppPurchaseData inAppPurchaseDataBean, String purchaseJson) {
        // Splits the payload the same way onActivityResult does, so the missed order is keyed by
        // the order id the purchase was created for.
        String[] strs = this.parsePayload(inAppPurchaseDataBean.getDeveloperPayload());
        final String orderStr = strs[0];
        final String payloadStr = strs[1];
        String subid = "";
        // Same id rule as onActivityResult: subscription id for kind 2, order id otherwise.
        if(inAppPurchaseDataBean.getKind() == 2) {
            subid = inAppPurchaseDataBean.getSubscriptionId();
        }else {
            subid = inAppPurchaseDataBean.getOrderID();
        }
        // The IMakeMissOrder callback fills in price, currency, payload and product type on the
        // FtOrder it is given.
        saveMissOrder(orderStr, inAppPurchaseDataBean.getProductId(), subid, purchaseJson, inAppPurchaseDataBean.getPurchaseToken(), new IMakeMissOrder() {
            @Override
            public FtOrder makeOrder(FtOrder order) {
                order.setBase_price(0);
                // getPrice returns a long, narrowed to int here, while the base price is set to 0.
                order.setPrice((int) inAppPurchaseDataBean.getPrice());
                order.setCurrency_code(inAppPurchaseDataBean.getCurrency());
                order.setPayload(payloadStr);
                // Example: kind 2 becomes product type 4, stored as the string "4".
                order.setType(String.valueOf(convertToProductType(inAppPurchaseDataBean.getKind())));
                return order;
            }
        });
    }

    /**
     * Maps an HMS purchase kind back to the shared product type: kind 0 gives 1, 1 gives 3, 2
     * gives 4, unknown kinds 2; passing 1, 3 or 4 to convertProductType gives price types 0, 1 and
     * 2 again.
     */
    public static int convertToProductType(int kind) {
        switch (kind) {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 4;
            default:
                return 2;
        }
    }

    /**
     * Maps the shared product type to the HMS price type: 2 and 4 give 2, 3 gives 1, and 1 or
     * anything else gives 0.
     */
    public static int convertProductType(int productType) {
        switch (productType) {
            case 4:
            case 2:
                return 2;
            case 3:
                return 1;
            case 1:
            default:
                return 0;
        }
    }


    //---------------------------------------------------------------------
    //HMS Core
    public void obtainProductInfo (final String productId, int priceType, final IObtainProductListener listener) {
        // Wraps the id in a fresh list, so the in-place cleanup in the list overload touches only
        // this copy.
        List<String> products = new ArrayList<>();
        products.add(productId);
        this.obtainProductInfo(products, priceType, listener);
    }
    /**
     * Fails through the listener with code 2 when the SDK is invalid, 3 when readiness is unknown,
     * 4 when readiness is false or the list is null, and 5 when nothing is left after cleanup.
     */
    public void obtainProductInfo (final List<String> productList, int priceType, final IObtainProductListener listener) {
        if(!isValid) {
            listener.onFailed(2, "HSM Core SDK not valid");
            return;
        }
        if(isEnvReady == null) {
            listener.onFailed(3, "env not sure ready");
            return;
        }else if(!isEnvReady) {
            listener.onFailed(4, "env not ready");
            return;
        }

        if(productList == null) {
            listener.onFailed(4, "product list null");
            return;
        }
        // Removes the first null and the first empty id from the given list itself before it is
        // sent.
        productList.remove(null);
        productList.remove("");
        if(productList.isEmpty()) {
            listener.onFailed(5, "product list empty");
            return;
        }

        ProductInfoReq request = new ProductInfoReq();
        request.setPriceType(priceType);
        request.setProductIds(productList);
        iapClient.obtainProductInfo(request).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                listener.onObtain(result.getProductInfoList());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // API errors pass on the store's status code and message; any other exception uses
                // code 1.
                if (e instanceof IapApiException) {
                    IapApiException iapException = (IapApiException) e;
                    Status status = iapException.getStatus();
                    int returnCode = iapException.getStatusCode();
                    listener.onFailed(returnCode, status.getStatusMessage());
                } else {
                    listener.onFailed(1, e.getMessage());
                }
            }
        });
    }

    /**
     * Same guards as the store queries, but reported through onPayFailed with INIT_ERROR.
     */
    public void createPurchaseIntent (final Activity activity, String productId, int priceType, String exData) {
        if(!isValid) {
            onPayFailed(PaymentStatusCode.INIT_ERROR, "HMS Core SDK not valid");
            return;
        }
        if(isEnvReady == null) {
            onPayFailed(PaymentStatusCode.INIT_ERROR, "not sure env ready");
            return;
        }else if(!isEnvReady) {
            onPayFailed(PaymentStatusCode.INIT_ERROR, "env not ready");
            return;
        }
        PurchaseIntentReq request = new PurchaseIntentReq();
        request.setProductId(productId);
        request.setPriceType(priceType);
        // Packs the current order id and exData into the developer payload; the purchase data
        // carries it back and parsePayload splits it on commas.
        request.setDeveloperPayload(orderInfo.getP_order_id() + "," + exData);
        iapClient.createPurchaseIntent(request).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                // The checkout screen opens only when the status carries a resolution; its outcome
                // is handled in onActivityResult under the Purchase request code.
                if(status.hasResolution()) {
                    try {
                        status.startResolutionForResult(activity, ActivityRequestCode_Purchase);
                    }catch (IntentSender.SendIntentException exp) {
                        onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "huawei pay start SendIntentException :" + exp.getMessage());
                    }catch (Exception exp) {
                        onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "huawei pay start exception :" + exp.getMessage());
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    onPayFailed(PaymentStatusCode.PAYMENT_FAILED,"huawei pay IapApiException " + returnCode + " " + status.getStatusMessage());
                } else {
                    onPayFailed(PaymentStatusCode.PAYMENT_FAILED,"huawei pay exception " + e.getMessage());
                }
            }
        });

    }

    /**
     * Has no readiness guard of its own; failures map to the store status code and message, or
     * code 1 for other exceptions.
     */
    public void consumeOwnedPurchase (String purchaseToken, final IConsumeOwnedPurchaseListener listener) {
        ConsumeOwnedPurchaseReq request = new ConsumeOwnedPurchaseReq();
        request.setPurchaseToken(purchaseToken);
        iapClient.consumeOwnedPurchase(request).addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                listener.onConsume(result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    listener.onFailed(returnCode, status.getStatusMessage());
                } else {
                    listener.onFailed(1, e.getMessage());
                }
            }
        });
    }

    /**
     * Same guard codes as obtainProductInfo before querying owned purchases for one price type.
     */
    public void obtainOwnedPurchases (int priceType, final IObtainOwnedPurchasesListener listener) {
        if(!isValid) {
            listener.onFailed(2, "HSM Core SDK not valid");
            return;
        }
        if(isEnvReady == null) {
            listener.onFailed(3, "env not sure ready");
            return;
        }else if(!isEnvReady) {
            listener.onFailed(4, "env not ready");
            return;
        }
        OwnedPurchasesReq request = new OwnedPurchasesReq();
        request.setPriceType(priceType);
        iapClient.obtainOwnedPurchases(request).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // The whole result is logged as JSON inside a try, so a logging failure, including
                // one from a null result, cannot stop the delivery below.
                try {
                    JSONObject jso = new JSONObject();
                    jso.put("returnCode", result.getReturnCode());
                    jso.put("errMsg", result.getErrMsg());
                    jso.put("itemList", new JSONArray(result.getItemList()));
                    jso.put("inAppPurchaseDataList", new JSONArray(result.getInAppPurchaseDataList()));
                    jso.put("inAppSignature", new JSONArray(result.getInAppSignature()));
                    jso.put("signatureAlgorithm", result.getSignatureAlgorithm());
                    jso.put("continuationToken", result.getContinuationToken());
                    jso.put("placedInappPurchaseDataList", new JSONArray(result.getPlacedInappPurchaseDataList()));
                    jso.put("placedInappSignatureList", new JSONArray(result.getPlacedInappSignatureList()));
                    LogUtil.i(TAG, "obtainOwnedPurchases " + jso.toString());
                }catch (Exception e) {
                    LogUtil.i(TAG, "obtainOwnedPurchases result exp " + e.getMessage());
                    e.printStackTrace();
                }

                // A null result or list is reported as failure code 1; an empty list still goes to
                // onObtain, and only this one response's list is delivered.
                if(result == null || result.getInAppPurchaseDataList() == null) {
                    listener.onFailed(1, "obtainOwnedPurchases no data");
                    return;
                }
                listener.onObtain(result.getInAppPurchaseDataList());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException)e;
                    Status status = iapApiException.getStatus();
                    int returnCode = iapApiException.getStatusCode();
                    listener.onFailed(returnCode, status.getStatusMessage());
                } else {
                    listener.onFailed(1, e.getMessage());
                }
            }
        });
    }

    /**
     * Same guards and error mapping as obtainOwnedPurchases, but it calls
     * obtainOwnedPurchaseRecord and does not log the result.
     */
    public void obtainOwnedPurchaseRecord (int priceType, final IObtainOwnedPurchasesListener listener) {
        if(!isValid) {
            listener.onFailed(2, "HSM Core SDK not valid");
            return;
        }
        if(isEnvReady == null) {
            listener.onFailed(3, "env not sure ready");
            return;
        }else if(!isEnvReady) {
            listener.onFailed(4, "env not ready");
            return;
        }
        OwnedPurchasesReq request = new OwnedPurchasesReq();
        request.setPriceType(priceType);
        iapClient.obtainOwnedPurchaseRecord(request).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // result is the obtained order record information OwnedPurchasesResult.
                if(result == null || result.getInAppPurchaseDataList() == null) {
                    listener.onFailed(1, "obtainOwnedPurchaseRecord no data");
                    return;
                }
                listener.onObtain(result.getInAppPurchaseDataList());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException)e;
                    int returnCode = iapApiException.getStatusCode();
                    listener.onFailed(returnCode, iapApiException.getStatus().getStatusMessage());
                } else {
                    listener.onFailed(1, e.getMessage());
                }
            }
        });
    }
}
