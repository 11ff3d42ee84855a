/*
 * Stand-in for HMS Core IAP: reads the return code and carrier id from a result Intent.
 */
package com.huawei.hms.iap.util;

import android.content.Intent;

public final class IapClientHelper {

    private IapClientHelper() {
    }

    public static int parseRespCodeFromIntent(Intent intent) {
        return intent == null ? -1 : intent.getIntExtra("returnCode", -1);
    }

    public static int parseCarrierIdFromIntent(Intent intent) {
        return intent == null ? -1 : intent.getIntExtra("carrierId", -1);
    }
}
