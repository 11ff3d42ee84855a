package com.welvimex.www.logical;

/**
 * How a store class (AFtPaySDK) reports one purchase to its API class.
 */
public interface IabCallBack {
    void onPaymentResult(PaymentResult paymentResult);

    void onOrderVerifyResult(PaymentResult paymentResult);
}
