package com.welvimex.www.amazonpay;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.ListVerifyCallback;
import com.welvimex.www.callbacks.UnityGetSubsOrdersCallback;
import com.welvimex.www.http.FTPHttpAgency;
import com.welvimex.www.logical.AFtPaySDK;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.logical.PaymentStatusCode;
import com.welvimex.www.models.PayProduct;
import com.welvimex.www.utils.LogUtil;
import com.welvimex.www.utils.MD5Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class AmazonPaySDK extends AFtPaySDK implements PurchasingListener,
        Application.ActivityLifecycleCallbacks
{
    /**
     * Store-specific purchase flow for the Amazon Appstore. One purchase runs at a time: it begins
     * with a product-data query, then the order is registered, the purchase is made, the receipt
     * is fulfilled and then verified.
     */
    private static String TAG = "AmazonPay";
    /**
     * Static, so the in-progress guard is shared by every instance in the process.
     */
    private static boolean inProcess;
    /**
     * Set only once the Amazon purchase UI has been launched. onActivityStopped uses it to drop
     * the purchase state.
     */
    private boolean isRealPay = false;
    private UserIapData userIapData;
    private boolean reset = false;
    private List<String>     orderIds;

    @Override
    public boolean init(Activity activity)
    {
        // If the base init fails, no listener is registered and no Amazon request is sent.
        if (!super.init(activity))
        {
            return false;
        }

        // The listener must be registered before any PurchasingService request, or the responses
        // have nowhere to go.
        PurchasingService.registerListener(activity.getApplication().getApplicationContext(), this);
        PurchasingService.getUserData();
        LogUtil.sendMessageReceiver("初始化成功.");
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        // A non-reset update query at startup, so that receipts still pending are fulfilled with
        // Amazon.
        PurchasingService.getPurchaseUpdates(false);
        return true;
    }

    @Override
    public boolean isSdkValid()
    {
        try
        {
            // A missing Amazon IAP library shows up as an Error, not an Exception, which is why
            // Throwable is caught.
            Class.forName(PurchasingService.class.getName());
            return true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected String getTAG()
    {
        return TAG;
    }

    private void startPurchase()
    {
        inProcess = true;
    }

    private void startRealPay()
    {
        isRealPay = true;
    }

    public boolean inPurchasing()
    {
        return inProcess;
    }

    /**
     * Clears the order and the result together with both flags. Callers must finish using
     * orderInfo and paymentResult before calling this.
     */
    private void endPurchase()
    {
        orderInfo = null;
        paymentResult = null;
        inProcess = false;
        isRealPay = false;
    }

    @Override
    protected void buyProduct(String productId, int type)
    {
        // A second buy while one is running fails at once and leaves the running purchase
        // untouched.
        if (inPurchasing())
        {
            LogUtil.i(TAG, "Already in precess");
            onPayFailed(PaymentStatusCode.INAPP_INPROGRESS_ERROR,
                    "An order already exists that is being processed.");
            return;
        }

        if (activity == null || payCallback == null)
        {
            return;
        }

        startPurchase();

        //获取产品
        Set<String> productSkus = new HashSet<String>();
        // The SKU is taken from orderInfo. The reply arrives in onProductDataResponse, which
        // continues the purchase.
        productSkus.add(orderInfo.getProduct_id());

        productSkus.remove(null);
        productSkus.remove("");

        PurchasingService.getProductData(productSkus);

    }

    // Get item data from Amazon
    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse)
    {
        // This reply serves both getProductInfo callers and the purchase flow. Each path checks
        // its own state.
        Map<String, PayProduct> pks = new HashMap<>();

        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        Log.e(TAG, "产品详情: RequestStatus (" + status + ")");
        switch (status)
        {
            case SUCCESSFUL:
                // Check to make sure the SKUs were entered correctly.
                for (final String s : productDataResponse.getUnavailableSkus())
                {

                    Log.v(TAG, "不可用SKU：" + s);
                }

                // Get all relevant info about the product that is up for sale.
                final Map<String, Product> productData = productDataResponse.getProductData();
                for (String key : productData.keySet())
                {
                    final Product product = productData.get(key);

                    Log.v(TAG, String.format("产品：%s\n 类型：%s\n SKU：%s\n 价格：%s\n 描述：%s\n",
                            product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));

                    PayProduct pk = new PayProduct();

                    pk.setProductId(product.getSku());
                    pk.setPrice(product.getPrice());
                    pk.setDesc(product.getDescription());
                    pk.setTitle(product.getTitle());

                    pks.put(pk.getProductId(), pk);
                }

                if (mGetProductsCallback != null)
                {
                    mGetProductsCallback.onProductsInfo(pks);
                    // Cleared after one use, so a later product query made for a purchase does not
                    // notify this caller again.
                    mGetProductsCallback = null;
                }

                // The order is registered only when this reply belongs to a purchase started by
                // buyProduct.
                if (inPurchasing())
                {
                    orderRegisterTask(productData, true);
                }

                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");

                if (mGetProductsCallback != null)
                {
                    mGetProductsCallback.onFailed();
                    mGetProductsCallback = null;
                }

                if (inPurchasing())
                {
                    orderRegisterTask(null, false);
                }

                break;

            default:
                break;
        }
    }

    // 向服务器注册待支付状态的订单
    private void orderRegisterTask(Map<String, Product> productData, boolean isQuery)
    {
        // If the order state is already gone (for example after endPurchase), the purchase is
        // ended without reporting a result.
        if (orderInfo == null || paymentResult == null)
        {
            endPurchase();
            return;
        }

        if (!isQuery)
        {
            onPayFailed(PaymentStatusCode.INVENTORY_FAILED,
                    "ProductDataRequestStatus: FAILED");

            return;
        }

        if (productData == null || productData.size() == 0)
        {
            onPayFailed(PaymentStatusCode.INVENTORY_SKU_NOTFOUND,
                    "Query inventory failed.");
            return;
        }

        Product product = null;
        for (String sku : productData.keySet())
        {
            Product p = productData.get(sku);

            String key = p.getSku();
            LogUtil.print("sku >> " + key);

            // No break, so if several products carry the same SKU the last one wins.
            if (orderInfo.getProduct_id().equals(key))
            {
                product = p;
            }
        }

        if (product == null)
        {
            Log.i(TAG, "Amazon sku not found. Payment cancelled.");
            onPayFailed(PaymentStatusCode.INVENTORY_SKU_NOTFOUND,
                    "Amazon sku not found. Payment cancelled.");
            return;
        }

        // Keeps only digits and dots. For example, "$1.99" becomes "1.99", and times 100 that
        // gives 199 minor units. intValue() drops any fraction left over.
        String priceStr = product.getPrice().replaceAll("[^0-9\\.]", "");

        if (TextUtils.isEmpty(priceStr))
        {
            Log.i(TAG, "Amazon price is null. Payment cancelled.");
            onPayFailed(PaymentStatusCode.PRE_ORDER_EXCEPTION,
                    "Amazon price is null. Payment cancelled.");
            return;
        }

        int price = new BigDecimal(priceStr).multiply(new BigDecimal(100)).intValue();

        // The currency is the uppercase letters in the price text. For example, "US$1.99" gives
        // "US", and "$1.99" gives an empty string.
        String currencyCode = product.getPrice().replaceAll("[^A-Z]", "");

        orderInfo.setPrice(price);
        orderInfo.setCurrency_code(currencyCode);

        paymentResult.price = price;
        paymentResult.currency = currencyCode;

        // A false return means the register request was not sent, so the payment is failed
        // locally.
        if (!orderRegist())
        {
            onPayFailed(PaymentStatusCode.CLIENT_REQUEST_ERROR, "order register not execute");
        }

    }

    @Override
    protected void startPayFlow(final Activity activity, final String productId, int type, String payload)
    {
        // Marks that Amazon's purchase UI is up, so stopping the activity releases the in-progress
        // guard.
        startRealPay();
        PurchasingService.purchase(productId);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

        Log.e(TAG, "确定购买状态: requestId (" + requestId
                + ") userId (" + userId
                + ") purchaseRequestStatus (" + status + ")");

        // Runs before the status switch, so the Amazon user id is recorded for every outcome.
        orderInfo.setAmazonUserId(userId);

        switch (status)
        {
            case SUCCESSFUL:
                paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_SUCCESS + "");
                paymentResult.setErrorDesc("Amazon  Purchase successful.");
                // The status codes are "1" success, "7" already purchased, "8" invalid SKU and "2"
                // failed. The same code goes to both paymentResult and orderInfo.
                paymentResult.status = "1";

                paymentResult.setAmazonUserId(userId);

                //设置购买状态
                orderInfo.setStatus("1");

                //收货
                final Receipt receipt = purchaseResponse.getReceipt();
                final UserData userData = purchaseResponse.getUserData();
                handleReceipt(receipt, userData);

                break;

            case ALREADY_PURCHASED:
                Log.d(TAG, "onPurchaseResponse: already purchased.");

                paymentResult.status = "7";
                paymentResult.setErrorCode(PaymentStatusCode.ORDER_ALREADY_PURCHASED_AMAZON + "");
                paymentResult.setErrorDesc("Amazon Purchase state error ：already purchased.");

                orderInfo.setStatus("7");
                break;
            case INVALID_SKU:
                Log.d(TAG, "onPurchaseResponse: invalid SKU!");

                paymentResult.status = "8";
                paymentResult.setErrorCode(PaymentStatusCode.ORDER_INVALID_SKU_AMAZON + "");
                paymentResult.setErrorDesc("Amazon  Purchase state error ：invalid SKU!");

                orderInfo.setStatus("8");
                break;

            case FAILED:
            case NOT_SUPPORTED:
                //购买失败
                paymentResult.status = "2";
                paymentResult.setErrorCode(PaymentStatusCode.ORDER_FAILED_AMAZON + "");
                paymentResult.setErrorDesc("Amazon Purchase fail");

                orderInfo.setStatus("2");
                break;

            default:
                break;
        }

        //保存订单状态
        orderInfo.save2db();

        //返回结果
        payCallback.onPaymentResult(paymentResult);

        // A paid purchase is verified once its payment result is reported, so that result can't
        // carry the verify outcome. Verification needs the receipt fields that handleReceipt set.
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL)
        {
            verifyPurchase();
        }

        //恢复购买状态
        endPurchase();

        //查询未完成订单
        PurchasingService.getPurchaseUpdates(false);

    }

    public void handleReceipt(Receipt receipt, UserData userData)
    {
        paymentResult.setGooglePurchaseToken(receipt.getReceiptId());
        // The client order id is the MD5 of the receipt id. The subscription lookup hashes
        // receipts the same way, so ids stay comparable.
        paymentResult.orderID = MD5Util.toMD5(receipt.getReceiptId());

        orderInfo.setC_order_id(paymentResult.orderID);
        orderInfo.setC_original_json(receipt.toJSON().toString());
        orderInfo.setC_token(receipt.getReceiptId());

        // Cancelled receipts are not reported as fulfilled, but they are still verified.
        if (!receipt.isCanceled())
        {
            // 告知亚马逊已交易
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

        }

    }

    private void revokePurchase(Receipt receipt, UserData userData)
    {

    }

    private UnityGetSubsOrdersCallback mGetSubOrdersCallback;

    /**
     * 查询账号内的订阅订单
     *
     * @param callback
     */
    public void getSubsOrdersInAccount(UnityGetSubsOrdersCallback callback)
    {
        // reset=true asks Amazon for the full purchase history instead of only new updates. It
        // also switches onPurchaseUpdatesResponse from fulfilling receipts to collecting
        // subscription ids.
        reset = true;
        orderIds = new ArrayList<>();
        mGetSubOrdersCallback = callback;
        PurchasingService.getPurchaseUpdates(reset);
    }

    private void getSubsOrdersFromServer()
    {
        List<String> oids = new ArrayList<>();

        // The ids are copied before orderIds is nulled, so the request keeps the full list.
        oids.addAll(orderIds);

        reset = false;
        orderIds = null;
        FTPHttpAgency.getInstance().getSubsOrdersByOrderIds(oids, String.valueOf(getPlatformCode()), mGetSubOrdersCallback);
    }

    /**
     * Retrieve current entitlements of items purchased.
     *
     * @param purchaseUpdatesResponse
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        Log.d(TAG, "订单状态: requestId (" + purchaseUpdatesResponse.getRequestId()
                + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus()
                + ") userId (" + purchaseUpdatesResponse.getUserData().getUserId() + ")");

        switch (purchaseUpdatesResponse.getRequestStatus())
        {
            case SUCCESSFUL:
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts())
                {
                    if (!receipt.isCanceled())
                    {
                        // In reset mode receipts are only collected and are not fulfilled again.
                        // In normal mode every receipt that is not cancelled is fulfilled.
                        if (reset)
                        {
                            if (ProductType.SUBSCRIPTION == receipt.getProductType())
                            {
                                if (orderIds == null)
                                {
                                    orderIds = new ArrayList<>();
                                }
                                orderIds.add(MD5Util.toMD5(receipt.getReceiptId()));
                            }
                        }
                        else
                        {
                            // 告知亚马逊已交易
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        }
                    }
                }

                // Results come in pages. The same reset flag is passed on so later pages keep the
                // same mode.
                if (purchaseUpdatesResponse.hasMore())
                {
                    PurchasingService.getPurchaseUpdates(reset);
                }
                else
                {
                    if (reset)
                    {
                        // Only after the last page is the collected subscription list sent to the
                        // server.
                        getSubsOrdersFromServer();
                    }
                }
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;

            default:
                break;
        }

    }

    private GetProductsCallback mGetProductsCallback;


    public void getProductInfo(List<String> inappItemIds, List<String> subsItemIds, GetProductsCallback mCallback)
    {
        try
        {
            LogUtil.print("getProductItemsInfo >> inappItemIds: \n" + new JSONArray(inappItemIds).toString(4));
            LogUtil.print("getProductItemsInfo >> subsItemIds: \n" + new JSONArray(subsItemIds).toString(4));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Set<String> productSkus = new HashSet<String>();
        productSkus.addAll(inappItemIds);
        productSkus.addAll(subsItemIds);

        productSkus.remove(null);
        productSkus.remove("");

        // Only one product callback is held at a time, so a new request replaces one still
        // pending.
        mGetProductsCallback = mCallback;

        PurchasingService.getProductData(productSkus);
    }

    /**
     * 获取商品信息
     *
     * @param activity
     * @param inappItemIds
     * @param callback
     */
    public void getProductInfo(Activity activity, final List<String> inappItemIds, final GetProductsCallback callback)
    {
        this.activity = activity;

        try
        {
            LogUtil.print("getProductItemsInfo >> inappItemIds: \n" + new JSONArray(inappItemIds).toString(4));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Set<String> productSkus = new HashSet<String>();
        productSkus.addAll(inappItemIds);

        productSkus.remove(null);
        productSkus.remove("");

        // If no usable SKU is left, the callback fails at once, on the calling thread, and Amazon
        // is not queried.
        if (productSkus.isEmpty())
        {
            callback.onFailed();
            return;
        }

        mGetProductsCallback = callback;

        PurchasingService.getProductData(productSkus);
    }


    /**
     * Get user id and marketplace from Amazon
     *
     * @param userDataResponse
     */
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse)
    {
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        Log.e(TAG, "用户数据: requestId (" + userDataResponse.getRequestId()
                + ") userIdRequestStatus: " + userDataResponse.getRequestStatus() + ")");

        switch (status)
        {
            case SUCCESSFUL:
                Log.d(TAG, "onUserDataResponse: get user id (" + userDataResponse.getUserData().getUserId()
                        + ", marketplace (" + userDataResponse.getUserData().getMarketplace()
                        + ") ");
                //设置用户id
                userIapData = new UserIapData(userDataResponse.getUserData().getUserId(),
                        userDataResponse.getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                break;

            default:
                break;
        }
    }

    @Override
    public String getPlatform()
    {
        return "Amazon";
    }

    @Override
    public int getPlatformCode()
    {
        // Sent to the server as the platform code in subscription queries.
        return 3;
    }

    // activity监听
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        LogUtil.print(TAG + " onActivityCreated=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        LogUtil.print(TAG + " onActivityStarted=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        LogUtil.print(TAG + " onActivityResumed=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        LogUtil.print(TAG + "onActivityPaused=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity)
    {

        //在支付过程中activity的stop事件
        if (isRealPay)
        {
            endPurchase();
        }

        LogUtil.print(TAG + " onActivityStopped=" + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        LogUtil.print(TAG + " onActivitySaveInstanceState=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    @Override
    protected void onVerifyFailed(final int errorCode, String msg)
    {
        // Each failure override ends the purchase after the base handling, so the in-progress
        // guard is always released on failure.
        super.onVerifyFailed(errorCode, msg);
        endPurchase();
    }

    @Override
    protected void onVerifyFailed(PaymentResult paymentResult)
    {
        super.onVerifyFailed(paymentResult);
        endPurchase();
    }

    @Override
    protected void verifyFailed(ArrayList<PaymentResult> results, String errorCode, String message, ListVerifyCallback callback)
    {
        super.verifyFailed(results, errorCode, message, callback);
        endPurchase();
    }

    @Override
    protected void onPayFailed(int errorCode, String msg)
    {
        super.onPayFailed(errorCode, msg);
        endPurchase();
    }

    @Override
    protected void onPayFailed(String errorCode, String msg)
    {
        super.onPayFailed(errorCode, msg);
        endPurchase();
    }
}
