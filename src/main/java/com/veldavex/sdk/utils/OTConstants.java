/*
 * Shared constants: platform type, request codes for image picking and storage permissions, bundle
 * keys for currency, offer and token values, and string keys for the gaid, playVideo and sub-id
 * parameters.
 */
package com.veldavex.sdk.utils;

public class OTConstants {

    public static final String PLATFORM_TYPE = "mobile";
    /**
     * Distinct values let a result handler tell the two requests apart.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 112, REQUEST_CODE_STORAGE_PERMISSIONS = 113;
    public static final String BUNDLE_CURRENCY_NAME = "bundle_currency_name", BUNDLE_OFFER_ID = "bundle_offer_id",
            BUNDLE_OFFER_NAME = "bundle_offer_name", BUNDLE_SEC_TOKEN = "bundle_sec_token";
	public static final String PARAMETER_GAID = "gaid";
    public static final String PARAMETER_PLAY_VIDEO = "playVideo";

	public static final String NULL_OFFER_ID_KEY = "key_empty";
	public static final String SUB_ID1_PARAMETER_KEY = "subid1";
	public static final String SUB_ID2_PARAMETER_KEY = "subid2";
	public static final String SUB_ID3_PARAMETER_KEY = "subid3";
}
