/*
 * Holds the survey module's app id, secret key and user id in one lazily created shared object,
 * which SDK start-up reads to decide whether surveys can be started.
 */
package com.veldavex.sdk;

public class OTSurveySettings {

    private String appId;
    private String secretKey;
    private String userId;
    private static OTSurveySettings OTSurveySettings = null;

    public static synchronized OTSurveySettings getInstance() {
        if (OTSurveySettings == null) {
            OTSurveySettings = new OTSurveySettings();
        }

        return OTSurveySettings;
    }

    public OTSurveySettings configInit(String appId, String secretKey, String userId) {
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
     * True only when none of the three values is null; an empty string still counts as set.
     */
    public boolean isInitialized() {
        if(appId == null || secretKey == null || userId == null ) {
            return false;
        }

        return true;
    }
}
