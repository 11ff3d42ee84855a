package com.welvimex.www.callbacks;

/**
 * ReissueCallback for Unity: {"target": [...]} as JSON text.
 */
public interface ReissueCallbackForUnity {
    void onReissueVerifyResult(String result);
}
