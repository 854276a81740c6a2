/*
 * Fixed once built. Every field, the offer id included, is a String, and Survey is Serializable so
 * a SurveyEntity holding a list of them can be too.
 */
package com.veldavex.sdk.model;

import java.io.Serializable;

/**
 * One row of the survey wall. The payout is kept as the server's text.
 */
public class Survey implements Serializable {

    /**
     * A String here, unlike the long offer ids of LogEvent and Result.
     */
    private String offerId;
    private String offerName;
    private String offerDesc;
    private String payout;
    private String iconUrl;

    public Survey(String offerId, String offerName, String offerDesc, String payout, String iconUrl) {
        this.offerId = offerId;
        this.offerName = offerName;
        this.offerDesc = offerDesc;
        this.payout = payout;
        this.iconUrl = iconUrl;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getOfferName() {
        return offerName;
    }

    public String getOfferDesc() {
        return offerDesc;
    }

    public String getPayout() {
        return payout;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
