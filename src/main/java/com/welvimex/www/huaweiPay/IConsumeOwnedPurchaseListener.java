/*
 * Reports a consumed owned purchase's HMS IAP result, or an error code and message.
 */
package com.welvimex.www.huaweiPay;

import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;

public interface IConsumeOwnedPurchaseListener {
    void onConsume(ConsumeOwnedPurchaseResult result);

    void onFailed(int errCode, String errMsg);
}
