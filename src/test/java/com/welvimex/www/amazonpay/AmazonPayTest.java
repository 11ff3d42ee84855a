/*
 * Runs the SDK's Amazon payment path against the Appstore stubs. The tests cover catalogue
 * queries, a purchase that the stub PurchasingService fails, a purchase that the test itself
 * answers as paid, and reissue together with subscription listing. Each test begins with
 * init("amazon") and then waits on a callback holder (Products, Payment or SubsOrders) until an
 * answer arrives. The wait is needed because the stub posts every answer to the main looper
 * instead of calling back at once.
 */
package com.welvimex.www.amazonpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.welvimex.www.SdkTestBase;
import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.models.FtOrder;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class AmazonPayTest extends SdkTestBase {

    @Test
    public void productQueriesListTheCatalogue() throws Exception {
        AFtPaySDKApi api = init("amazon");
        Products unity = new Products();
        // Three skus are asked for across the in-app and subs JSON arrays, but two keys are
        // expected, so one of the skus gives no entry in the answer.
        api.getProductItemsInfo(game, "[\"gold_100\",\"unknown_sku\"]", "[\"vip_month\"]", unity);
        waitFor(unity::answered);
        assertEquals(2, new JSONObject(unity.unity).getJSONArray("keys").length());

        Products empty = new Products();
        // An empty sku list is expected to end in the failure callback, not in an empty answer.
        api.getProductItems(game, new ArrayList<String>(), "1", empty);
        waitFor(empty::answered);
        assertTrue(empty.failed);
    }

    @Test
    public void payEndsUnpaid() throws Exception {
        AFtPaySDKApi api = init("amazon");
        Payment payment = new Payment();
        // The stub's purchase always answers FAILED with no receipt. This pay is therefore
        // expected to give one unpaid result and a status "3" verification, and to leave no order
        // stored for USER.
        api.pay(game, "gold_100", "1", 99, "level-3", payment);
        waitFor(() -> !payment.verified.isEmpty());
        assertEquals(Collections.singletonList("2:4008"), payment.paid);
        assertEquals("3", payment.verified.get(0).status);
        assertTrue(FTPDBUtil.getInstance().selectOrderByUserId(USER).isEmpty());
    }

    @Test
    public void paidPurchaseIsFulfilledAndVerified() throws Exception {
        AFtPaySDKApi api = init("amazon");
        // The stub keeps a single static listener, so the registration below replaces whatever
        // listener was there before, and every answer then reaches the SDK only through these
        // forwards.
        final AmazonPaySDK sdk = (AmazonPaySDK) FTAmazonPaySDKApi.getInstance().getPaySDK();
        // The test plays the Appstore: every answer reaches the SDK, the purchase one as paid.
        PurchasingService.registerListener(game, new PurchasingListener() {
            @Override
            public void onUserDataResponse(UserDataResponse response) {
                sdk.onUserDataResponse(response);
            }

            @Override
            public void onProductDataResponse(ProductDataResponse response) {
                sdk.onProductDataResponse(response);
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse response) {
                // This is a consumable receipt with no cancel date, so Receipt.isCanceled gives
                // false.
                Receipt receipt = new Receipt("receipt-1", "gold_100", ProductType.CONSUMABLE, new Date(), null);
                // The stub's request id and user data are kept, and only the status and the
                // receipt are changed.
                sdk.onPurchaseResponse(new PurchaseResponse(response.getRequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, response.getUserData(), receipt));
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                sdk.onPurchaseUpdatesResponse(response);
            }
        });
        Payment payment = new Payment();
        api.pay(game, "gold_100", "1", 99, "level-3", payment);
        waitFor(() -> !payment.verified.isEmpty());
        assertEquals(Collections.singletonList("1:3000"), payment.paid);
        assertEquals("0", payment.verified.get(0).status);
        // The Amazon user id in the verified result comes from the user data carried by the stub's
        // purchase answer.
        assertEquals("store-user-1", payment.verified.get(0).amazonUserId);
    }

    @Test
    public void reissueDropsOrdersWithoutAmazonUserAndSubsOrdersInAccountAnswer() throws Exception {
        AFtPaySDKApi api = init("amazon");
        // The stored order has status "1" and a receipt token but no Amazon user id. Reissue is
        // expected to return null and to delete the order from the database.
        FtOrder order = new FtOrder();
        order.setP_order_id("77");
        order.setUser_id(USER);
        order.setStatus("1");
        order.setC_order_id("c-77");
        order.setC_token("receipt-77");
        order.save2db();
        assertNull(reissue(api));
        assertNull(FTPDBUtil.getInstance().selectOrderByPOrderId("77"));

        SubsOrders subs = new SubsOrders();
        // The stub's purchase updates always carry an empty receipt list, which matches the
        // expected "ok:[]".
        api.getSubsOrdersInAccount(game, subs);
        waitFor(() -> subs.answer != null);
        assertEquals("ok:[]", subs.answer);
    }
}
