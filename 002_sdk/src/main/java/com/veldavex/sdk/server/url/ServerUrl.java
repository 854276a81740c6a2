package com.veldavex.sdk.server.url;

import android.net.Uri;
import android.text.TextUtils;

import com.veldavex.sdk.BuildConfig;
import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;

/**
 * Builds every request URL as https on SERVER_DOMAIN. Uri.Builder percent-encodes path segments
 * and query values, so raw keys and ids can be passed in.
 */
public class ServerUrl {

    /**
     * Parameter keys are sent verbatim, including the upper-case USER_ID and the mixed-case
     * ShowRewardedVideoOnly.
     */
    public static final String
            SERVER_URL_SCHEME = "https",
            SERVER_DOMAIN = "rewards-api.example",
            SERVER_API_PATH = "api",
            USER_INFO_PATH = "userinfo",
            SDK_INIT_PATH = "app_init",
            OFFER_COUNT_PATH = "offers_count",
            MISSING_PATH = "missing",
            LOG_EVENT_PATH = "log_event",
            REGISTER_IMPRESSION = "register_impression",
            AD_CREDITS_USER_TOTALS = "usertotals",
            SURVEYS_PATH = "surveys_api",

    USER_ID_PARAMETER_KEY = "USER_ID",
            SECRET_KEY_PARAMETER_KEY = "secretkey",
            APP_ID_PARAMETER_KEY = "appid",
            PLATFORM_PARAMETER_KEY = "platform",
            COUNTRY_PARAMETER_KEY = "country",
            PAYOUT_TYPE_KEY = "payout_type",
            SDK_VERSION_PARAMETER_KEY = "v",
            SHOW_HTML_TAGS_PARAMETER_KEY = "show_html_tags",
            DEVICE_PARAMETER_KEY = "device",
            PROXY_STOP_PARAMETER_KEY = "proxystop",
            SHOW_REWARDED_VIDEO_ONLY_KEY = "ShowRewardedVideoOnly",
            OFFER_ID_KEY = "offer_id",
            MONETIZATION_TOOL_KEY = "monetization_tool",
            SDK_VERSION_S_PARAMETER_KEY = "v1",
            LOG_ERROR_PARAMETER_KEY = "log_error";

    public static String buildInitToolUrl(String secretKey, String appId, int toolKey) throws OTException {
        // The third argument is the non-empty literal "test", so only the secret key and app id
        // can fail validation here.
        validationRequestParameters(secretKey, appId, "test");

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(SDK_INIT_PATH)
                .appendQueryParameter(PLATFORM_PARAMETER_KEY, "mobile")
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId)
                .appendQueryParameter(MONETIZATION_TOOL_KEY, String.valueOf(toolKey));

        return builder.build().toString();
    }

    public static String buildImpressionUrl(String offerId, MonetizationToolEnum sdkType) throws OTException {
        // Only SDK_WALL reads the wall settings. Any other type leaves all three null, and
        // validation then throws the secret-key error.
        String secretKey = null, appId = null, userId = null;
        OTOfferWallSettings offerWallSettings = OTOfferWallSettings.getInstance();
        if (sdkType == MonetizationToolEnum.SDK_WALL) {
            secretKey = offerWallSettings.getSecretKey();
            appId = offerWallSettings.getAppId();
            userId = offerWallSettings.getUserId();
        }
        validationRequestParameters(secretKey, appId, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(REGISTER_IMPRESSION)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId);

        // offer_id is optional and is left out entirely when null.
        if (offerId != null) {
            builder.appendQueryParameter(OFFER_ID_KEY, offerId);
        }

        return builder.build().toString();
    }

    public static String buildOffersUrl(boolean isVideoOnly) throws OTException {
        String secretKey, appId, userId;
        OTOfferWallSettings offerWallSettings = OTOfferWallSettings.getInstance();

        secretKey = offerWallSettings.getSecretKey();
        appId = offerWallSettings.getAppId();
        userId = offerWallSettings.getUserId();
        validationRequestParameters(secretKey, appId, userId);

        // There is no extra path segment, so this request goes to /api itself. The version "4.2.2"
        // is also hard-coded in buildOffersCountUrl.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId)
                .appendQueryParameter(PLATFORM_PARAMETER_KEY, "mobile")
                .appendQueryParameter(SHOW_HTML_TAGS_PARAMETER_KEY, "1")
                .appendQueryParameter(SDK_VERSION_PARAMETER_KEY, "4.2.2")
                .appendQueryParameter(DEVICE_PARAMETER_KEY, "android");

        // The flag is appended only when true. False sends no parameter at all, not "0".
        if (isVideoOnly){
            builder.appendQueryParameter(SHOW_REWARDED_VIDEO_ONLY_KEY, "1");
        }

        return builder.build().toString();
    }

    public static String buildOffersCountUrl() throws OTException {
        String secretKey, appId, userId;
        OTOfferWallSettings veldaVexSettings = OTOfferWallSettings.getInstance();

        secretKey = veldaVexSettings.getSecretKey();
        appId = veldaVexSettings.getAppId();
        userId = veldaVexSettings.getUserId();
        validationRequestParameters(secretKey, appId, userId);

        // Unlike buildOffersUrl, country is fixed to "unknown" and ShowRewardedVideoOnly is always
        // 1.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(OFFER_COUNT_PATH)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId)
                .appendQueryParameter(PLATFORM_PARAMETER_KEY, "mobile")
                .appendQueryParameter(SHOW_HTML_TAGS_PARAMETER_KEY, "1")
                .appendQueryParameter(SDK_VERSION_PARAMETER_KEY, "4.2.2")
                .appendQueryParameter(DEVICE_PARAMETER_KEY, "android")
                .appendQueryParameter(COUNTRY_PARAMETER_KEY, "unknown")
                .appendQueryParameter(SHOW_REWARDED_VIDEO_ONLY_KEY, "1");

        // proxystop=0 is added only when the build flag is on.
        if (BuildConfig.isProxyCheckingEnabled)
            builder.appendQueryParameter(PROXY_STOP_PARAMETER_KEY, "0");

        return builder.build().toString();
    }

    /**
     * For example, appId "a", secretKey "k" and userId "u" give
     * /api/userinfo?secretkey=k&USER_ID=u&appid=a. The query order follows the append calls, not
     * the argument order.
     */
    public static String buildUserInfoUrl(String appId, String secretKey, String userId) throws OTException {
        validationRequestParameters(secretKey, appId, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(USER_INFO_PATH)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId);

        return builder.build().toString();
    }

    /**
     * The path is /api/usertotals, with all three credentials taken from the wall settings.
     */
    public static String buildAdCreditsUrl(MonetizationToolEnum toolType) throws OTException {
        String secretKey, appId, userId;
        OTOfferWallSettings otOfferWallSettings = OTOfferWallSettings.getInstance();

        secretKey = otOfferWallSettings.getSecretKey();
        appId = otOfferWallSettings.getAppId();
        userId = otOfferWallSettings.getUserId();
        validationRequestParameters(secretKey, appId, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(AD_CREDITS_USER_TOTALS)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId);

        return builder.build().toString();
    }

    public static String buildSendErrorLogUrl(MonetizationToolEnum toolType) throws OTException {
        // Nothing is validated here, so an error log URL is still built when credentials are
        // missing. For types other than SDK_WALL the three parameters are sent with empty values.
        String secretKey = "";
        String appId = "";
        String userId = "";

        OTOfferWallSettings otOfferWallSettings = OTOfferWallSettings.getInstance();
        if (toolType == MonetizationToolEnum.SDK_WALL) {
            secretKey = otOfferWallSettings.getSecretKey();
            appId = otOfferWallSettings.getAppId();
            userId = otOfferWallSettings.getUserId();
        }

        Uri.Builder builder = new Uri.Builder();
        // The key constants serve as path segments here, giving /surveys_api/v1/log_error.
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SURVEYS_PATH)
                .appendPath(SDK_VERSION_S_PARAMETER_KEY)
                .appendPath(LOG_ERROR_PARAMETER_KEY)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId);

        return builder.build().toString();
    }

    /**
     * This takes no parameters and does no validation, so it never throws.
     */
    public static String buildMissingUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(MISSING_PATH);

        return builder.build().toString();
    }

    public static String buildLogEventUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(LOG_EVENT_PATH);

        return builder.build().toString();
    }

    /**
     * The checks run in the order secret key, app id, user id, and only the first empty one is
     * reported. TextUtils.isEmpty treats null and "" alike, so a whitespace-only value passes.
     */
    private static void validationRequestParameters(String secretKey, String appId, String userId)
            throws OTException {
        if (TextUtils.isEmpty(secretKey)) {
            throw ErrorBuilder.buildSecretKeyNotSetError();
        } else if (TextUtils.isEmpty(appId)) {
            throw ErrorBuilder.buildAppIdNotSetError();
        } else if (TextUtils.isEmpty(userId)) {
            throw ErrorBuilder.buildUserIdNotSetError();
        }
    }
}
