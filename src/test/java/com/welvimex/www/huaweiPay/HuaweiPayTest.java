/*
 * Runs the SDK's Huawei payment path under Robolectric. The tests cover typed and JSON catalogue
 * queries, and a pay that ends as a user cancel. A paid purchase is answered by the test itself
 * through a signed result intent passed to WELVIMEX.onActivityResult. Consume and in-account
 * subscription queries are run against an account that owns nothing.
 */
package com.welvimex.www.huaweiPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvimex.example.Example;
import com.welvimex.www.SdkTestBase;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.db.FTPDBUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class HuaweiPayTest extends SdkTestBase {

    @Test
    public void productQueriesListTheCatalogueByType() throws Exception {
        AFtPaySDKApi api = init("huawei");
        Products typed = new Products();
        // Of gold_100, remove_ads and vip_month, only gold_100 and vip_month are expected back.
        // The TreeSet sorts the keys, so the check does not depend on map order.
        api.getProductItemsInfo(game, new ArrayList<>(Arrays.asList("gold_100", "remove_ads")), new ArrayList<>(Collections.singletonList("vip_month")), typed);
        waitFor(typed::answered);
        assertEquals("[gold_100, vip_month]", new java.util.TreeSet<>(typed.typed.keySet()).toString());

        Products noSubs = new Products();
        // An empty subs list is accepted, and only the in-app sku comes back.
        api.getProductItemsInfo(game, new ArrayList<>(Collections.singletonList("gold_100")), new ArrayList<>(), noSubs);
        waitFor(noSubs::answered);
        assertEquals("[gold_100]", noSubs.typed.keySet().toString());

        Products unity = new Products();
        // With type "3" only remove_ads is expected of the two skus, so the type filters which
        // catalogue entries are returned.
        api.getProductItems(game, "[\"remove_ads\",\"gold_100\"]", "3", unity);
        waitFor(unity::answered);
        assertEquals("[\"remove_ads\"]", new JSONObject(unity.unity).getJSONArray("keys").toString());
    }

    @Test
    public void payEndsAsUserCancelThroughTheGamesActivityResult() throws Exception {
        AFtPaySDKApi api = init("huawei");
        Payment payment = new Payment();
        // The test never answers the started activity, yet the pay is expected to end unpaid with
        // errorDesc "user cancel".
        api.pay(game, "gold_100", "1", 99, "level-3", payment);
        waitFor(() -> !payment.verified.isEmpty());
        assertEquals(Collections.singletonList("2:3001"), payment.paid);
        assertEquals("3", payment.verified.get(0).status);
        assertEquals("user cancel", payment.verified.get(0).errorDesc);
    }

    @Test
    public void paidPurchaseIsConsumedAndVerified() throws Exception {
        AFtPaySDKApi api = init("huawei");
        Payment payment = new Payment();
        api.pay(game, "gold_100", "1", 99, "level-3", payment);
        Example.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        // The start made for a result supplies the request code. The plain started activity is
        // popped as well, so no leftover start remains in the queue.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).getNextStartedActivity();
        String orderId = FTPDBUtil.getInstance().selectOrderByUserId(USER).get(0).getP_order_id();
        String data = new JSONObject().put("productId", "gold_100").put("orderId", "HW.1").put("purchaseToken", "hw-token")
                .put("kind", 0).put("purchaseState", 0).put("developerPayload", orderId + ",level-3").toString();
        // Return code 0, the purchase data and its SHA256WithRSA signature go back through the
        // game's onActivityResult, using the request code the SDK started with.
        Intent result = new Intent().putExtra("returnCode", 0).putExtra("inAppPurchaseData", data)
                .putExtra("inAppPurchaseDataSignature", sign(data, "SHA256WithRSA"));
        WELVIMEX.onActivityResult(game, request.requestCode, Activity.RESULT_OK, result);
        waitFor(() -> !payment.verified.isEmpty());
        // The paid result carries no second code, so it shows as "1:null".
        assertEquals(Collections.singletonList("1:null"), payment.paid);
        assertEquals("0", payment.verified.get(0).status);
        assertEquals("HW.1", payment.verified.get(0).orderID);
    }

    @Test
    public void consumeAndSubsOrdersInAccountFindNothingOwned() throws Exception {
        AFtPaySDKApi api = init("huawei");
        ((FTHuaweiPaySDKApi) api).consumeProduct("gold_100", "1");
        assertTrue(ShadowLog.getLogsForTag("FTHuaweiPay").stream().anyMatch(log -> log.msg.equals("consumeProduct fail, not found gold_100")));

        SubsOrders subs = new SubsOrders();
        api.getSubsOrdersInAccount(game, subs);
        waitFor(() -> subs.answer != null);
        assertEquals("ok:[]", subs.answer);
    }
}
