/*
 * A purchase's outcome and then its verification, as PaymentResult objects.
 */
package com.welvimex.www.callbacks;

import com.welvimex.www.logical.PaymentResult;

public interface PaymentCallback {
    void onPaymentResult(PaymentResult result);

    void onOrderVerifyResult(PaymentResult result);
}
