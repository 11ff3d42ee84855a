package com.welvimex.www.logical;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the activity results that the game forwards through WELVIMEX.onActivityResult.
 */
public interface IActivityCallbackListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
