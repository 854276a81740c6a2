/*
 * Keeps one shared set of app id, secret key and user id for the non-incentivised offer wall.
 * Callers fill it through configInit, and other code asks isInitialized before it uses the module.
 */
package com.veldavex.sdk;

public class OTOfferWallNonIncentSettings {

    private String appId;
    private String secretKey;
    private String userId;
    private static OTOfferWallNonIncentSettings OTOfferWallNonIncentSettings = null;

    public static synchronized OTOfferWallNonIncentSettings getInstance() {
        if (OTOfferWallNonIncentSettings == null) {
            OTOfferWallNonIncentSettings = new OTOfferWallNonIncentSettings();
        }

        return OTOfferWallNonIncentSettings;
    }

    /**
     * Overwrites all three values at once and returns the same shared object, so a call can chain
     * straight off getInstance().
     */
    public OTOfferWallNonIncentSettings configInit(String appId, String secretKey, String userId) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.userId = userId;

        return this;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isInitialized() {
        if(appId == null || secretKey == null || userId == null ) {
            return false;
        }

        return true;
    }
}
