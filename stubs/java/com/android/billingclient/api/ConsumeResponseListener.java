/*
 * Stand-in for Google Play Billing: receives the answer to a consume request, with the token.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
