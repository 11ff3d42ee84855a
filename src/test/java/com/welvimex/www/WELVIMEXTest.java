/*
 * Integration tests of the WELVIMEX entry point against the local payment server. They cover init
 * from the bundled config, calls made before init, the fan-out of activity results to listeners,
 * the debug switch, and reissue of stored orders, including dropped orders, a second reissue
 * started while one runs, and an unreachable server.
 */
package com.welvimex.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.callbacks.ReissueCallback;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.logical.IActivityCallbackListener;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.models.FtOrder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WELVIMEXTest extends SdkTestBase {

    @Test
    public void initFromTheLocalConfigSignsWithItsKeyAndStoresOrdersWithoutUser() throws Exception {
        // The two-argument init is given no user, so USER_ID stays null and the rest must come
        // from the local config.
        WELVIMEX.init(game, "google");
        assertNull(WELVIMEX.USER_ID);
        AFtPaySDKApi api = WELVIMEX.getSDKApi("google");
        SubsOrders subs = new SubsOrders();
        api.getSubsOrders(game, subs);
        waitFor(() -> subs.answer != null);
        assertEquals("ok:[]", subs.answer);

        // An order stored with a null user must still be found by the reissue; the test expects
        // status 3 with error 100002 for it.
        storeOrder("55", null, "1", "token-55");
        PaymentResult result = reissue(api).get(0);
        assertEquals("3:100002", result.status + ":" + result.errorCode);
    }

    @Test
    public void getApiReachesTheInitMarketAndRefusesBeforeInit() throws Exception {
        SubsOrders before = new SubsOrders();
        WELVIMEX.getApi().getSubsOrders(game, before);
        // Before init the call answers synchronously with -999, so no waitFor is needed.
        assertEquals("failed:-999", before.answer);

        init("huawei");
        SubsOrders after = new SubsOrders();
        WELVIMEX.getApi().getSubsOrdersInAccount(game, after);
        waitFor(() -> after.answer != null);
        assertEquals("ok:[]", after.answer);
    }

    @Test
    public void payAndReissueAreRefusedBeforeInit() throws Exception {
        for (String platform : Arrays.asList("google", "huawei", "amazon")) {
            Payment payment = new Payment();
            // Each platform must refuse at once: the pay callback sees status 2 with error 1002,
            // and the verify callback then sees status 3.
            WELVIMEX.getSDKApi(platform).pay(game, "gold_100", "1", 99, "", payment);
            assertEquals(Collections.singletonList("2:1002"), payment.paid);
            assertEquals("3", payment.verified.get(0).status);
        }
        final List<Object> answers = new ArrayList<>();
        WELVIMEX.getSDKApi("google").reissuePurchase(game, (ReissueCallback) answers::add);
        // A refused reissue calls back with null rather than an empty list.
        assertEquals(Collections.singletonList(null), answers);
    }

    @Test
    public void onActivityResultReachesEveryListenerOnce() {
        final List<String> calls = new ArrayList<>();
        IActivityCallbackListener failing = (activity, requestCode, resultCode, data) -> {
            calls.add("failing");
            // The exception must neither stop later listeners nor escape onActivityResult, since
            // counting still records 7.
            throw new IllegalStateException("listener failed");
        };
        IActivityCallbackListener counting = (activity, requestCode, resultCode, data) -> calls.add("counting " + requestCode);
        WELVIMEX.addActivityCallbackListener(failing);
        WELVIMEX.addActivityCallbackListener(counting);
        // Adding the same listener twice must register it once, so "counting 7" appears a single
        // time.
        WELVIMEX.addActivityCallbackListener(counting);
        WELVIMEX.onActivityResult(game, 7, Activity.RESULT_OK, new Intent());
        WELVIMEX.removeActivityCallbackListener(failing);
        WELVIMEX.onActivityResult(game, 8, Activity.RESULT_OK, null);
        // After the removal only counting runs for request 8, and a null Intent is passed through.
        assertEquals(Arrays.asList("failing", "counting 7", "counting 8"), calls);
    }

    @Test
    public void debugMissOrderNeedsInit() throws Exception {
        // Before init the switch is ignored and the flag stays false.
        WELVIMEX.setDebugMissOrder(true);
        assertFalse(WELVIMEX.debugMissOrder);
        init("google");
        WELVIMEX.setDebugMissOrder(true);
        assertTrue(WELVIMEX.debugMissOrder);
    }

    @Test
    public void reissueDropsUnverifiableOrdersAndRunsOneAtATime() throws Exception {
        AFtPaySDKApi api = init("google");
        // Of three orders, one has status 2, one has no token and one is complete. Only 12 comes
        // back, and afterward none remain for USER, so the other two are removed without a result.
        storeOrder("10", USER, "2", "token-10");
        storeOrder("11", USER, "1", null);
        storeOrder("12", USER, "1", "token-12");
        final List<ArrayList<PaymentResult>> first = new ArrayList<>();
        api.reissuePurchase(game, (ReissueCallback) first::add);
        final List<ArrayList<PaymentResult>> second = new ArrayList<>();
        // Started before the first one finishes, the second reissue is refused at once with null.
        api.reissuePurchase(game, (ReissueCallback) second::add);
        assertEquals(Collections.singletonList(null), second);

        waitFor(() -> !first.isEmpty());
        assertEquals(1, first.get(0).size());
        assertEquals("12:3:100002", first.get(0).get(0).id + ":" + first.get(0).get(0).status + ":" + first.get(0).get(0).errorCode);
        assertTrue(FTPDBUtil.getInstance().selectOrderByUserId(USER).isEmpty());
        // With no stored orders left for USER, a further reissue answers null.
        assertNull(reissue(api));
    }

    @Test
    public void reissueWithTheServerDownFailsAndKeepsTheOrder() throws Exception {
        AFtPaySDKApi api = init("google");
        storeOrder("20", USER, "1", "token-20");
        // With the server stopped, verification fails with 2004, while the order stays stored with
        // its token for a later try.
        server.stop();
        PaymentResult result = reissue(api).get(0);
        assertEquals("3:2004", result.status + ":" + result.errorCode);
        assertEquals("token-20", FTPDBUtil.getInstance().selectOrderByPOrderId("20").getC_token());
    }

    /**
     * Stores an order for gold_100 with the given id, user, status and token; its store order id
     * is "GPA." followed by the id.
     */
    private static void storeOrder(String id, String user, String status, String token) {
        FtOrder order = new FtOrder();
        order.setP_order_id(id);
        order.setUser_id(user);
        order.setProduct_id("gold_100");
        order.setStatus(status);
        order.setC_order_id("GPA." + id);
        order.setC_token(token);
        order.save2db();
    }
}
