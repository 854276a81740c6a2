package com.veldavex.sdk;

/**
 * Shared holder for the offer wall's app id, secret key and user id. Both create and showOfferWall
 * in OffersInit check it.
 */
public class OTOfferWallSettings {

    private String appId;
    private String secretKey;
    private String userId;
    private static OTOfferWallSettings OTOfferWallSettings = null;

    public static synchronized OTOfferWallSettings getInstance() {
        if (OTOfferWallSettings == null) {
            OTOfferWallSettings = new OTOfferWallSettings();
        }

        return OTOfferWallSettings;
    }

    /**
     * Replaces all three values on each call. Passing null for any of them turns isInitialized
     * false.
     */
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

    /**
     * Only null is rejected. Empty strings pass as initialized.
     */
    public boolean isInitialized() {
        if(appId == null || secretKey == null || userId == null ) {
            return false;
        }

        return true;
    }
}
