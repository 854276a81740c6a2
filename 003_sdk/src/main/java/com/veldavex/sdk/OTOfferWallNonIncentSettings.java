package com.veldavex.sdk;

public class OTOfferWallNonIncentSettings {

    static OTOfferWallNonIncentSettings OTOfferWallNonIncentSettings;

    private String appId;
    private String secretKey;
    private String userId;

    public static synchronized OTOfferWallNonIncentSettings getInstance() {
        if (OTOfferWallNonIncentSettings == null) {
            OTOfferWallNonIncentSettings = new OTOfferWallNonIncentSettings();
        }
        return OTOfferWallNonIncentSettings;
    }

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
        if (appId == null || secretKey == null || userId == null)
            return false;
        return true;
    }
}
