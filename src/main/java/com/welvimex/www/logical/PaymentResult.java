package com.welvimex.www.logical;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the game sees it. status: "0" verified, "1" paid, "2" payment failed, "3"
 * verify failed, "4" verify not final, "6" pending (Google), "7" already purchased (Amazon) or
 * pending (Huawei), "8" invalid sku.
 */
public class PaymentResult {
    public String id;
    public String ext;
    public String productID;
    public String userID;
    public String status;
    public String errorCode;
    public String errorDesc;
    public String currency;
    public String orderID;
    public String googlePurchaseToken;
    public String amazonUserId;
    public String paymentType;
    public String expiryTime;
    public String isTrialPeriod;
    public int price;

    public void setId(String id) {
        this.id = id;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getGooglePurchaseToken() {
        return googlePurchaseToken;
    }

    public void setGooglePurchaseToken(String googlePurchaseToken) {
        this.googlePurchaseToken = googlePurchaseToken;
    }

    public void setAmazonUserId(String amazonUserId) {
        this.amazonUserId = amazonUserId;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * A result that reaches the verify callback still holding the payment-failed status "2" was
     * never verified, so it is reported as "3" (verify failed). Every other status stays.
     */
    public void secondCheck() {
        if ("2".equals(status)) {
            status = "3";
        }
    }

    /**
     * The keys are the field names, so a Unity class with the same fields reads it.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("ext", ext);
            json.put("productID", productID);
            json.put("userID", userID);
            json.put("status", status);
            json.put("errorCode", errorCode);
            json.put("errorDesc", errorDesc);
            json.put("currency", currency);
            json.put("orderID", orderID);
            json.put("googlePurchaseToken", googlePurchaseToken);
            json.put("amazonUserId", amazonUserId);
            json.put("paymentType", paymentType);
            json.put("expiryTime", expiryTime);
            json.put("isTrialPeriod", isTrialPeriod);
            json.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
