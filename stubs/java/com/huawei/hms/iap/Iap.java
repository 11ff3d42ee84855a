/*
 * Stand-in for HMS Core IAP: the entry point that hands out the stand-in IapClient.
 */
package com.huawei.hms.iap;

import android.app.Activity;

public final class Iap {

    private Iap() {
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
