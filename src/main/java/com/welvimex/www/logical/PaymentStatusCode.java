/*
 * Holds the integer status codes that AFtPaySDK reports through PaymentResult, grouped by stage:
 * initialization, order pre-registration, payment, consumption and verification.
 */
package com.welvimex.www.logical;

public class PaymentStatusCode {


    //SDK初始化错误的状态码
    public static int PUBLICKEY_ERROR = 1001;
    /**
     * pay() reports this when the SDK is either invalid or not initialized.
     */
    public static int INIT_ERROR = 1002;
    public static int INVENTORY_INPROGRESS_ERROR = 1003;
    public static int INVENTORY_EXCEPTION = 1004;
    public static int INVENTORY_FAILED = 1005;
    public static int INVENTORY_SKU_NOTFOUND = 1006;
    public static int INAPP_INPROGRESS_ERROR = 1007;
    public static int FEATURE_NOT_SUPPORTED = 1009;

    //订单预处理的状态码
    public static int PRE_ORDER_EXCEPTION = 2002;
    public static int PRE_ORDER_SERVER_ERROR = 2003;
    /**
     * Used for HTTP code -101 in both order registration and verification, not only in
     * pre-registration.
     */
    public static int CLIENT_REQUEST_ERROR = 2004;
    //支付结果SDK的状态码
    public static int PAYMENT_SUCCESS = 3000;
    public static int PAYMENT_FAILED = 3001;

    public static int PAYMENT_VERIFY_PAYLOAD_FAILED = 3002;
    public static int PAYMENT_VERIFY_SKU_FAILED = 3003;
    public static int PAYMENT_PENDING = 3004;
    public static int PAYMENT_PURCHASE_ISNULL = 3005;

    //订单消耗的状态码
    public static int ORDER_CONSUME_INPROGRESS_ERROR = 4004;
    public static int ORDER_CONSUME_FAILED = 4005;
    public static int ORDER_ALREADY_PURCHASED_AMAZON = 4006;
    public static int ORDER_INVALID_SKU_AMAZON = 4007;
    public static int ORDER_FAILED_AMAZON = 4008;

    //订单校验的状态码
    public static int ORDER_VERIFY_SUCCESS = 0;
    /**
     * ORDER_VERIFY_SUCCESS above is 0 and is the error code verifyOrders() writes for accepted
     * orders; this exception code covers client-side failures such as JSON errors or a missing
     * HTTP agency.
     */
    public static int ORDER_VERIFY_EXCEPTION = 5002;
    public static int ORDER_VERIFY_SERVER_ERROR = 5003;
    /**
     * verifyOrders() reports this when the HTTP code is 10, including the code it forces in debug
     * miss-order mode.
     */
    public static int TEST_MISSORDER = 5004;
    public static int ORDER_VERIFY_SIGNATURE_ERROR = 5005;
    public static int ORDER_VERIFY_ORDERID_ERROR = 5006;
}
