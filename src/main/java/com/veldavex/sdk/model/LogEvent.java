/*
 * Fixed once built: the constructor sets four fields and only getters follow.
 */
package com.veldavex.sdk.model;

/**
 * One named event for an offer, as posted to the log-event endpoint.
 */
public class LogEvent {
    private long offerId;
    private String appId;
    /**
     * The constructor gives no pub id, so it stays null and is sent as an empty field.
     */
    private String pubId;
    private String pubUserId;
    private String eventName;

    /**
     * appId, pubUserId and eventName are three String parameters in a row, so swapping two of them
     * still compiles; keep the argument order.
     */
    public LogEvent(long offerId, String appId, String pubUserId, String eventName) {
        this.offerId = offerId;
        this.appId = appId;
        this.pubUserId = pubUserId;
        this.eventName = eventName;
    }

    public long getOfferId() {
        return offerId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPubId() {
        return pubId;
    }

    public String getPubUserId() {
        return pubUserId;
    }

    public String getEventName() {
        return eventName;
    }
}
