/*
 * Verification results for several orders, delivered as one list.
 */
package com.welvimex.www.callbacks;

import com.welvimex.www.logical.PaymentResult;

import java.util.ArrayList;

public interface ListVerifyCallback {
    void onOrderVerifyResult(ArrayList<PaymentResult> paymentResults);
}
