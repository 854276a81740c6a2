package com.veldavex.sdk;

public class OTOfferWallSettings {

    static OTOfferWallSettings OTOfferWallSettings;

    private String appId;
    private String secretKey;
    private String userId;

    public static synchronized OTOfferWallSettings getInstance() {
        if (OTOfferWallSettings == null) {
            OTOfferWallSettings = new OTOfferWallSettings();
        }
        return OTOfferWallSettings;
    }

    public OTOfferWallSettings configInit(String appId, String secretKey, String userId) {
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
