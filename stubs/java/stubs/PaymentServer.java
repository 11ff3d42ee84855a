/*
 * Replacement for the payment server, which can't be had here: it registers orders, verifies
 * them and lists subscription orders, keeping everything in memory. It serves one app (its id and
 * key) on a local port and refuses, with HTTP 403, a request whose sign header is not
 * MD5(body + app key) or whose app_id is another app's.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PaymentServer {
    static final String MISSING_DATA = "100001";
    static final String UNKNOWN_ORDER = "100002";
    static final String VERIFIED_BEFORE = "100003";

    private final String appId;
    private final String appKey;
    private final HttpServer server;
    /** Registered orders by id: the registration body, with c_order_id, token and platform once verified. */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private int nextId = 1;

    public PaymentServer(int port, String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(body);
            if (!md5(body + appKey).equals(exchange.getRequestHeaders().getFirst("sign"))
                    || !appId.equals(request.optString("app_id"))) {
                code = 403;
                answer = "{\"status\":false,\"error_code\":\"403\"}";
            } else {
                synchronized (this) {
                    answer = answer(exchange.getRequestURI().getPath(), request);
                }
            }
            if (answer == null) {
                code = 404;
                answer = "{\"status\":false,\"error_code\":\"404\"}";
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{\"status\":false,\"error_code\":\"400\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/order/register":
                return register(request).toString();
            case "/order/verify":
                return verify(request).toString();
            case "/subs/orders":
                return subsOrders(request).toString();
            default:
                return null;
        }
    }

    private JSONObject register(JSONObject request) throws JSONException {
        if (request.optString("product_id").isEmpty()) {
            return new JSONObject().put("result", "-1").put("error_code", MISSING_DATA);
        }
        String id = String.valueOf(nextId++);
        orders.put(id, request.put("id", id));
        return new JSONObject().put("result", "0").put("id", id);
    }

    /** Verifies each order that was registered and comes with a channel order id and token. */
    private JSONObject verify(JSONObject request) throws JSONException {
        JSONArray ids = request.getJSONArray("ids");
        JSONArray cOrderIds = request.getJSONArray("c_order_ids");
        JSONArray tokens = request.getJSONArray("tokens");
        JSONArray data = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            String cOrderId = cOrderIds.isNull(i) ? "" : cOrderIds.optString(i);
            String token = tokens.isNull(i) ? "" : tokens.optString(i);
            JSONObject order = orders.get(id);
            JSONObject item = new JSONObject().put("id", id);
            if (order == null) {
                item.put("result", "-1").put("error_code", UNKNOWN_ORDER);
            } else if (order.has("c_order_id")) {
                item.put("result", "1").put("error_code", VERIFIED_BEFORE);
            } else if (cOrderId.isEmpty() || token.isEmpty()) {
                item.put("result", "-1").put("error_code", MISSING_DATA);
            } else {
                order.put("c_order_id", cOrderId).put("token", token).put("platform", request.optString("platform"));
                item.put("result", "0");
            }
            data.put(item);
        }
        return new JSONObject().put("status", true).put("data", data);
    }

    /**
     * The verified subscription orders of the platform: those whose channel order id is among
     * order_ids when it is sent, else those of the user.
     */
    private JSONObject subsOrders(JSONObject request) throws JSONException {
        JSONArray orderIds = request.optJSONArray("order_ids");
        JSONArray data = new JSONArray();
        for (JSONObject order : orders.values()) {
            boolean subs = Arrays.asList("subs", "2", "4").contains(order.optString("type"));
            boolean mine = orderIds != null ? contains(orderIds, order.optString("c_order_id"))
                    : request.optString("user_id").equals(order.optString("user_id"));
            if (subs && mine && order.has("c_order_id") && request.optString("platform").equals(order.optString("platform"))) {
                data.put(new JSONObject().put("id", order.get("id")).put("product_id", order.optString("product_id"))
                        .put("user_id", order.optString("user_id")).put("c_order_id", order.get("c_order_id")));
            }
        }
        return new JSONObject().put("status", true).put("data", data);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
