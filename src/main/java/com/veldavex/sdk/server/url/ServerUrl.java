/*
 * Builds the request URLs as strings, one static method per endpoint. Most builders read the
 * secret key, app id and user id from the settings singleton of one monetization tool, check them
 * with validationRequestParameters, and throw OTException before building anything if one is
 * empty. The builder then adds the path segments and query parameters in call order. The user-info
 * and init builders take their credentials as arguments instead. The error-log builder reads
 * settings but does not validate them. The missing and log-event builders add no query at all.
 */
package com.veldavex.sdk.server.url;

import android.net.Uri;
import android.text.TextUtils;

import com.veldavex.sdk.BuildConfig;
import com.veldavex.sdk.OTOfferWallNonIncentSettings;
import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.OTSurveySettings;
import com.veldavex.sdk.OTVideoRewardedSettings;
import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.utils.OTConstants;

/**
 * Builds every request URL on SERVER_DOMAIN. Uri.Builder percent-encodes path segments
 * and query values, so raw keys and ids can be passed in.
 */
public class ServerUrl {
    /**
     * "https" unless the system property veldavex.server.scheme names another scheme; it is read
     * once, when this class is loaded.
     */
    public static final String SERVER_URL_SCHEME = System.getProperty("veldavex.server.scheme", "https");
    /**
     * Every URL shares this host and SERVER_URL_SCHEME, so the builders differ only in path and
     * query.
     */
    public static final String SERVER_DOMAIN = "www.veldavex.com";

    /**
     * Endpoints under the api segment appear as /api/<segment>. The offers builders stop at /api
     * and select their content only through the query.
     */
    public static final String SERVER_API_PATH = "api";
    public static final String USER_INFO_PATH = "userinfo";
    public static final String SDK_INIT_PATH = "app_init";
    public static final String OFFER_COUNT_PATH = "offers_count";
    public static final String MISSING_PATH = "missing";
    public static final String LOG_EVENT_PATH = "log_event";
    public static final String REGISTER_IMPRESSION = "register_impression";
    public static final String AD_CREDITS_USER_TOTALS = "usertotals";
    public static final String SURVEYS_PATH = "surveys_api";

    /**
     * Query keys go out exactly as written, case included. For example, the user id is sent as
     * USER_ID=... while the app id is sent as appid=....
     */
    public static final String USER_ID_PARAMETER_KEY = "USER_ID";
    public static final String SECRET_KEY_PARAMETER_KEY = "secretkey";
    public static final String APP_ID_PARAMETER_KEY = "appid";
    public static final String PLATFORM_PARAMETER_KEY = "platform";
    public static final String COUNTRY_PARAMETER_KEY = "country";
    public static final String PAYOUT_TYPE_KEY = "payout_type";
    public static final String SDK_VERSION_PARAMETER_KEY = "v";
    public static final String SHOW_HTML_TAGS_PARAMETER_KEY = "show_html_tags";
    public static final String DEVICE_PARAMETER_KEY = "device";
    public static final String PROXY_STOP_PARAMETER_KEY = "proxystop";
    public static final String SHOW_REWARDED_VIDEO_ONLY_KEY = "ShowRewardedVideoOnly";
    public static final String OFFER_ID_KEY = "offer_id";
    /**
     * offerid without an underscore is used only by buildGetSurveyUrl. The impression and
     * send-survey URLs use offer_id.
     */
    public static final String OFFER_SURVEY_ID_KEY = "offerid";
    public static final String MONETIZATION_TOOL_KEY = "monetization_tool";
    /**
     * Despite the PARAMETER_KEY names, this value and the next three are appended as path
     * segments, giving paths like /surveys_api/v1/get_surveys.
     */
    public static final String SDK_VERSION_S_PARAMETER_KEY = "v1";
    public static final String GET_SURVEYS_PARAMETER_KEY = "get_surveys";
    public static final String SEND_ANSWERS_PARAMETER_KEY = "set_answers";
    public static final String LOG_ERROR_PARAMETER_KEY = "log_error";

    /**
     * tool is sent as its decimal string. With key k, app a and tool 3 the query is
     * platform=<PLATFORM_TYPE>&secretkey=k&appid=a&monetization_tool=3, under /api/app_init.
     */
    public static String buildInitToolUrl(String secretKey, String appId, int tool) throws OTException {
        // no user is known yet at init time, so a placeholder user id passes validation
        validationRequestParameters(secretKey, appId, "test");

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(SDK_INIT_PATH)
                .appendQueryParameter(PLATFORM_PARAMETER_KEY, OTConstants.PLATFORM_TYPE)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId)
                .appendQueryParameter(MONETIZATION_TOOL_KEY, String.valueOf(tool))
        ;

        return builder.build().toString();
    }

    /**
     * Chooses the credentials by sdkType. REWARDED_VIDEO, OFFER_WALL and NON_INCENT_WALL each read
     * their own settings. Any other value, null included since == comparisons with null are false,
     * reads the survey settings.
     */
    public static String buildImpressionUrl(String offerId, MonetizationToolEnum sdkType) throws OTException {

        OTOfferWallSettings offerWallSettings = OTOfferWallSettings.getInstance();
        OTVideoRewardedSettings OTVRSettings = OTVideoRewardedSettings.getInstance();

        String secretKey = "";
        String appID = "";
        String userId = "";

        if (sdkType == MonetizationToolEnum.REWARDED_VIDEO) {

            secretKey = OTVRSettings.getSecretKey();
            appID = OTVRSettings.getAppId();
            userId = OTVRSettings.getUserId();


        } else if (sdkType == MonetizationToolEnum.OFFER_WALL) {

            secretKey = offerWallSettings.getSecretKey();
            appID = offerWallSettings.getAppId();
            userId = offerWallSettings.getUserId();

        }else if (sdkType == MonetizationToolEnum.NON_INCENT_WALL) {

            secretKey = OTOfferWallNonIncentSettings.getInstance().getSecretKey();
            appID = OTOfferWallNonIncentSettings.getInstance().getAppId();
            userId = OTOfferWallNonIncentSettings.getInstance().getUserId();

        }else{
            secretKey = OTSurveySettings.getInstance().getSecretKey();
            appID = OTSurveySettings.getInstance().getAppId();
            userId = OTSurveySettings.getInstance().getUserId();

        }

        // Runs after the branch, so the check applies to whichever settings were chosen. A tool
        // with no user id set fails here even if the offer id is present.
        validationRequestParameters(secretKey, appID, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(REGISTER_IMPRESSION)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appID);
        // Only null drops offer_id; an empty offerId is still sent as offer_id= with no value.
        if (offerId != null) {
            builder.appendQueryParameter(OFFER_ID_KEY, offerId);
        }

        return builder.build().toString();
    }

    /**
     * onlyVideo = true reads the rewarded-video credentials and adds ShowRewardedVideoOnly=1.
     * false reads the offer-wall credentials. In both cases the path is just /api.
     */
    public static String buildOffersUrl(boolean onlyVideo) throws OTException {
        OTOfferWallSettings offerWallSettings = OTOfferWallSettings.getInstance();
        OTVideoRewardedSettings OTVRSettings = OTVideoRewardedSettings.getInstance();

        String secretKey = "";
        String appID = "";
        String userId = "";

        if (onlyVideo) {

            secretKey = OTVRSettings.getSecretKey();
            appID = OTVRSettings.getAppId();
            userId = OTVRSettings.getUserId();


        } else {

            secretKey = offerWallSettings.getSecretKey();
            appID = offerWallSettings.getAppId();
            userId = offerWallSettings.getUserId();

        }

        // Validation precedes every builder call, so a thrown OTException means no URL was
        // produced.
        validationRequestParameters(secretKey, appID, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appID)
                .appendQueryParameter(PLATFORM_PARAMETER_KEY, OTConstants.PLATFORM_TYPE)
                .appendQueryParameter(SHOW_HTML_TAGS_PARAMETER_KEY, "1")
                .appendQueryParameter(SDK_VERSION_PARAMETER_KEY, BuildConfig.VERSION_NAME)
                .appendQueryParameter(DEVICE_PARAMETER_KEY, "android")
                .appendQueryParameter(COUNTRY_PARAMETER_KEY, "unknown")
        ;

        if (onlyVideo) {
            builder.appendQueryParameter(SHOW_REWARDED_VIDEO_ONLY_KEY, "1");
        }

        // proxystop=0 is added only when this build flag is set, and it is always the last query
        // parameter.
        if (BuildConfig.isProxyCheckingEnabled) {
            builder.appendQueryParameter(PROXY_STOP_PARAMETER_KEY, "0");
        }

        return builder.build().toString();
    }

    /**
     * Same query as the offer-wall form of buildOffersUrl, but with non-incent credentials, no
     * video-only flag and payout_type=cpi.
     */
    public static String buildNonIncentOffersUrl() throws OTException {
        OTOfferWallNonIncentSettings OTOfferWallNIncentSettings = OTOfferWallNonIncentSettings.getInstance();

        String secretKey = OTOfferWallNIncentSettings.getSecretKey();
        String appID = OTOfferWallNIncentSettings.getAppId();
        String userId = OTOfferWallNIncentSettings.getUserId();

        // An empty non-incent user id throws here even if the offer-wall settings are complete,
        // because only the non-incent singleton is read.
        validationRequestParameters(secretKey, appID, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appID)
                .appendQueryParameter(PLATFORM_PARAMETER_KEY, OTConstants.PLATFORM_TYPE)
                .appendQueryParameter(SHOW_HTML_TAGS_PARAMETER_KEY, "1")
                .appendQueryParameter(SDK_VERSION_PARAMETER_KEY, BuildConfig.VERSION_NAME)
                .appendQueryParameter(DEVICE_PARAMETER_KEY, "android")
                .appendQueryParameter(COUNTRY_PARAMETER_KEY, "unknown")
                .appendQueryParameter(PAYOUT_TYPE_KEY, "cpi")
        ;

        if (BuildConfig.isProxyCheckingEnabled) {
            builder.appendQueryParameter(PROXY_STOP_PARAMETER_KEY, "0");
        }

        return builder.build().toString();
    }

    /**
     * Always uses the rewarded-video credentials and always sends ShowRewardedVideoOnly=1, under
     * /api/offers_count.
     */
    public static String buildOffersCountUrl() throws OTException {
        OTVideoRewardedSettings videoRewardedSettings = OTVideoRewardedSettings.getInstance();

        String secretKey = videoRewardedSettings.getSecretKey();
        String appID = videoRewardedSettings.getAppId();
        String userId = videoRewardedSettings.getUserId();

        validationRequestParameters(secretKey, appID, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(OFFER_COUNT_PATH)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appID)
                .appendQueryParameter(PLATFORM_PARAMETER_KEY, OTConstants.PLATFORM_TYPE)
                .appendQueryParameter(SHOW_HTML_TAGS_PARAMETER_KEY, "1")
                .appendQueryParameter(SDK_VERSION_PARAMETER_KEY, BuildConfig.VERSION_NAME)
                .appendQueryParameter(DEVICE_PARAMETER_KEY, "android")
                .appendQueryParameter(COUNTRY_PARAMETER_KEY, "unknown")
                .appendQueryParameter(SHOW_REWARDED_VIDEO_ONLY_KEY, "1")
        ;

        if (BuildConfig.isProxyCheckingEnabled) {
            builder.appendQueryParameter(PROXY_STOP_PARAMETER_KEY, "0");
        }

        return builder.build().toString();
    }

    /**
     * The argument order is appId, secretKey, userId, while validationRequestParameters takes
     * secretKey first. Positional callers must match this signature, or the key and the id swap
     * silently.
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
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appId)
        ;

        return builder.build().toString();
    }

    /**
     * Starts from the offer-wall credentials, so any toolType other than SURVEYS, REWARDED_VIDEO
     * and null included, sends the offer-wall values. The OFFER_WALL branch reads the same getters
     * again.
     */
    public static String buildAdCreditsUrl(MonetizationToolEnum toolType) throws OTException {
        OTOfferWallSettings otOfferWallSettings = OTOfferWallSettings.getInstance();
        OTSurveySettings otSurveysSettings = OTSurveySettings.getInstance();

        String secretKey = otOfferWallSettings.getSecretKey();
        String appID = otOfferWallSettings.getAppId();
        String userId = otOfferWallSettings.getUserId();

        if (toolType == MonetizationToolEnum.OFFER_WALL) {
            secretKey = otOfferWallSettings.getSecretKey();
            appID = otOfferWallSettings.getAppId();
            userId = otOfferWallSettings.getUserId();
        } else if (toolType == MonetizationToolEnum.SURVEYS) {
            secretKey = otSurveysSettings.getSecretKey();
            appID = otSurveysSettings.getAppId();
            userId = otSurveysSettings.getUserId();
        }

        validationRequestParameters(secretKey, appID, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(AD_CREDITS_USER_TOTALS)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appID)
        ;

        return builder.build().toString();
    }

    /**
     * Passes the sentinel NULL_OFFER_ID_KEY, so the one-argument overload leaves offerid out of
     * the query.
     */
    public static String buildGetSurveyUrl() throws OTException {
        return buildGetSurveyUrl(OTConstants.NULL_OFFER_ID_KEY);
    }

    // "key_empty" means no offer id, so the parameter is left out
    public static String buildGetSurveyUrl(String offerId) throws OTException {
        // Always reads the survey settings, whatever tool the caller uses elsewhere.
        OTSurveySettings surveySettings = OTSurveySettings.getInstance();

        String secretKey = surveySettings.getSecretKey();
        String appID = surveySettings.getAppId();
        String userId = surveySettings.getUserId();

        validationRequestParameters(secretKey, appID, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SURVEYS_PATH)
                .appendPath(SDK_VERSION_S_PARAMETER_KEY)
                .appendPath(GET_SURVEYS_PARAMETER_KEY)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appID)
        ;
        // offerId must not be null, because equals is called on it. The sentinel is compared by
        // value, so an id equal to NULL_OFFER_ID_KEY is never sent.
        if (!offerId.equals(OTConstants.NULL_OFFER_ID_KEY)) {
            builder.appendQueryParameter(OFFER_SURVEY_ID_KEY, offerId);
        }

        return builder.build().toString();
    }

    /**
     * offerId must not be null. Unlike buildImpressionUrl, where only null drops the parameter, an
     * empty string drops offer_id here. For example, "" gives no parameter and "42" adds
     * offer_id=42.
     */
    public static String buildSendSurveysUrl(String offerId) throws OTException {
        OTSurveySettings surveysSettings = OTSurveySettings.getInstance();

        String secretKey = surveysSettings.getSecretKey();
        String appID = surveysSettings.getAppId();
        String userId = surveysSettings.getUserId();

        validationRequestParameters(secretKey, appID, userId);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SURVEYS_PATH)
                .appendPath(SDK_VERSION_S_PARAMETER_KEY)
                .appendPath(SEND_ANSWERS_PARAMETER_KEY)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appID)
        ;

        if (!offerId.isEmpty()) {
            builder.appendQueryParameter(OFFER_ID_KEY, offerId);
        }

        return builder.build().toString();
    }

    /**
     * Does not validate its credentials. If toolType matches none of the four branches, for
     * example null, all three stay empty and the query reads secretkey=&USER_ID=&appid=. The path
     * is the same surveys_api/v1/log_error for every tool.
     */
    public static String buildSendErrorLogUrl(MonetizationToolEnum toolType) throws OTException {

        String secretKey = "";
        String appID = "";
        String userId = "";

        OTOfferWallSettings otOfferWallSettings = OTOfferWallSettings.getInstance();
        OTVideoRewardedSettings otVideoRewardedSettings = OTVideoRewardedSettings.getInstance();
        OTOfferWallNonIncentSettings otOfferWallNonIncentSettings = OTOfferWallNonIncentSettings.getInstance();
        OTSurveySettings otSurveysSettings = OTSurveySettings.getInstance();

        if (toolType == MonetizationToolEnum.OFFER_WALL) {
            secretKey = otOfferWallSettings.getSecretKey();
            appID = otOfferWallSettings.getAppId();
            userId = otOfferWallSettings.getUserId();
        }else if (toolType == MonetizationToolEnum.REWARDED_VIDEO) {
            secretKey = otVideoRewardedSettings.getSecretKey();
            appID = otVideoRewardedSettings.getAppId();
            userId = otVideoRewardedSettings.getUserId();
        }else if (toolType == MonetizationToolEnum.NON_INCENT_WALL) {
            secretKey = otOfferWallNonIncentSettings.getSecretKey();
            appID = otOfferWallNonIncentSettings.getAppId();
            userId = otOfferWallNonIncentSettings.getUserId();
        }else if (toolType == MonetizationToolEnum.SURVEYS) {
            secretKey = otSurveysSettings.getSecretKey();
            appID = otSurveysSettings.getAppId();
            userId = otSurveysSettings.getUserId();
        }

        // The path starts at surveys_api, not api, even when the error comes from an offer-wall or
        // video request.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SURVEYS_PATH)
                .appendPath(SDK_VERSION_S_PARAMETER_KEY)
                .appendPath(LOG_ERROR_PARAMETER_KEY)
                .appendQueryParameter(SECRET_KEY_PARAMETER_KEY, secretKey)
                .appendQueryParameter(USER_ID_PARAMETER_KEY, userId)
                .appendQueryParameter(APP_ID_PARAMETER_KEY, appID)
        ;

        return builder.build().toString();
    }

    public static String buildMissingUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(MISSING_PATH)
        ;

        return builder.build().toString();
    }

    /**
     * Like buildMissingUrl, this needs no settings, so it works before any tool is configured. It
     * yields /api/log_event.
     */
    public static String buildLogEventUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SERVER_URL_SCHEME)
                .authority(SERVER_DOMAIN)
                .appendPath(SERVER_API_PATH)
                .appendPath(LOG_EVENT_PATH)
        ;

        return builder.build().toString();
    }

    /**
     * Checks run in a fixed order: secret key, app id, then user id. When several values are
     * missing, the thrown error names the secret key. TextUtils.isEmpty treats null and "" the
     * same, but a string of only spaces passes.
     */
    private static void validationRequestParameters(String secretKey, String appId, String userId) throws OTException {

        if (TextUtils.isEmpty(secretKey)) {
            throw ErrorBuilder.buildSecretKeyNotSetError();
        }
        if (TextUtils.isEmpty(appId)) {
            throw ErrorBuilder.buildAppIdNotSetError();
        }
        if (TextUtils.isEmpty(userId)) {
            throw ErrorBuilder.buildUserIdNotSetError();
        }

    }
}
