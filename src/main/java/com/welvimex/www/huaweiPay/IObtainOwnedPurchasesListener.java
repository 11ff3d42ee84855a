package com.welvimex.www.huaweiPay;

import java.util.List;

public interface IObtainOwnedPurchasesListener {
    /**
     * @param inAppPurchaseDataList each purchase as InAppPurchaseData JSON text
     */
    void onObtain(List<String> inAppPurchaseDataList);

    void onFailed(int errCode, String errMsg);
}
