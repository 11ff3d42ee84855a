package com.welvimex.www.callbacks;

/**
 * PaymentCallback for Unity: each PaymentResult as JSON text.
 */
public interface PaymentCallbackForUnity {
    void onPaymentResult(String result);

    void onOrderVerifyResult(String result);
}
