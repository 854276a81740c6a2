/*
 * Carries a report exactly as given. The constructor checks nothing, so any field may be null or
 * empty and the offer id may be 0.
 */
package com.veldavex.sdk.model;

import java.util.ArrayList;

/**
 * A missing-credits report: contact details, the offer it is about and the paths of the attached
 * images. The username is the publisher's user id.
 */
public class MissingForm {
    private String email;
    private String description;
    private String secToken;
    private String appId;
    private long offerId;
    private String username;
    /**
     * The list passed in is kept, not copied, and getImagesPath returns that same list, so later
     * changes through either reference show in both.
     */
    private ArrayList<String> imagesPath;

    public MissingForm(String email, String description, String secToken, String appId, long offerId,
                       String username, ArrayList<String> imagesPath) {
        this.email = email;
        this.description = description;
        this.secToken = secToken;
        this.appId = appId;
        this.offerId = offerId;
        this.username = username;
        this.imagesPath = imagesPath;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }

    public String getSecToken() {
        return secToken;
    }

    public String getAppId() {
        return appId;
    }

    public long getOfferId() {
        return offerId;
    }

    public String getUsername() {
        return username;
    }

    public ArrayList<String> getImagesPath() {
        return imagesPath;
    }
}
