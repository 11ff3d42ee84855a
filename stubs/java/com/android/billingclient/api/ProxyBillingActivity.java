/*
 * Stand-in for Google Play Billing: the purchase screen. It takes no payment; it tells the
 * launching client's listener that the user cancelled, and closes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchasesUpdatedListener listener = BillingClient.launchingListener();
        if (listener != null) {
            listener.onPurchasesUpdated(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED)
                    .setDebugMessage("User canceled")
                    .build(), null);
        }
        finish();
    }
}
