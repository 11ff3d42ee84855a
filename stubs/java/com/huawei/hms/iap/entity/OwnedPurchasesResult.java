/*
 * Stand-in for HMS Core IAP: the owned purchases of an account. The stand-in owns nothing, so
 * the return code is 0 and every list is empty.
 */
package com.huawei.hms.iap.entity;

import java.util.Collections;
import java.util.List;

public class OwnedPurchasesResult {

    public int getReturnCode() {
        return 0;
    }

    public String getErrMsg() {
        return "success";
    }

    public List<String> getItemList() {
        return Collections.emptyList();
    }

    public List<String> getInAppPurchaseDataList() {
        return Collections.emptyList();
    }

    public List<String> getInAppSignature() {
        return Collections.emptyList();
    }

    public String getSignatureAlgorithm() {
        return null;
    }

    public String getContinuationToken() {
        return null;
    }

    public List<String> getPlacedInappPurchaseDataList() {
        return Collections.emptyList();
    }

    public List<String> getPlacedInappSignatureList() {
        return Collections.emptyList();
    }
}
