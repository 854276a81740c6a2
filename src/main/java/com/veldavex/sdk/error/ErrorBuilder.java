/*
 * Creates OTException values that report SDK setup mistakes. Each named builder pairs an ErrorCode
 * constant with a message that starts with the SDK name and ends with the INIT_HELPER setup hint
 * for missing settings, and each one sets the level to CONFIGURATION. They all delegate to
 * buildError, which callers can also use directly for other codes and levels.
 */
package com.veldavex.sdk.error;

import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;

public class ErrorBuilder {
    public static OTException buildAppIdNotSetError() {
        return buildError(
                ErrorCode.APP_ID_NOT_SET,
                ErrorMessage.SDK_NAME + " - App id wasn't set.\n"
                        + ErrorMessage.INIT_HELPER,
                ErrorLevel.CONFIGURATION);
    }

    public static OTException buildSecretKeyNotSetError() {
        return buildError(
                ErrorCode.SECRET_KEY_NOT_SET,
                ErrorMessage.SDK_NAME + " - Secret key wasn't set.\n"
                        + ErrorMessage.INIT_HELPER,
                ErrorLevel.CONFIGURATION);
    }

    public static OTException buildPubIdNotSetError() {
        return buildError(
                ErrorCode.PUB_ID_NOT_SET,
                ErrorMessage.SDK_NAME + " - Pub id wasn't set.\n"
                        + ErrorMessage.INIT_HELPER,
                ErrorLevel.CONFIGURATION);
    }

    /**
     * Reports ErrorCode.PUB_ID_NOT_SET (1003), the same code buildPubIdNotSetError uses, so only
     * the message text tells these two errors apart.
     */
    public static OTException buildUserIdNotSetError() {
        return buildError(
                ErrorCode.PUB_ID_NOT_SET,
                ErrorMessage.SDK_NAME + " - User id wasn't set.\n"
                        + ErrorMessage.INIT_HELPER,
                ErrorLevel.CONFIGURATION);
    }

    /**
     * Adds no INIT_HELPER; the message is the SDK name, " - ", then the two-line ISO hint.
     */
    public static OTException buildInvalidIsoCountryCodeError() {
        return buildError(
                ErrorCode.INVALID_ISO_COUNTRY_CODE,
                ErrorMessage.SDK_NAME + " - " + ErrorMessage.INVALID_ISO_COUNTRY_CODE,
                ErrorLevel.CONFIGURATION);
    }
    /**
     * Does no validation; a null message becomes an empty one inside OTException.
     */
    public static OTException buildError(int errorCode, String errorMessage, ErrorLevel errorLevel) {
        return new OTException(errorCode, errorMessage, errorLevel);
    }

    /**
     * Although this covers a null offer id, it still appends INIT_HELPER and uses the
     * CONFIGURATION level like the setup errors.
     */
    public static OTException buildOfferIdNotSetError() {
        return buildError(
                ErrorCode.OFFER_ID_NOT_SET,
                ErrorMessage.SDK_NAME + " - Offer id is null.\n"
                        + ErrorMessage.INIT_HELPER,
                ErrorLevel.CONFIGURATION);
    }
}
