package com.welvimex.example;

import android.app.Activity;
import android.content.Intent;

import com.welvimex.www.WELVIMEX;

/**
 * The game's activity: it hands every activity result to the SDK.
 */
public class GameActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WELVIMEX.onActivityResult(this, requestCode, resultCode, data);
    }
}
