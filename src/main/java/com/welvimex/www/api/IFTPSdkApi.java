/*
 * Declares the payment operations, each as a typed pair and a Unity pair. The Unity versions take
 * id lists as JSON strings and report through string callbacks; AFtPaySDKApi converts them and
 * passes them on to the typed versions.
 */
package com.welvimex.www.api;

import android.app.Activity;

import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.callbacks.PaymentCallbackForUnity;
import com.welvimex.www.callbacks.ReissueCallback;
import com.welvimex.www.callbacks.ReissueCallbackForUnity;
import com.welvimex.www.callbacks.UnityGetSubsOrdersCallback;
import com.welvimex.www.callbacks.UntiyGetProductsCallback;

import java.util.List;

public interface IFTPSdkApi {
    void getProductItemsInfo(Activity activity, List<String> productIds, List<String> subsIds, GetProductsCallback productCallback);

    void getProductItems(Activity activity, List<String> itemIds, String itemType, GetProductsCallback productCallback);

    /**
     * productIds and subsIds are JSON lists in the form JSONUtil.convertUnityJsonList parses.
     */
    void getProductItemsInfo(Activity activity, String productIds, String subsIds, UntiyGetProductsCallback callback);

    void getProductItems(Activity activity, String itemIds, String itemType, UntiyGetProductsCallback callback);

    void reissuePurchase(Activity activity, ReissueCallbackForUnity reissueCallback);

    /**
     * A null list in the callback means nothing was verified or the reissue could not start.
     */
    void reissuePurchase(Activity activity, ReissueCallback reissueCallback);

    void getSubsOrders(Activity activity, UnityGetSubsOrdersCallback callback);

    void getSubsOrdersInAccount(Activity activity, UnityGetSubsOrdersCallback callback);

    void pay(Activity activity, String itemId, String finalItemType, int basePrice, String extData, PaymentCallback payCallback);

    void pay(Activity activity, String itemId, String finalItemType, int basePrice, String extData, PaymentCallbackForUnity payCallback);

    /**
     * 已废弃，改为接口 void getSubsOrdersInAccount(Activity activity, UnityGetSubsOrdersCallback callback);
     */
    @Deprecated
    void getSubsOrdersInGoogleAccount(Activity activity, UnityGetSubsOrdersCallback callback);
}
