/*
 * Builds the bodies for order registration, order verification and subscription queries, and sends
 * them all through post. Registration and verification hand the raw HTTP outcome to the caller's
 * IFtHttpCallBack, while subscription queries parse the answer into UnityGetSubsOrdersCallback. A
 * body that fails to build and a transport failure both report -101. The config is read anew on
 * every call from WELVIMEX.appContext, so the SDK has to be initialised first.
 */
package com.welvimex.www.http;

import com.ftcomm.www.http.FtRequest;
import com.ftcomm.www.http.FtResponse;
import com.ftcomm.www.http.IFtHttpCallBack;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.callbacks.UnityGetSubsOrdersCallback;
import com.welvimex.www.models.FTPConfig;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.utils.LogUtil;
import com.welvimex.www.utils.MD5Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The payment server's client. Each call POSTs JSON to the config's serverUrl plus a path on a
 * background thread, with the header sign = MD5(body + appKey), and answers on that thread.
 */
public class FTPHttpAgency {
    private static FTPHttpAgency instance;

    public static synchronized FTPHttpAgency getInstance() {
        if (instance == null) {
            instance = new FTPHttpAgency();
        }
        return instance;
    }

    private FTPConfig.FTPBean config() {
        return FTPConfig.getInstance(WELVIMEX.appContext).getFTP();
    }

    /**
     * order/register answers {"result":"0","id":...} or {"result":"-1","error_code":...}.
     */
    public void payOrderRegist(FtOrder order, IFtHttpCallBack callBack) {
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", config().getAppId());
            body.put("user_id", order.getUser_id());
            body.put("product_id", order.getProduct_id());
            body.put("type", order.getType());
            body.put("base_price", order.getBase_price());
            body.put("price", order.getPrice());
            body.put("currency_code", order.getCurrency_code());
            body.put("payload", order.getPayload());
            body.put("channel", order.getChannel());
            FTDeviceParams.getInstance(WELVIMEX.appContext).addTo(body);
            post("order/register", body, callBack);
        } catch (JSONException e) {
            // A body-building error is reported at once on the caller's thread, with no request or
            // response, unlike network answers, which come from the worker thread.
            callBack.onResponse(-101, null, null, e.getMessage());
        }
    }

    /**
     * order/verify answers {"status":true,"data":[{"id","result","error_code",...}]} or
     * {"status":false,"error_code":...}. ids, cOrderIds and googlePurchaseTokens line up by index.
     */
    public void verifyOrder(List<String> ids, List<String> cOrderIds, List<String> googlePurchaseTokens,
                            List<String> amazonUserIds, String platformCode, IFtHttpCallBack callBack) {
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", config().getAppId());
            body.put("platform", platformCode);
            body.put("ids", new JSONArray(ids));
            // The lists are sent side by side, so entry i of each array describes the same order.
            body.put("c_order_ids", new JSONArray(cOrderIds));
            body.put("tokens", new JSONArray(googlePurchaseTokens));
            body.put("amazon_user_ids", new JSONArray(amazonUserIds));
            post("order/verify", body, callBack);
        } catch (JSONException e) {
            callBack.onResponse(-101, null, null, e.getMessage());
        }
    }

    /**
     * The verified subscription orders of WELVIMEX.USER_ID on that platform.
     */
    public void getSubsOrders(String platformCode, UnityGetSubsOrdersCallback callback) {
        // Under org.json, putting a null value removes the key, so this form sends no order_ids at
        // all.
        getSubsOrders(platformCode, null, callback);
    }

    /**
     * The verified subscription orders whose channel order id is among orderIds.
     */
    public void getSubsOrdersByOrderIds(List<String> orderIds, String platformCode, UnityGetSubsOrdersCallback callback) {
        getSubsOrders(platformCode, new JSONArray(orderIds), callback);
    }

    private void getSubsOrders(String platformCode, JSONArray orderIds, final UnityGetSubsOrdersCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", config().getAppId());
            body.put("user_id", WELVIMEX.USER_ID);
            body.put("platform", platformCode);
            body.put("order_ids", orderIds);
            post("subs/orders", body, new IFtHttpCallBack() {
                @Override
                public void onResponse(int iHttpCode, FtRequest mRequest, FtResponse mResponse, String msg) {
                    // Non-200 codes include -101 from a transport failure, so onFailed receives
                    // "-101" in that case, or "500" for a server error. mResponse is null only in
                    // the -101 case, which is caught here.
                    if (iHttpCode != 200) {
                        callback.onFailed(String.valueOf(iHttpCode));
                        return;
                    }
                    try {
                        JSONObject result = new JSONObject(mResponse.getBody());
                        if (result.getBoolean("status")) {
                            callback.onSuccess(result.getJSONArray("data").toString());
                        } else {
                            callback.onFailed(result.getString("error_code"));
                        }
                    } catch (JSONException e) {
                        // A 200 whose body does not parse, or that lacks status, data or
                        // error_code, reports "200".
                        callback.onFailed(String.valueOf(iHttpCode));
                    }
                }
            });
        } catch (JSONException e) {
            callback.onFailed("-101");
        }
    }

    private void post(final String path, JSONObject json, final IFtHttpCallBack callBack) {
        final String body = json.toString();
        final String url = config().getServerUrl() + path;
        // The sign covers exactly the body string that is later written, and both are fixed on the
        // caller's thread before the worker starts. For example, a body {"app_id":…} followed by
        // the appKey is hashed as one string. The path is appended to serverUrl as it is, so
        // serverUrl needs its own trailing slash.
        final String sign = MD5Util.toMD5(body + config().getAppKey());
        new Thread(new Runnable() {
            @Override
            public void run() {
                FtRequest request = new FtRequest(url, body);
                int code;
                String answer;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The connect and read timeouts each allow 15 seconds, so a silent server
                    // fails after about that long with -101.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("sign", sign);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    code = connection.getResponseCode();
                    // Codes of 400 and up are read from the error stream, so a 4xx or 5xx still
                    // reaches the callback with its code and body. A null error stream gives an
                    // empty body.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    answer = read(in);
                    connection.disconnect();
                } catch (IOException e) {
                    LogUtil.e("request " + url + " failed: " + e);
                    callBack.onResponse(-101, request, null, e.getMessage());
                    return;
                }
                // The callback runs on the worker thread, with msg null on success.
                callBack.onResponse(code, request, new FtResponse(code, answer), null);
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // A read returning -1 at end of stream ends the loop. The bytes are decoded as UTF-8
            // only once all of them are collected, so a multi-byte character split across reads
            // stays intact.
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
