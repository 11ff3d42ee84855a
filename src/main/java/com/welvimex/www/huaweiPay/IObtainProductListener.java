/*
 * Receives the HMS IAP product details of a query, or an error code and message.
 */
package com.welvimex.www.huaweiPay;

import com.huawei.hms.iap.entity.ProductInfo;

import java.util.List;

public interface IObtainProductListener {
    void onObtain(List<ProductInfo> productInfos);

    void onFailed(int errCode, String errMsg);
}
