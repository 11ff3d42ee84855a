package com.welvimex.www.callbacks;

import com.welvimex.www.models.PayProduct;

import java.util.Map;

/**
 * Product query answer: the products found, keyed by product id.
 */
public interface GetProductsCallback {
    void onProductsInfo(Map<String, PayProduct> productsMap);

    void onFailed();
}
