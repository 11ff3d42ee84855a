/*
 * Holds one process-wide FTPBean, filled from the JSON asset on the first getInstance call and
 * later overlaid by init. getFTP hands out that same bean, so values set by init reach anyone
 * already holding it. If the asset is missing or is not valid JSON, the error is logged and the
 * fields stay null and false.
 */
package com.welvimex.www.models;

import android.content.Context;

import com.welvimex.www.utils.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The host app's local config, the asset ftp_config.json:
 * {"appId", "appKey", "googlePublicKey", "debug", "serverUrl"}. It is read once; init() puts the
 * game's values over it.
 */
public class FTPConfig {
    private static final String CONFIG_FILE = "ftp_config.json";
    private static FTPConfig instance;
    private final FTPBean ftp = new FTPBean();

    private FTPConfig(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies the stream in 1 KB chunks until read stops returning bytes; the whole text is
            // needed before it can be parsed.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            // optString with a null fallback leaves absent keys null; a missing debug key reads as
            // false.
            ftp.appId = json.optString("appId", null);
            ftp.appKey = json.optString("appKey", null);
            ftp.googlePublicKey = json.optString("googlePublicKey", null);
            ftp.debug = json.optBoolean("debug");
            ftp.serverUrl = json.optString("serverUrl", null);
        } catch (Exception e) {
            LogUtil.e("read " + CONFIG_FILE + " failed: " + e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the context matters
     * only on the first call, and later calls ignore it.
     */
    public static synchronized FTPConfig getInstance(Context context) {
        if (instance == null) {
            instance = new FTPConfig(context);
        }
        return instance;
    }

    /**
     * A null value keeps the one from the config file.
     */
    public void init(String appId, String googlePublicKey, String appKey, boolean debug) {
        if (appId != null) ftp.appId = appId;
        if (googlePublicKey != null) ftp.googlePublicKey = googlePublicKey;
        if (appKey != null) ftp.appKey = appKey;
        // Unlike the strings, debug is always overwritten, so the file's debug value never
        // survives a call to init.
        ftp.debug = debug;
    }

    public FTPBean getFTP() {
        return ftp;
    }

    public static class FTPBean {
        private String appId;
        private String appKey;
        private String googlePublicKey;
        private boolean debug;
        private String serverUrl;

        public boolean isDebug() {
            return debug;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getGooglePublicKey() {
            return googlePublicKey;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }
}
