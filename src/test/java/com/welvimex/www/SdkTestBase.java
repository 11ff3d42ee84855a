/*
 * Shared fixture for SDK integration tests. Before each test it sets the SDK classes' static state
 * back by reflection, starts the example game activity and a local PaymentServer on the port of
 * the config's serverUrl, and it stops that server afterward. Helpers initialise a platform, pump
 * the main looper while opening activities the SDK launched, run a reissue and wait for its
 * answer, and sign data with a test private key. Three recorder classes capture what the SDK's
 * callbacks receive.
 */
package com.welvimex.www;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvimex.example.Example;
import com.welvimex.example.GameActivity;
import com.welvimex.www.amazonpay.AmazonPaySDK;
import com.welvimex.www.amazonpay.FTAmazonPaySDKApi;
import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.callbacks.ReissueCallback;
import com.welvimex.www.callbacks.UnityGetSubsOrdersCallback;
import com.welvimex.www.callbacks.UntiyGetProductsCallback;
import com.welvimex.www.googlepay.FTGooglePaySDKApi;
import com.welvimex.www.huaweiPay.FTHuaweiPaySDKApi;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.models.PayProduct;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.PaymentServer;

/**
 * Each test starts from a new process's state: the payment server replacement on the config's
 * port, the game's activity, and none of the SDK's singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String USER = "player-1";
    protected GameActivity game;
    protected JSONObject config;
    protected PaymentServer server;

    @Before
    public void startHost() throws Exception {
        // Static fields carry over between tests in one JVM, so each singleton, lock and listener
        // list is set back here; the field names must match the SDK classes exactly, or
        // getDeclaredField throws NoSuchFieldException.
        reset(FTGooglePaySDKApi.class, "instance", null);
        reset(FTHuaweiPaySDKApi.class, "instance", null);
        reset(FTAmazonPaySDKApi.class, "mWelviMexApiInstance", null);
        reset(AmazonPaySDK.class, "inProcess", false);
        reset(AFtPaySDKApi.class, "reissueIsLock", false);
        reset(WELVIMEX.class, "activityCallbackListeners", new ArrayList<>());
        // Runs after the Google singleton was cleared above, so the array holds whatever
        // getInstance returns from that cleared state.
        reset(WELVIMEX.class, "objects", new Object[]{FTGooglePaySDKApi.getInstance()});
        WELVIMEX.USER_ID = null;
        WELVIMEX.debugMissOrder = false;
        WELVIMEX.activity = null;
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        config = Example.config(game);
        // The server listens on the port in the config's serverUrl and gets the same appId and
        // appKey, so requests the SDK sends there reach it.
        server = new PaymentServer(new URL(config.getString("serverUrl")).getPort(), config.getString("appId"), config.getString("appKey"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Passing null as the target works only because every field reset here is static;
     * setAccessible also opens private ones.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected AFtPaySDKApi init(String platform) throws Exception {
        // Initialises with the config's app id and key, the fixed USER and a true flag; idling the
        // main looper then runs what init posted before the API is fetched.
        WELVIMEX.init(game, platform, config.getString("appId"), config.getString("appKey"), USER, true);
        shadowOf(Looper.getMainLooper()).idle();
        return WELVIMEX.getSDKApi(platform);
    }

    /** Runs the main looper and opens what the SDK started until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each check first opens the activities the SDK started, so a flow that waits on a
        // launched screen can move on.
        Example.waitFor(() -> {
            Example.openStartedActivities(game);
            return condition.getAsBoolean();
        });
    }

    /** The verified results that a reissue answers, or null. */
    protected ArrayList<PaymentResult> reissue(AFtPaySDKApi api) throws InterruptedException {
        final List<ArrayList<PaymentResult>> answers = new ArrayList<>();
        // The cast picks the ReissueCallback overload for the method reference; get(0) is the
        // first answer, which may be null.
        api.reissuePurchase(game, (ReissueCallback) answers::add);
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /** The tests' own key signs what only a paid store purchase would carry. */
    protected static String sign(String data, String algorithm) throws Exception {
        // Reads a Base64 PKCS#8 RSA private key from the test resources; a missing resource leaves
        // in null, and the read then throws.
        try (InputStream in = SdkTestBase.class.getClassLoader().getResourceAsStream("test_private_key.b64")) {
            byte[] key = Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            // The algorithm must match the one the SDK verifies with, e.g. SHA256WithRSA for the
            // default in Security.doCheck.
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        }
    }

    /** Records the status that each callback saw when it was called. */
    public static class Payment implements PaymentCallback {
        public final List<String> paid = new ArrayList<>();
        public final List<PaymentResult> verified = new ArrayList<>();

        @Override
        public void onPaymentResult(PaymentResult result) {
            // Copies status and errorCode into one string such as "2:1002" at call time, while
            // verified keeps the object itself and so reflects later changes to it.
            paid.add(result.status + ":" + result.errorCode);
        }

        @Override
        public void onOrderVerifyResult(PaymentResult result) {
            verified.add(result);
        }
    }

    /** Records what a product query answered, in either form. */
    public static class Products implements GetProductsCallback, UntiyGetProductsCallback {
        /**
         * Volatile so that a value written on another thread is seen by the loop polling
         * answered().
         */
        public volatile Map<String, PayProduct> typed;
        public volatile String unity;
        public volatile boolean failed;

        @Override
        public void onProductsInfo(Map<String, PayProduct> productsMap) {
            typed = productsMap;
        }

        @Override
        public void onProductsInfo(String json) {
            unity = json;
        }

        @Override
        public void onFailed() {
            failed = true;
        }

        /**
         * True once any of the three callbacks has run; an empty map or empty text still counts as
         * answered.
         */
        public boolean answered() {
            return typed != null || unity != null || failed;
        }
    }

    public static class SubsOrders implements UnityGetSubsOrdersCallback {
        public volatile String answer;

        @Override
        public void onSuccess(String ordersJson) {
            // The prefixes let success and failure be compared as one string, e.g. "ok:[]" or
            // "failed:-999".
            answer = "ok:" + ordersJson;
        }

        @Override
        public void onFailed(String code) {
            answer = "failed:" + code;
        }
    }
}
