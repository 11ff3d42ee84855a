/*
 * Runs the SDK's Google Play payment path against the Billing stubs under Robolectric. The stub's
 * launchBillingFlow only starts ProxyBillingActivity. Tests that need a paid purchase wait for
 * that start, then build and sign a purchase themselves and pass it to
 * GooglePaySDK.onPurchasesUpdated with an OK result. The remaining tests let the sheet end unpaid,
 * and check that a second pay is refused while the sheet is open. They also cover a bad signature,
 * a refused server verification that is kept and later reissued, and the debug missed-order mode.
 */
package com.welvimex.www.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welvimex.example.Example;
import com.welvimex.www.SdkTestBase;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.models.FTPConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class GooglePayTest extends SdkTestBase {

    @Test
    public void productQueriesListTheCatalogue() throws Exception {
        AFtPaySDKApi api = init("google");
        Products unity = new Products();
        // Here the subs skus come wrapped in an object under "items". Three keys are expected from
        // three skus. Keys and values line up by index, as the second assertion checks at index 0.
        api.getProductItemsInfo(game, "[\"gold_100\",\"remove_ads\"]", "{\"items\":[\"vip_month\"]}", unity);
        waitFor(unity::answered);
        JSONObject json = new JSONObject(unity.unity);
        assertEquals(3, json.getJSONArray("keys").length());
        assertEquals(json.getJSONArray("keys").getString(0), json.getJSONArray("values").getJSONObject(0).getString("productId"));

        Products typed = new Products();
        // Only vip_month is expected back and the typed map holds one entry, so unknown_sku gives
        // none. The JSON string pins the field order and shows currencySymbol joining the currency
        // and the price, "USD" and "4.99" into "USD 4.99".
        api.getProductItems(game, new ArrayList<>(Arrays.asList("vip_month", "unknown_sku")), "subs", typed);
        waitFor(typed::answered);
        assertEquals("{\"productId\":\"vip_month\",\"price\":\"4.99\",\"currency\":\"USD\",\"desc\":\"VIP perks for one month\","
                + "\"title\":\"VIP Month\",\"currencySymbol\":\"USD 4.99\"}", typed.typed.get("vip_month").getJSONObject().toString());
        assertEquals(1, typed.typed.size());
    }

    @Test
    public void payEndsUnpaidAndTheSheetCanOpenAgain() throws Exception {
        AFtPaySDKApi api = init("google");
        // Paying twice checks that a sheet which ends unpaid can be opened again. Each round is
        // expected to give the same unpaid result and to leave no stored order.
        for (int i = 0; i < 2; i++) {
            Payment payment = new Payment();
            api.pay(game, "gold_100", "inapp", 99, "level-3", payment);
            waitFor(() -> !payment.verified.isEmpty());
            assertEquals(Collections.singletonList("2:3001"), payment.paid);
            assertEquals("3", payment.verified.get(0).status);
        }
        assertTrue(FTPDBUtil.getInstance().selectOrderByUserId(USER).isEmpty());
    }

    @Test
    public void payIsRefusedWhileTheSheetIsOpen() throws Exception {
        AFtPaySDKApi api = init("google");
        // The first pay opens ProxyBillingActivity, and peek leaves that start in the queue. The
        // second pay is made while the sheet is open, and its results are asserted with no wait,
        // so the refusal is expected to arrive at once.
        api.pay(game, "gold_100", "inapp", 99, "", new Payment());
        Example.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Payment second = new Payment();
        api.pay(game, "gold_100", "inapp", 99, "", second);
        assertEquals(Collections.singletonList("2:1007"), second.paid);
        assertEquals("3", second.verified.get(0).status);
    }

    @Test
    public void paidPurchaseIsVerifiedAndListedAsSubscription() throws Exception {
        AFtPaySDKApi api = init("google");
        // After a paid subs purchase no order stays in the database, yet getSubsOrders still lists
        // the purchase. Its c_order_id is the purchase's orderId, and substring(3) skips the "ok:"
        // prefix.
        Payment payment = payPaid(api, "vip_month", "subs", true);
        assertEquals(Collections.singletonList("1:3000"), payment.paid);
        assertEquals("0", payment.verified.get(0).status);
        assertEquals("GPA.vip_month", payment.verified.get(0).orderID);
        assertTrue(FTPDBUtil.getInstance().selectOrderByUserId(USER).isEmpty());

        SubsOrders subs = new SubsOrders();
        api.getSubsOrders(game, subs);
        waitFor(() -> subs.answer != null);
        assertEquals("GPA.vip_month", new JSONArray(subs.answer.substring(3)).getJSONObject(0).getString("c_order_id"));

        SubsOrders inAccount = new SubsOrders();
        api.getSubsOrdersInAccount(game, inAccount);
        waitFor(() -> inAccount.answer != null);
        // The in-account list is expected to be empty, and the stub BillingClient's queryPurchases
        // returns no purchases.
        assertEquals("ok:[]", inAccount.answer);
    }

    @Test
    public void badSignatureFailsThePayment() throws Exception {
        // The signature is made over the JSON plus a trailing space, so it does not match the
        // purchase data.
        Payment payment = payPaid(init("google"), "gold_100", "inapp", false);
        assertEquals(Collections.singletonList("2:5005"), payment.paid);
        assertEquals("3", payment.verified.get(0).status);
    }

    @Test
    public void refusedVerificationIsKeptAndReissued() throws Exception {
        AFtPaySDKApi api = init("google");
        Payment payment = openSheet(api, "gold_100", "inapp");
        // Verification runs under a wrong app key. The app key from the test config is restored
        // only after storeAnswersPaid has waited for the result, so the reissue below runs with
        // the right key.
        FTPConfig.getInstance(game).init(null, null, "wrong-key", true);
        storeAnswersPaid(payment, "gold_100", true);
        FTPConfig.getInstance(game).init(null, null, config.getString("appKey"), true);
        assertEquals("3", payment.verified.get(0).status);
        assertEquals("5003", payment.verified.get(0).errorCode);
        // The refused purchase stays as one stored order for USER. Reissue then verifies it as "0"
        // with the Google order id and removes the order.
        assertEquals(1, FTPDBUtil.getInstance().selectOrderByUserId(USER).size());

        PaymentResult reissued = reissue(api).get(0);
        assertEquals("0:GPA.gold_100", reissued.status + ":" + reissued.orderID);
        assertTrue(FTPDBUtil.getInstance().selectOrderByUserId(USER).isEmpty());
    }

    @Test
    public void debugMissOrderModeKeepsThePaidOrderForReissue() throws Exception {
        AFtPaySDKApi api = init("google");
        // With this mode on, a paid purchase with a correct signature is still reported as status
        // "3" with error "5004", and its order is kept for reissue.
        WELVIMEX.setDebugMissOrder(true);
        Payment payment = payPaid(api, "gold_100", "inapp", true);
        assertEquals("3", payment.verified.get(0).status);
        assertEquals("5004", payment.verified.get(0).errorCode);

        PaymentResult reissued = reissue(api).get(0);
        // The server verified it when the test mode hid the answer.
        assertEquals("4:100003", reissued.status + ":" + reissued.errorCode);
        assertTrue(FTPDBUtil.getInstance().selectOrderByUserId(USER).isEmpty());
    }

    /**
     * Opens the sheet, then plays the store's paid answer, and returns once the payment has a
     * verification result.
     */
    private Payment payPaid(AFtPaySDKApi api, String sku, String type, boolean goodSignature) throws Exception {
        Payment payment = openSheet(api, sku, type);
        storeAnswersPaid(payment, sku, goodSignature);
        return payment;
    }

    private Payment openSheet(AFtPaySDKApi api, String sku, String type) throws Exception {
        Payment payment = new Payment();
        api.pay(game, sku, type, 99, "level-3", payment);
        // getNextStartedActivity pops the start from Robolectric's queue, unlike the peek used
        // above, so a later wait sees only new starts.
        Example.waitFor(() -> shadowOf(game).getNextStartedActivity() != null);
        return payment;
    }

    /**
     * Plays the store where its stand-in would show the sheet: the purchase comes back paid,
     * signed with the tests' key (or over other data).
     */
    private void storeAnswersPaid(Payment payment, String sku, boolean goodSignature) throws Exception {
        String orderId = FTPDBUtil.getInstance().selectOrderByUserId(USER).get(0).getP_order_id();
        String json = new JSONObject().put("orderId", "GPA." + sku).put("productId", sku).put("purchaseToken", "token-" + sku)
                .put("purchaseState", 0).put("obfuscatedAccountId", orderId).toString();
        // The signature uses SHA1withRSA over the exact JSON, or over the JSON plus a space when
        // goodSignature is false.
        Purchase purchase = new Purchase(json, sign(goodSignature ? json : json + " ", "SHA1withRSA"));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        ((GooglePaySDK) FTGooglePaySDKApi.getInstance().getPaySDK()).onPurchasesUpdated(ok, Collections.singletonList(purchase));
        waitFor(() -> !payment.verified.isEmpty());
    }
}
