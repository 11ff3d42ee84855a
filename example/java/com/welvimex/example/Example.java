/*
 * Runs the SDK end to end under Robolectric. run builds the game activity and reads its config
 * asset. It starts the stub server on the port taken from serverUrl, initialises the SDK, and then
 * makes six calls one after another. After each call, waitFor pumps the main looper until the
 * shared answers list reaches a running total, so no call starts before the one before it has
 * answered. print is the only writer of that list. openStartedActivities plays the system's part
 * for any activity launched while pay runs.
 */
package com.welvimex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welvimex.www.WELVIMEX;
import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.callbacks.PaymentCallbackForUnity;
import com.welvimex.www.callbacks.ReissueCallbackForUnity;
import com.welvimex.www.callbacks.UnityGetSubsOrdersCallback;
import com.welvimex.www.callbacks.UntiyGetProductsCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.PaymentServer;

/**
 * The host's part of a game, run under Robolectric: it starts the payment server replacement,
 * opens the game's activity, initialises the SDK for -Dplatform=google|huawei|amazon and calls
 * each job of the SDK once, printing every answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // With no -Dplatform given, the google path is used.
        String platform = System.getProperty("platform", "google");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        JSONObject config = config(game);
        // The stub server must listen where the SDK will post, so its port comes from serverUrl; a
        // serverUrl without an explicit port makes getPort return -1.
        PaymentServer server = new PaymentServer(new URL(config.getString("serverUrl")).getPort(),
                config.getString("appId"), config.getString("appKey"));
        // The server starts before init and is stopped in finally, so it also stops when a call or
        // wait throws.
        server.start();
        try {
            WELVIMEX.init(game, platform, config.getString("appId"), config.getString("appKey"), "player-1", true);
            AFtPaySDKApi api = WELVIMEX.getSDKApi(platform);
            List<String> answers = new ArrayList<>();

            api.getProductItemsInfo(game, "[\"gold_100\",\"remove_ads\"]", "{\"items\":[\"vip_month\"]}", products("getProductItemsInfo", answers));
            // Each threshold is the running total of answers: a product query adds one whether it
            // succeeds or fails, giving 1 and then 2.
            waitFor(answers, 1);
            api.getProductItems(game, "[\"gold_100\",\"unknown_sku\"]", "1", products("getProductItems", answers));
            waitFor(answers, 2);

            api.pay(game, "gold_100", "1", 99, "level-3", new PaymentCallbackForUnity() {
                @Override
                public void onPaymentResult(String result) {
                    print(answers, "pay onPaymentResult", result);
                }

                @Override
                public void onOrderVerifyResult(String result) {
                    print(answers, "pay onOrderVerifyResult", result);
                }
            });
            // pay answers twice, with a payment result and a verify result, so the total goes from
            // 2 to 4. Started activities are opened in every round because the purchase flow can
            // launch one and wait for its result.
            waitFor(() -> {
                openStartedActivities(game);
                return answers.size() >= 4;
            });

            // The cast gives the lambda its target type.
            api.reissuePurchase(game, (ReissueCallbackForUnity) result -> print(answers, "reissuePurchase", result));
            waitFor(answers, 5);
            api.getSubsOrders(game, subsOrders("getSubsOrders", answers));
            waitFor(answers, 6);
            api.getSubsOrdersInAccount(game, subsOrders("getSubsOrdersInAccount", answers));
            waitFor(answers, 7);
        } finally {
            server.stop();
        }
    }

    /**
     * The host app's ftp_config.json, the asset that the SDK reads too.
     */
    public static JSONObject config(Activity activity) throws Exception {
        try (InputStream in = activity.getAssets().open("ftp_config.json")) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Does what Android does with an activity that the SDK or a store started from the game:
     * creates it, and once it has finished hands its result back to the game and destroys it.
     */
    public static void openStartedActivities(Activity game) {
        ShadowActivity shadow = shadowOf(game);
        // peek tests whether the queue is empty, and getNextStartedActivity then removes that same
        // intent, so each intent is handled once.
        for (Intent intent; (intent = shadow.peekNextStartedActivity()) != null; ) {
            shadow.getNextStartedActivity();
            // setup drives the started activity through create, start and resume.
            ActivityController<Activity> started = Robolectric.buildActivity(activityClass(intent), intent).setup();
            // Only an activity that finished during setup hands back a result. One still open is
            // left as it is, and its intent has already left the queue, so it is not visited
            // again.
            if (started.get().isFinishing()) {
                ShadowActivity startedShadow = shadowOf(started.get());
                shadow.receiveResult(intent, startedShadow.getResultCode(), startedShadow.getResultIntent());
                started.pause().stop().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            // Expects an explicit intent, because the class is loaded from the intent's component
            // name.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, as Android would, until the condition holds; ten seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round. 500 rounds with a 20 ms sleep make about ten
        // seconds, and on timeout the method simply returns without failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs the tasks posted after the condition became true, and it runs after a
        // timeout as well.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(List<String> answers, int count) throws InterruptedException {
        waitFor(() -> answers.size() >= count);
    }

    private static void print(List<String> answers, String call, String answer) {
        System.out.println(call + ": " + answer);
        // Callbacks can arrive on background threads, so additions to the list are serialised.
        synchronized (answers) {
            answers.add(answer);
        }
    }

    private static UntiyGetProductsCallback products(final String call, final List<String> answers) {
        return new UntiyGetProductsCallback() {
            @Override
            public void onProductsInfo(String json) {
                print(answers, call + " onProductsInfo", json);
            }

            @Override
            public void onFailed() {
                // A failure is recorded as an empty answer so the count still moves forward.
                print(answers, call + " onFailed", "");
            }
        };
    }

    private static UnityGetSubsOrdersCallback subsOrders(final String call, final List<String> answers) {
        return new UnityGetSubsOrdersCallback() {
            @Override
            public void onSuccess(String ordersJson) {
                print(answers, call + " onSuccess", ordersJson);
            }

            @Override
            public void onFailed(String code) {
                print(answers, call + " onFailed", code);
            }
        };
    }
}
