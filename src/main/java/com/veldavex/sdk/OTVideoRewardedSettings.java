/*
 * Carries the rewarded-video credentials and user id in one shared object; configInit sets them,
 * and isInitialized tells start-up code whether the module may be initialized.
 */
package com.veldavex.sdk;

public class OTVideoRewardedSettings {

    private String appId;
    private String secretKey;
    private String userId;
    /**
     * Created lazily under the class lock in getInstance(), so every caller reads and writes the
     * same three values.
     */
    private static OTVideoRewardedSettings OTVideoRewardedSettings = null;

    public static synchronized OTVideoRewardedSettings getInstance() {
        if (OTVideoRewardedSettings == null) {
            OTVideoRewardedSettings = new OTVideoRewardedSettings();
        }

        return OTVideoRewardedSettings;
    }

    public OTVideoRewardedSettings configInit(String appId, String secretKey, String userId) {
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
     * Returns false as soon as any one of the three values is null.
     */
    public boolean isInitialized() {
        if(appId == null || secretKey == null || userId == null ) {
            return false;
        }

        return true;
    }
}
