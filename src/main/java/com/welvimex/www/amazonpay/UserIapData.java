package com.welvimex.www.amazonpay;

/**
 * The Amazon account that purchases are made with.
 */
public class UserIapData {
    private final String amazonUserId;
    private final String amazonMarketplace;

    public UserIapData(String amazonUserId, String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }
}
