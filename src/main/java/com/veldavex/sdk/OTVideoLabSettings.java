/*
 * Stores the app id, secret key and user id for the video lab module in a single shared object
 * that is created on the first getInstance() call and reused afterwards.
 */
package com.veldavex.sdk;

public class OTVideoLabSettings {

    private String appId;
    private String secretKey;
    private String userId;
    private static OTVideoLabSettings OTVideoLabSettings = null;

    public static synchronized OTVideoLabSettings getInstance() {
        if (OTVideoLabSettings == null) {
            OTVideoLabSettings = new OTVideoLabSettings();
        }

        return OTVideoLabSettings;
    }

    /**
     * Later calls replace earlier values entirely, and passing null for any argument makes
     * isInitialized return false again.
     */
    public OTVideoLabSettings configInit(String appId, String secretKey, String userId) {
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
