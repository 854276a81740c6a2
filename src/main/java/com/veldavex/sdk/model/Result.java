/*
 * Fixed once built. The constructor stores the text timestamp and the parsed Date side by side and
 * does not check that they agree. Not Serializable, unlike the survey models.
 */
package com.veldavex.sdk.model;

import java.util.Date;

/**
 * One entry of a user's click history. timestamp is the server's text and date the same moment
 * parsed to local time.
 */
public class Result {
    private String timestamp;
    private String offerName;
    private double defaultPayout;
    private String clickStatus;
    private Date date;
    private long offerId;
    private String secToken;
    /**
     * A separate value from defaultPayout; the constructor takes both and never derives one from
     * the other.
     */
    private double amount;

    public Result(String timestamp, String offerName, double defaultPayout, String clickStatus, Date date,
                  long offerId, String secToken, double amount) {
        this.timestamp = timestamp;
        this.offerName = offerName;
        this.defaultPayout = defaultPayout;
        this.clickStatus = clickStatus;
        this.date = date;
        this.offerId = offerId;
        this.secToken = secToken;
        this.amount = amount;
    }

    public String getOfferName() {
        return offerName;
    }

    public String getClickStatus() {
        return clickStatus;
    }

    public Date getDate() {
        return date;
    }

    public long getOfferId() {
        return offerId;
    }

    public String getSecToken() {
        return secToken;
    }

    public double getAmount() {
        return amount;
    }
}
