/*
 * The four monetization tools, each with a fixed numeric code.
 */
package com.veldavex.sdk.model.enums;

public enum MonetizationToolEnum {
    OFFER_WALL(1),
    REWARDED_VIDEO(2),
    NON_INCENT_WALL(3),
    SURVEYS(4);

    private final int value;
    private MonetizationToolEnum(int value) {
        this.value = value;
    }

    /**
     * Returns the explicit code, not ordinal(): OFFER_WALL gives 1 here but has ordinal 0.
     */
    public int getValue() {
        return value;
    }}
