/*
 * Stand-in for the maker's common library (com.ftcomm.www, not served anywhere reachable): the
 * server log. Its log server can't be had, so each line goes to android.util.Log.
 */
package com.ftcomm.www.ftlog;

import android.content.Context;
import android.util.Log;

public class FtServerLog {
    private static String appId;

    public static void init(Context context, String appId, boolean debug) {
        FtServerLog.appId = appId;
    }

    public static void i(String tag, String subTag, String msg) {
        Log.i("FtServerLog", appId + " [" + tag + "] " + subTag + ": " + msg);
    }
}
