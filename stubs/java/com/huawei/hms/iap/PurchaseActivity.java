/*
 * Stand-in for HMS Core IAP: the purchase screen. It takes no payment; it returns at once as a
 * user cancel (returnCode 60000).
 */
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("returnCode", 60000));
        finish();
    }
}
