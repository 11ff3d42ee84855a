/*
 * Shared base for the payment API; the platform comes from the AFtPaySDK that a subclass returns
 * from getPaySDK(). It turns Unity-facing string calls into the typed calls, parsing JSON id lists
 * on the way in and serialising results to JSON on the way out. Reissue reads the current user's
 * stored orders from FTPDBUtil and deletes those that can't be verified. It then sends the rest to
 * verifyOrders, guarded by a static lock so that only one reissue runs at a time. Helpers send
 * init errors and purchase and reissue logs tagged with the platform and WELVIMEX.USER_ID.
 */
package com.welvimex.www.api;

import android.app.Activity;
import android.text.TextUtils;

import com.ftcomm.www.ftlog.FtServerLog;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.ListVerifyCallback;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.callbacks.PaymentCallbackForUnity;
import com.welvimex.www.callbacks.ReissueCallback;
import com.welvimex.www.callbacks.ReissueCallbackForUnity;
import com.welvimex.www.callbacks.UnityGetSubsOrdersCallback;
import com.welvimex.www.callbacks.UntiyGetProductsCallback;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.http.FTPHttpAgency;
import com.welvimex.www.logical.AFtPaySDK;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.models.PayProduct;
import com.welvimex.www.utils.JSONUtil;
import com.welvimex.www.utils.LogUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AFtPaySDKApi implements IFTPSdkApi {
    /**
     * Static, so one reissue at a time across every subclass instance. It is set just before the
     * stored orders are read and cleared only when verifyOrders reports back.
     */
    private static boolean reissueIsLock = false;

    protected boolean isInit() {
        return getPaySDK().isInit();
    }

    /**
     * Every other base method asks this for its state, so a subclass must return the same instance
     * on every call.
     */
    protected abstract AFtPaySDK getPaySDK();

    protected String getPlatform() {
        return getPaySDK().getPlatform();
    }

    protected int getPlatformCode() {
        return getPaySDK().getPlatformCode();
    }

    public void init(Activity activity) {
        // 初始化FTPSDK
        getPaySDK().init(activity);
    }

    /**
     * Sends a failure through both callbacks in order. The one PaymentResult is passed to
     * onPaymentResult with status "2", then its status is changed to "3" and it is passed to
     * onOrderVerifyResult. A caller that keeps the first reference will see its status change. The
     * call is synchronous, on the caller's thread.
     */
    protected void onPayInitError(int code, String errorDesc, String productID, String ext, PaymentCallback callback) {
        PaymentResult result = new PaymentResult();
        result.ext = ext;
        result.productID = productID;
        result.userID = WELVIMEX.USER_ID;
        result.setStatus("2");
        result.errorCode = "" + code;
        result.errorDesc = errorDesc;

        callback.onPaymentResult(result);

        result.status = "3";
        callback.onOrderVerifyResult(result);
    }

    /**
     * Turns the typed product map into one JSON string of two parallel arrays, "keys" and
     * "values", and hands every outcome to the Unity callback on the UI thread.
     */
    class UnityConvertGetProductsCallback implements GetProductsCallback {

        private Activity activity;
        private UntiyGetProductsCallback productCallback;

        public UnityConvertGetProductsCallback(Activity activity, UntiyGetProductsCallback productCallback) {
            this.activity = activity;
            this.productCallback = productCallback;
        }

        @Override
        public void onProductsInfo(final Map<String, PayProduct> productsMap) {
            try {
                if (productsMap == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productCallback.onFailed();
                        }
                    });
                    return;
                }
                final JSONObject jsonObject = new JSONObject();
                JSONArray keysArray = new JSONArray();
                JSONArray valueArray = new JSONArray();
                for (Map.Entry<String, PayProduct> entry : productsMap.entrySet()) {
                    // An entry is kept only if it has both a non-empty key and a value, so that
                    // index i in keys always matches index i in values. For example, {"a": p1, "":
                    // p2, "b": null} gives keys ["a"] and values [p1's JSON].
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                        keysArray.put(entry.getKey());
                        valueArray.put(entry.getValue().getJSONObject());
                    }
                }

                jsonObject.put("keys", keysArray);
                jsonObject.put("values", valueArray);

                LogUtil.print("getProductInfo=" + jsonObject.toString());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        productCallback.onProductsInfo(jsonObject.toString());
                    }
                });
            } catch (JSONException e) {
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
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    productCallback.onFailed();
                }
            });
        }
    }

    @Override
    public void pay(final Activity activity, final String itemId, final String finalItemType, final int basePrice, final String extData, final PaymentCallbackForUnity payCallback) {
        // Unity results are the JSON form of each PaymentResult. Subclasses that override the
        // typed pay get this adapter for free.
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
    public void getProductItemsInfo(Activity activity, String productIds, String subsIds, UntiyGetProductsCallback callback) {
        // The string arguments are parsed into id lists by JSONUtil.convertUnityJsonList, and the
        // wrapper sends back the keys/values JSON described above.
        getProductItemsInfo(activity, JSONUtil.convertUnityJsonList(productIds), JSONUtil.convertUnityJsonList(subsIds), new UnityConvertGetProductsCallback(activity, callback));
    }

    @Override
    public void getProductItems(Activity activity, String itemIds, String itemType, UntiyGetProductsCallback callback) {
        getProductItems(activity, JSONUtil.convertUnityJsonList(itemIds), itemType, new UnityConvertGetProductsCallback(activity, callback));
    }

    @Override
    public void reissuePurchase(Activity activity, final ReissueCallbackForUnity reissueCallback) {
        // Wraps the verified list as {"target": [...]} for Unity and logs that array only after
        // the callback has returned.
        reissuePurchase(activity, new ReissueCallback() {
            @Override
            public void onReissueVerifyResult(ArrayList<PaymentResult> list) {
                JSONArray array = JSONUtil.list2JSONArray(list);
                JSONObject object = new JSONObject();
                try {
                    object.put("target", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                reissueCallback.onReissueVerifyResult(object.toString());
                try {
                    logReissueMsg(array.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each early exit reports null. With a null callback nothing happens; uninitialised SDK, null
     * activity and a reissue already running each call back null at once on the caller's thread,
     * and the lock is not taken.
     */
    @Override
    public void reissuePurchase(final Activity activity, final ReissueCallback reissueCallback) {
        if (reissueCallback == null) {
            return;
        }
        if (!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            LogUtil.sendMessageReceiver("ReissuePurchase: 必须先进行初始化");
            reissueCallback.onReissueVerifyResult(null);
            return;
        }
        if (activity == null) {
            reissueCallback.onReissueVerifyResult(null);
            return;
        }
        if (reissueIsLock) {
            LogUtil.sendMessageReceiver("ReissuePurchase: 补单进行中，不能重复进行补单");
            reissueCallback.onReissueVerifyResult(null);
            return;
        }
        reissueIsLock = true;

        // Only orders stored for the current WELVIMEX.USER_ID are considered.
        ArrayList<FtOrder> list = FTPDBUtil.getInstance().selectOrderByUserId(WELVIMEX.USER_ID);

        ArrayList<PaymentResult> resultList = new ArrayList<>();
        for (FtOrder order : list) {
            // Orders that can't be re-verified are deleted from the database rather than kept.
            // That means a status other than "1", or an empty c_order_id or c_token. For example,
            // an order with status "1" but no c_token is removed and skipped.
            if (!"1".equalsIgnoreCase(order.getStatus()) ||
                    TextUtils.isEmpty(order.getC_order_id()) ||
                    TextUtils.isEmpty(order.getC_token())) {
                LogUtil.i("WELVIMEX", "del miss order " + order.getProduct_id() + " " + order.getP_order_id() + " " + order.getStatus() + " " + order.getC_order_id() + " " + order.getC_token());
                FTPDBUtil.getInstance().deletePOrderById(order.getP_order_id());
                continue;
            }
            // Platform code 3 also needs an Amazon user id. Orders without one are deleted and
            // skipped.
            if (3 == getPlatformCode() && TextUtils.isEmpty(order.getAmazonUserId())) {
                FTPDBUtil.getInstance().deletePOrderById(order.getP_order_id());
                continue;
            }
            PaymentResult result = new PaymentResult();
            result.setId(order.getP_order_id());
            result.setExt(order.getPayload());
            result.setProductID(order.getProduct_id());
            result.setPrice(order.getPrice());
            result.setStatus(order.getStatus());
            result.setUserID(order.getUser_id());
            result.setOrderID(order.getC_order_id());
            result.setCurrency(order.getCurrency_code());
            result.setGooglePurchaseToken(order.getC_token());
            // Stored as "" rather than null when the order has none.
            result.setAmazonUserId(order.getAmazonUserId() == null ? "" : order.getAmazonUserId());
            resultList.add(result);
        }

        // Runs even when no order survived the filter, because releasing the lock depends on this
        // callback. The callback clears the lock first, so every path through it frees it.
        getPaySDK().verifyOrders(resultList, new ListVerifyCallback() {
            @Override
            public void onOrderVerifyResult(final ArrayList<PaymentResult> paymentResults) {
                reissueIsLock = false;
                // An empty result calls back null directly on whatever thread verifyOrders used. A
                // non-empty list is posted to the UI thread, and any exception from the caller
                // there is caught.
                if (paymentResults == null || paymentResults.isEmpty()) {
                    LogUtil.sendMessageReceiver("ReissuePurchase: 没有漏单需要验证.");
                    try {
                        logReissueMsg("no order");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    reissueCallback.onReissueVerifyResult(null);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reissueCallback.onReissueVerifyResult(paymentResults);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, true);
    }

    @Override
    public void getSubsOrders(Activity activity, UnityGetSubsOrdersCallback callback) {
        if (callback == null) return;
        if (!isInit()) {
            LogUtil.print("WELVIMEX not init.");
            // Reports "-999" when not initialised. Otherwise the request goes over HTTP with the
            // platform code as a string.
            callback.onFailed("-999");
            return;
        }
        FTPHttpAgency.getInstance().getSubsOrders(String.valueOf(getPlatformCode()), callback);
    }

    @Override
    public void getSubsOrdersInGoogleAccount(Activity activity, UnityGetSubsOrdersCallback callback) {
        // Kept only as an alias; it calls getSubsOrdersInAccount with the same arguments.
        getSubsOrdersInAccount(activity, callback);
    }

    /**
     * Server-log subtag is WELVIMEX.USER_ID plus "-purchase". Errors are swallowed so that logging
     * can never break the purchase flow.
     */
    public void logPurchaseMsg(String itemId, String message) {
        try {
            FtServerLog.i(getPlatform(), WELVIMEX.USER_ID + "-purchase", itemId + ": " + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as logPurchaseMsg but with the "-reissue" subtag. It is called from inside callbacks,
     * so it must not throw.
     */
    public void logReissueMsg(String message) {
        try {
            FtServerLog.i(getPlatform(), WELVIMEX.USER_ID + "-reissue", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
