/*
 * Holds one offer as a record whose constructor fills every field and whose getters read the
 * fields back; only the description can change afterwards. It implements Serializable, so writing
 * an instance out requires every non-transient field type, including Category and the country
 * list, to be serializable as well.
 */
package com.veldavex.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Offer implements Serializable {
    public static final String TAG = Offer.class.getSimpleName();

    public long getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getUrl() {
        return url;
    }

    public double getPayout() {
        return payout;
    }

    public double getAmount() {
        return amount;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the same list the constructor received, not a copy, so a caller that edits it
     * changes this offer.
     */
    public ArrayList<String> getCountries() {
        return countries;
    }

    public String getPlatform() {
        return platform;
    }

    public Category getCategory() {
        return category;
    }

    public String getDevice() {
        return device;
    }

    /**
     * This is the only setter, so description is the one field that can change after construction.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isCpvAutoRedirect() {
        return cpvAutoRedirect;
    }

    public boolean isRvAutoRedirect() {
        return rvAutoRedirect;
    }

    private long serverId;
    private String name;
    private String description;
    private String previewUrl;
    private String url;
    private double payout;
    private double amount;
    private String imageUrl;
    private ArrayList<String> countries;
    private String platform;
    private Category category;
    private String device;
    private String callToAction;
    private String videoUrl;
    private boolean cpvAutoRedirect;
    private boolean rvAutoRedirect;

    private String bannerUrl;

    public String getBannerUrl() {
        return bannerUrl;
    }

    /**
     * Filled from the constructor's rvDisplayFullBanner argument; the names differ but it is the
     * same flag.
     */
    private boolean fullBanner;

    public boolean isFullBanner() {
        return fullBanner;
    }

    /**
     * Arguments are purely positional, and several neighbouring parameters share a type:
     * previewUrl and url are both String, payout and amount are both double, and the two redirect
     * flags are both boolean. Swapping any such pair still compiles and silently mixes up the
     * fields.
     */
    public Offer(long serverId, String name, String description, String previewUrl, String url,
                 double payout, double amount, String imageUrl, ArrayList<String> countries, String platform,
                 Category category, String device, String callToAction, String videoUrl, boolean cpvAutoRedirect, boolean rvAutoRedirect, String bannerUrl, boolean rvDisplayFullBanner) {
        this.serverId = serverId;
        this.name = name;
        this.description = description;
        this.previewUrl = previewUrl;
        this.url = url;
        this.payout = payout;
        this.amount = amount;
        this.imageUrl = imageUrl;
        // Keeps the caller's list reference as is; a null list stays null and getCountries returns
        // null.
        this.countries = countries;
        this.platform = platform;
        this.category = category;
        this.device = device;
        this.callToAction = callToAction;
        this.videoUrl = videoUrl;
        this.cpvAutoRedirect = cpvAutoRedirect;
        this.rvAutoRedirect = rvAutoRedirect;
        this.bannerUrl = bannerUrl;
        this.fullBanner = rvDisplayFullBanner;
    }

}
