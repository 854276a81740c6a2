/*
 * Holds one process-wide set of offer-wall credentials and optional sub-ids behind a lazily
 * created singleton. Callers get the shared object through getInstance, store app id, secret key
 * and user id with configInit, then may add up to three sub-ids with configSubids. The getters
 * return whatever was last stored. configInit must run before configSubids, because configInit
 * resets all three sub-ids to null.
 */
package com.veldavex.sdk;

public class OTOfferWallSettings {

    /**
     * The single shared instance; it stays null until the first getInstance call creates it.
     */
    private static OTOfferWallSettings OTOfferWallSettings;
    private String appId;
    private String secretKey;
    private String userId;
    private String subid1;
    private String subid2;
    private String subid3;

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create
     * their own instance.
     */
    public static synchronized OTOfferWallSettings getInstance() {
        if (OTOfferWallSettings == null) {
            OTOfferWallSettings = new OTOfferWallSettings();
        }
        return OTOfferWallSettings;
    }

    /**
     * Returns this so the call can be chained, as in getInstance().configInit(a, b,
     * c).configSubids(x).
     */
    public OTOfferWallSettings configInit(String appId, String secretKey, String userId) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.userId = userId;
        this.subid1 = null;
        this.subid2 = null;
        this.subid3 = null;
        return this;
    }

    /**
     * The shorter overloads pass null for the slots they omit, so configSubids("a") also clears
     * any earlier subid2 and subid3.
     */
    public void configSubids(String subid1) {
        configSubids(subid1, null, null);
    }

    public void configSubids(String subid1, String subid2) {
        configSubids(subid1, subid2, null);
    }

    public void configSubids(String subid1, String subid2, String subid3) {
        this.subid1 = subid1;
        this.subid2 = subid2;
        this.subid3 = subid3;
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

    public String getSubid1() {
        return subid1;
    }

    public String getSubid2() {
        return subid2;
    }

    public String getSubid3() {
        return subid3;
    }

    /**
     * Checks the three values configInit sets and ignores the sub-ids; empty strings count as set
     * because only null is tested.
     */
    public boolean isInitialized() {
        return (this.appId != null && this.secretKey != null && this.userId != null);
    }

}
