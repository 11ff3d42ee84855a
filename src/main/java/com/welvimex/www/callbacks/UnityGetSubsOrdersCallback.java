package com.welvimex.www.callbacks;

public interface UnityGetSubsOrdersCallback {
    /**
     * @param ordersJson the server's subscription orders as a JSON array text
     */
    void onSuccess(String ordersJson);

    /**
     * @param code the server's error code, the HTTP code, or "-999" when not init
     */
    void onFailed(String code);
}
