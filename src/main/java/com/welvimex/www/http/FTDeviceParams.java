/*
 * Captures the device model, OS release, package name and app version name when getInstance is
 * first called, and addTo copies them into a request body. Any context passed later is ignored.
 */
package com.welvimex.www.http;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and app facts sent with each order registration, read once.
 */
public class FTDeviceParams {
    private static FTDeviceParams instance;
    private final String deviceModel;
    private final String osVersion;
    private final String packageName;
    /**
     * Stays as the empty string if the package lookup throws.
     */
    private String appVersion = "";

    private FTDeviceParams(Context context) {
        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        packageName = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized FTDeviceParams getInstance(Context context) {
        if (instance == null) {
            instance = new FTDeviceParams(context);
        }
        return instance;
    }

    /**
     * The four keys are added to the body before it is signed and posted.
     */
    void addTo(JSONObject body) throws JSONException {
        body.put("device_model", deviceModel);
        body.put("os_version", osVersion);
        body.put("package_name", packageName);
        body.put("app_version", appVersion);
    }
}
