/*
 * Defines the shared purchase flow that each store-specific subclass plugs into, and the server
 * verification of the orders it produces. After init() accepts the platform, pay() builds an
 * FtOrder and a matching PaymentResult, then hands off to the subclass through buyProduct(). The
 * subclass is expected to call orderRegist(), which registers the order with the server, stores it
 * locally and starts the store purchase through startPayFlow(). Completed purchases go through
 * verifyPurchase() or verifyOrders(), which ask the server to judge each order and prune the local
 * order table. Every outcome reaches the caller through payCallback, using the paymentResult of
 * the current payment.
 */
package com.welvimex.www.logical;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ftcomm.www.http.FtRequest;
import com.ftcomm.www.http.FtResponse;
import com.ftcomm.www.http.IFtHttpCallBack;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.callbacks.ListVerifyCallback;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.http.FTPHttpAgency;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AFtPaySDK {

    protected boolean isValid;
    protected boolean isInit;
    protected Activity activity;
    protected IabCallBack payCallback;
    protected PaymentResult paymentResult;
    protected FtOrder orderInfo;
    /**
     * Static, so it is shared by every subclass instance; it stays empty until init() runs, and
     * after that it holds the tag from whichever instance called init() last.
     */
    private static String TAG = "";

    protected abstract String getTAG();

    public boolean init(Activity activity) {
       this.activity = activity;
       TAG = getTAG();
       // isInit is only set on success, so a failed init() leaves any earlier true value in place.
       isValid = isSdkValid();
       if (!isValid){
           return false;
       }
       isInit = true;
       return true;
    }

    /**
     * 校验渠道是否初始化
     */
    public boolean isInit() {
       return isInit;
    }


    public void pay(Activity activity,String product_id,
                    String type,
                    int base_price,
                    String ext,
                    IabCallBack callBack){
        this.activity = activity;
        this.payCallback = callBack;
        //计费点
        this.orderInfo = new FtOrder();
        this.orderInfo.setUser_id(WELVIMEX.USER_ID);
        this.orderInfo.setProduct_id(product_id);
        this.orderInfo.setBase_price(base_price);
        this.orderInfo.setPayload(ext);
        this.orderInfo.setType(type);
        this.orderInfo.setChannel(getPlatform());
        // Both the order and the result start with status "2", which is also the status
        // onPayFailed() writes when the payment fails.
        this.orderInfo.setStatus("2");

        //订单
        this.paymentResult = new PaymentResult();
        this.paymentResult.ext = ext;
        this.paymentResult.productID = product_id;
        this.paymentResult.userID = WELVIMEX.USER_ID;
        this.paymentResult.setStatus("2");

        // The validity checks come after both objects are built so that onPayFailed() has a
        // paymentResult to fill and a payCallback to report to.
        if (!isValid){
            onPayFailed(PaymentStatusCode.INIT_ERROR,"SDK not valid");
            return;
        }
        if (!isInit){
            onPayFailed(PaymentStatusCode.INIT_ERROR,"SDK not init");
            return;
        }

        // The product type passed on is the one FtOrder reports for the type string set above.
        buyProduct(product_id, orderInfo.getProductType());
    }

    //校验当前渠道是否支持
    public abstract boolean isSdkValid();

    public abstract String getPlatform();
    public abstract int getPlatformCode();

    /**
     * Called by orderRegist() only after the server has issued an order id for the purchase.
     */
    protected abstract void startPayFlow(Activity activity, String productId, int type, String payload);
    protected abstract void buyProduct(String product_id, int productType);

    // 当前Activity支付结果校验
    protected void verifyPurchase() {
        ArrayList<PaymentResult> results = new ArrayList<>();
        results.add(paymentResult);
        verifyOrders(results, new ListVerifyCallback(){
            @Override
            public void onOrderVerifyResult(ArrayList<PaymentResult> results) {
                if (results == null || results.isEmpty()) {
                    onVerifyFailed(PaymentStatusCode.ORDER_VERIFY_EXCEPTION,"no callback data");
                } else {
                    payCallback.onOrderVerifyResult(results.get(0));
                }
            }
        },false);
    }

    /**
     * Sends one batch request for all results and always answers through listVerifyCallback,
     * either with the same list updated in place or through verifyFailed(). isMissOrder marks
     * recovery runs, which the debug override below leaves alone.
     */
    public void verifyOrders(ArrayList<PaymentResult> results, final ListVerifyCallback listVerifyCallback, final boolean isMissOrder) {
        if (results == null || results.isEmpty()) {
            // A null or empty input is returned unchanged without a request, so the callback can
            // receive null.
            listVerifyCallback.onOrderVerifyResult(results);
            return;
        }

        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> cOrderIds = new ArrayList<>();
        ArrayList<String> googlePurchaseTokens = new ArrayList<>();
        // Amazon user ids are added only when they are non-empty, so this list need not line up
        // index by index with the other three.
        List<String> amazonUserIds = new ArrayList<>();
        for (PaymentResult result : results) {
            ids.add(result.id);
            cOrderIds.add(result.orderID);
            googlePurchaseTokens.add(result.getGooglePurchaseToken());
            if (!TextUtils.isEmpty(result.amazonUserId)) {
                amazonUserIds.add(result.amazonUserId);
            }
        }

        LogUtil.print("verifyPurchase 开始验证订单：" + ids);

        try {
            if (FTPHttpAgency.getInstance() == null) {
                Log.d(TAG, "Notify server error. FTPHttpAgency no instance");
                verifyFailed(results, PaymentStatusCode.ORDER_VERIFY_EXCEPTION + "", "client error: FTPHttpAgency no instance", listVerifyCallback);
                return;
            }

            FTPHttpAgency.getInstance().verifyOrder(ids, cOrderIds, googlePurchaseTokens, amazonUserIds, String.valueOf(getPlatformCode()), new IFtHttpCallBack() {
                @Override
                public void onResponse(int iHttpCode, FtRequest mRequest, final FtResponse mResponse, String msg) {
                    LogUtil.i(TAG, "code = " + iHttpCode + "\n" + "request = " + mRequest + "\n" + "response = " + mResponse);
                    // In debug miss-order mode a normal verification shows a warning toast and is
                    // turned into HTTP code 10, so it ends as a TEST_MISSORDER failure whatever
                    // the server said.
                    if (WELVIMEX.debugMissOrder && !isMissOrder && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "当前已打开补单测试模式，上线前请确保关闭此模式！", Toast.LENGTH_LONG).show();
                            }
                        });
                        // 补单测试模式：按测试补单处理
                        iHttpCode = 10;
                    }

                    if (iHttpCode == 200) {
                        String body = mResponse.getBody();
                        LogUtil.print("body=" + body);
                        if (!TextUtils.isEmpty(body)) {
                            try {
                                JSONObject result = new JSONObject(body);
                                boolean status = result.getBoolean("status");
                                if (status) {
                                    JSONArray array = result.getJSONArray("data");

                                    // Each item in data is matched to a result by case-insensitive
                                    // id; results with no matching item keep whatever status they
                                    // had before.
                                    for(int i = 0; i < array.length(); ++i){
                                        JSONObject item = array.getJSONObject(i);
                                        String id = item.getString("id");

                                        for (PaymentResult paymentResult : results) {
                                            //根据id查询paymentResult
                                            if (!paymentResult.id.equalsIgnoreCase(id)) {
                                                continue;
                                            }

                                            // The optional fields default to an empty string when
                                            // the server leaves them out.
                                            String isTestOrder = item.has("is_test_order") ? item.getString("is_test_order") : "";
                                            String expiry_time = item.has("expiry_time") ? item.getString("expiry_time") : "";
                                            String isTrialPeriod = item.has("is_trial_period") ? item.getString("is_trial_period") : "";
                                            paymentResult.paymentType = isTestOrder;
                                            paymentResult.expiryTime = expiry_time;
                                            paymentResult.isTrialPeriod = isTrialPeriod;
                                            //根据result设置paymentResult status
                                            String result_status = item.getString("result");

                                            // Result "0" gives status "0" and error code 0; "-1"
                                            // gives status "3"; any other value gives status "4".
                                            // Stored orders are deleted for "0" and "-1", but for
                                            // other values only when the error code is 100003. For
                                            // example, result "2" with error_code "100003" gives
                                            // status "4" and deletes the stored order.
                                            if ("0".equalsIgnoreCase(result_status)) {
                                                paymentResult.status = "0";
                                                FTPDBUtil.getInstance().deletePOrderById(id);
                                                paymentResult.setErrorCode(PaymentStatusCode.ORDER_VERIFY_SUCCESS+"");
                                                paymentResult.setErrorDesc("Payment verify success.");
                                            } else if ("-1".equalsIgnoreCase(result_status)) {
                                                paymentResult.status = "3";
                                                FTPDBUtil.getInstance().deletePOrderById(id);
                                                String errorCode = item.getString("error_code");
                                                paymentResult.setErrorCode(errorCode);
                                                paymentResult.setErrorDesc("Payment verify failed.Server error code:" + errorCode);
                                            } else {
                                                paymentResult.status = "4";
                                                String errorCode = item.getString("error_code");
                                                paymentResult.setErrorCode(errorCode);
                                                paymentResult.setErrorDesc("Payment verify failed.Server error code:" + errorCode);
                                                if("100003".equalsIgnoreCase(errorCode)){
                                                    FTPDBUtil.getInstance().deletePOrderById(id);
                                                }
                                            }
                                            // An item updates at most one result, the first one
                                            // whose id matches.
                                            break;
                                        }
                                    }

                                    // The callback gets the whole input list, in which every
                                    // matched result now carries its server outcome.
                                    listVerifyCallback.onOrderVerifyResult(results);
                                    LogUtil.print("verifyPurchase 订单验证完成：" + ids + " | mResponse.getBody() = " + mResponse.getBody());
                                } else {
                                    // A false top-level status fails the whole batch with the
                                    // server's error code.
                                    String errorCode = result.getString("error_code");
                                    String errorStr = "Payment verify failed.Server error code:" + errorCode;
                                    verifyFailed(results, errorCode, errorStr, listVerifyCallback);
                                }
                            } catch (JSONException e) {
                                // This also covers a missing "result" or "error_code" partway
                                // through data: verifyFailed() then sets every result to "3",
                                // overwriting statuses already applied, while database deletions
                                // already done remain.
                                e.printStackTrace();
                                String errCode = PaymentStatusCode.ORDER_VERIFY_EXCEPTION + "";
                                String errStr = "client error:" + e.getMessage();
                                verifyFailed(results, errCode, errStr, listVerifyCallback);
                            }
                        } else {
                            String errCode = PaymentStatusCode.ORDER_VERIFY_SERVER_ERROR + "";
                            verifyFailed(results, errCode, "server error. return body is null", listVerifyCallback);
                        }
                    } else {
                        LogUtil.print("verifyPurchase 订单验证完成：" + ids + " | httpcode = " + iHttpCode);

                        String errCode;
                        String errStr;
                        // HTTP code -101 is reported as a network failure and 10 as a test
                        // reissue; every other non-200 code counts as a server or parameter error.
                        if (-101 == iHttpCode) {
                            errCode = PaymentStatusCode.CLIENT_REQUEST_ERROR + "";
                            errStr = "http request failed.Please check your network. ";
                        } else if (10 == iHttpCode) {
                            errCode = PaymentStatusCode.TEST_MISSORDER + "";
                            errStr = "This is test reissue order. ";
                        } else {
                            errCode = PaymentStatusCode.ORDER_VERIFY_SERVER_ERROR + "";
                            errStr = "http or server error.Please check your params. ";
                        }
                        verifyFailed(results, errCode, errStr, listVerifyCallback);
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while the request is being set up and fails the whole
            // batch with ORDER_VERIFY_EXCEPTION.
            Log.d(TAG, "Notify server error." + e.getMessage());
            verifyFailed(results, PaymentStatusCode.ORDER_VERIFY_EXCEPTION + "", "client error:" + e.getMessage(), listVerifyCallback);
        }
    }

    /**
     * Gives every result in the batch status "3" with the same code and message, then invokes the
     * callback exactly once.
     */
    protected void verifyFailed(ArrayList<PaymentResult> results, String errorCode, String message, ListVerifyCallback listVerifyCallback) {
        //未成功状态
        for (PaymentResult paymentResult : results) {
            paymentResult.status = "3";//失败
            paymentResult.setErrorCode(errorCode);
            paymentResult.setErrorDesc(message);
        }
        listVerifyCallback.onOrderVerifyResult(results);
    }

    /**
     * The return value only says whether the registration request was sent: false when the HTTP
     * agency or the order data is missing, true otherwise. The server's answer arrives later and
     * either starts the store purchase or ends in onPayFailed().
     */
    protected boolean orderRegist(){
        if (FTPHttpAgency.getInstance() == null) {
            LogUtil.i(TAG, "order register no instance");
            return false;
        }
        if (orderInfo == null || paymentResult == null) {
            LogUtil.i(TAG, "order register no data");
            return false;
        }

        FTPHttpAgency.getInstance().payOrderRegist(orderInfo, new IFtHttpCallBack() {
            @Override
            public void onResponse(int iHttpCode, FtRequest mRequest, FtResponse mResponse, String msg) {
                LogUtil.i(TAG, "code = " + iHttpCode + "\n" + "request = " + mRequest + "\n" + "response = " + mResponse);

                if (iHttpCode == 200) {
                    String body = mResponse.getBody();
                    LogUtil.print("body=" + body);
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            JSONObject result = new JSONObject(body);
                            //获取数据
                            String operation_result = result.getString("result");
                            if ("0".equalsIgnoreCase(operation_result)) {
                                // The server's order id becomes both the order's p_order_id and
                                // paymentResult.id; verifyOrders() later sends that id and matches
                                // the server's reply against it.
                                String p_order_id = result.getString("id");
                                orderInfo.setP_order_id(p_order_id);
                                paymentResult.id = p_order_id;

                                // The order is saved before the store flow starts, so a stored
                                // record with this p_order_id already exists when saveMissOrder()
                                // looks it up.
                                orderInfo.save2db();

                                startPayFlow(activity,orderInfo.getProduct_id(),orderInfo.getProductType(),orderInfo.getPayload());

                            } else {
                                String errorCode = result.getString("error_code");
                                onPayFailed(errorCode,"Prepare order regist failed. Server error code:" + errorCode);
                            }
                        } catch (JSONException e) {
                            onPayFailed(PaymentStatusCode.PRE_ORDER_EXCEPTION
                                    , "Regist order fail. catch exception : " + e.getMessage());
                        }
                    } else {
                        //request http or server error.
                        onPayFailed(PaymentStatusCode.PRE_ORDER_SERVER_ERROR,"server error. return body is null");
                    }

                } else {
                    // Same HTTP code split as verification: -101 is a client network failure and
                    // anything else is a pre-order server error.
                    String errStr = "";
                    int code;
                    if (-101 == iHttpCode) {
                        code = PaymentStatusCode.CLIENT_REQUEST_ERROR;
                        errStr = "http request failed.Please check your network. ";
                    } else {
                        code = PaymentStatusCode.PRE_ORDER_SERVER_ERROR;
                        errStr = "http or server error.Please check your params. ";
                    }
                    onPayFailed(code,errStr);
                }
            }
        });
        return true;
    }

    protected void onPayFailed(int errCode, String errMsg){
        onPayFailed(String.valueOf(errCode),errMsg);
    }

    /**
     * A failed payment is always reported with status "2".
     */
    protected void onPayFailed(String errCode, String errMsg){
        onPayResult("2",errCode,errMsg);
    }

    protected void onPayResult(String status,int errCode, String errMsg){
        onPayResult(status,String.valueOf(errCode),errMsg);
    }

    /**
     * Nothing beyond the log line happens when there is no callback or no current paymentResult,
     * so failures reported before pay() only reach the log.
     */
    protected void onPayResult(String status, String errCode, String errMsg){
        LogUtil.i(TAG, "pay result status=" + status + " code=" + errCode + " msg=" + errMsg);
        if (payCallback != null && paymentResult != null){
            //更改paymentResult状态
            paymentResult.status = status;
            paymentResult.errorCode = errCode;
            paymentResult.errorDesc = errMsg;
            payCallback.onPaymentResult(paymentResult);
        }
    }

    /**
     * Marks the current result as status "3" with the given code and passes it to payCallback
     * through onVerifyFailed(PaymentResult).
     */
    protected void onVerifyFailed(int errCode, String errMsg){
        LogUtil.i(TAG, "verify fail " + errCode + " " + errMsg);
        if (paymentResult != null){
            //更改paymentResult状态
            paymentResult.status = "3";
            paymentResult.errorCode = String.valueOf(errCode);
            paymentResult.errorDesc = errMsg;
            onVerifyFailed(paymentResult);
        }
    }

    protected void onVerifyFailed(PaymentResult result){
        if (payCallback != null){
            payCallback.onOrderVerifyResult(result);
        }
    }


    /**
     * Lets a subclass pre-fill a newly created order in saveMissOrder(); the object it returns is
     * the one that gets saved.
     */
    public interface IMakeMissOrder {
        public FtOrder makeOrder(FtOrder order);
    }
    /**
     * Records a store purchase locally with status "1", reusing an existing order when one can be
     * found. The order is looked up first by pOrderId and then by the current user and product.
     */
    protected void saveMissOrder(String pOrderId, String productId, String cOrderId, String cOriginalJson, String cToken, IMakeMissOrder maker) {
        FtOrder order = FTPDBUtil.getInstance().selectOrderByPOrderId(pOrderId);
        if (order == null) {
            // With no order for this id, the last order the user-and-product query returns is
            // taken.
            ArrayList<FtOrder> orders = FTPDBUtil.getInstance().selectOrderByUserIdAndProductId(WELVIMEX.USER_ID, productId);
            if (orders.size() > 0) {
                order = orders.get(orders.size() - 1);
            }
        }

        if (order != null) {
            // An order that already has status "1" is left untouched, so its stored store-side
            // order data is not replaced.
            if (TextUtils.isEmpty(order.getStatus()) || !order.getStatus().equals("1")) {
                order.setStatus("1");
                order.setC_order_id(cOrderId);
                order.setC_original_json(cOriginalJson);
                order.setC_token(cToken);
                order.save2db();
            }
        } else {
            order = new FtOrder();
            if (maker != null) {
                // The fields set below overwrite whatever the maker put into the same fields.
                order = maker.makeOrder(order);
            }
            order.setP_order_id(pOrderId);
            order.setStatus("1");
            order.setProduct_id(productId);
            order.setUser_id(WELVIMEX.USER_ID);
            order.setChannel(getPlatform());
            order.setC_order_id(cOrderId);
            order.setC_original_json(cOriginalJson);
            order.setC_token(cToken);
            order.save2db();
        }
    }

}
