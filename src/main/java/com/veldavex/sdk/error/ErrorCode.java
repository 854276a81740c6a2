/*
 * Integer error codes carried by OTException.getCode. Each specific code is the base UNDEFINED
 * plus a small index.
 */
package com.veldavex.sdk.error;

public class ErrorCode {
    /**
     * Base value; APP_ID_NOT_SET is 1001, and FROM_SERVER_SURVEY is 1010.
     */
    public static final int UNDEFINED = 1000;
    public static final int APP_ID_NOT_SET = UNDEFINED + 1;
    public static final int SECRET_KEY_NOT_SET = UNDEFINED + 2;
    public static final int PUB_ID_NOT_SET = UNDEFINED + 3;
    public static final int INVALID_ISO_COUNTRY_CODE = UNDEFINED + 4;
    public static final int INTERNET_CONNECTION = UNDEFINED + 5;
    public static final int TIMEOUT_INTERNET_CONNECTION = UNDEFINED + 6;
    public static final int DATA_PARSE = UNDEFINED + 7;
    public static final int FROM_SERVER = UNDEFINED + 8;
    public static final int OFFER_ID_NOT_SET = UNDEFINED + 9;
    public static final int FROM_SERVER_SURVEY = UNDEFINED + 10;
}
