package com.welvimex.www.callbacks;

/**
 * Product query answer for Unity: {"keys": [...], "values": [...]} as JSON text.
 */
public interface UntiyGetProductsCallback {
    void onProductsInfo(String json);

    void onFailed();
}
