package com.welvimex.www.utils;

import android.util.Log;

/**
 * The SDK's log. print and i write only in debug; e always writes.
 */
public class LogUtil {
    private static final String TAG = "WELVIMEX";
    /**
     * Tag of the status lines meant for the game's developer.
     */
    private static final String MESSAGE_TAG = "WELVIMEX-Message";
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void print(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * A status line of the SDK for the game's developer, logged in debug.
     */
    public static void sendMessageReceiver(String msg) {
        if (debug) {
            Log.i(MESSAGE_TAG, msg);
        }
    }
}
