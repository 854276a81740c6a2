/*
 * Acts as the host app's single entry point to the monetization modules. The host registers one
 * listener per module, and create() checks each settings singleton to start the module or report
 * INIT_FAIL. The show and credit methods hand work to RequestHandler, Videolab or
 * VeldaVexWallActivity, while the protected callback methods turn event enums into calls on the
 * matching listener. Listeners and settings must be set before create(), or the init-failure
 * events are dropped or reported wrongly.
 */
package com.veldavex.sdk.sdk;

import android.app.Activity;

import com.veldavex.sdk.OTOfferWallNonIncentSettings;
import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.OTSurveySettings;
import com.veldavex.sdk.OTVideoLabSettings;
import com.veldavex.sdk.OTVideoRewardedSettings;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.interfaces.OfferWallListener;
import com.veldavex.sdk.interfaces.OfferWallNonIncentListener;
import com.veldavex.sdk.interfaces.SurveyWallListener;
import com.veldavex.sdk.interfaces.VideoOfferListener;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.ui.activity.VeldaVexWallActivity;
import com.veldavex.sdk.utils.OTUtils;
import com.veldavex.sdk.videolab.VideolabListener;

public class OffersInit {

    private OfferWallListener mOfferWallListener;
    private OfferWallNonIncentListener mOfferWallNIListener;
    private SurveyWallListener mSurveyListener;
    private VideolabListener mVideolabListener;
    private VideoOfferListener mVideoListener;
    /**
     * Null until a wall is shown; showOfferWall and showOfferWallNonIncent overwrite it, so it
     * always names the last wall opened.
     */
    private MonetizationToolEnum mCurrentWallType;
    private static OffersInit instance = null;

    /**
     * Created on the first call and reused after that, so listeners set through one reference are
     * the ones that later callbacks reach.
     */
    public static OffersInit getInstance() {
        if (instance == null) {
            instance = new OffersInit();
        }
        return instance;
    }



    /**
     * Both credit queries use the same request and differ only in the tool enum passed, OFFER_WALL
     * here and SURVEYS below.
     */
    public void getOTOfferWallCredits(){
        RequestHandler.getInstance().getOfferWallAdCreditsRequest(MonetizationToolEnum.OFFER_WALL);
    }

    public void getOTSurveyCredits(){
        RequestHandler.getInstance().getOfferWallAdCreditsRequest(MonetizationToolEnum.SURVEYS);
    }

    /**
     * Also called from create() right after the rewarded-video module is initialized.
     */
    public void getVideoOffersAvailability(){
        RequestHandler.getInstance().getVideoOffersAvailability();
    }

    public void showSurvey(Activity activity){
        RequestHandler.getInstance().getSurveyRequest(activity);
    }

    /**
     * Each setter replaces the previous listener; setting null silences that module, because its
     * dispatcher returns early when the listener is null.
     */
    public void setVideoOfferListener(VideoOfferListener listener) {
        mVideoListener = listener;
    }

    public void setOfferWallListener(OfferWallListener listener) {
        mOfferWallListener = listener;
    }

    public void setOfferWallNIListener(OfferWallNonIncentListener listener) {
        mOfferWallNIListener = listener;
    }

    public void setVideolabListener(VideolabListener listener) {
        mVideolabListener = listener;
    }

    public void setSurveyListener(SurveyWallListener listener) {
        mSurveyListener = listener;
    }

    public SurveyWallListener getSurveyListener() {
        return mSurveyListener;
    }

    /**
     * Each module is checked on its own, so one unconfigured module reports INIT_FAIL without
     * stopping the others. The image loader is set up first, before any module starts. Offer wall
     * and surveys also start a credited timer, and rewarded video immediately queries
     * availability.
     */
    public void create(Activity activity) {
        OTUtils.initImageLoader(activity);

        //INIT SDK
        if (OTOfferWallSettings.getInstance().isInitialized()) {
            RequestHandler.getInstance().initializeSDKModule(MonetizationToolEnum.OFFER_WALL);

            TimeHandleHelper.getInstance().startCreditedTimer(MonetizationToolEnum.OFFER_WALL);
        } else {
            offerWallCallback(OfferWallEnum.INIT_FAIL, "OfferWall SDK not initialized");
        }

        if (OTVideoRewardedSettings.getInstance().isInitialized()) {
            RequestHandler.getInstance().initializeSDKModule(MonetizationToolEnum.REWARDED_VIDEO);
            getVideoOffersAvailability();
        } else {
            videoCallback(VideoRewardedEnum.INIT_FAIL, "VideoRewarded SDK not initialized");
        }

        if (OTOfferWallNonIncentSettings.getInstance().isInitialized()) {
            RequestHandler.getInstance().initializeSDKModule(MonetizationToolEnum.NON_INCENT_WALL);
        } else {
            offerWallNICallback(OfferWallNIEnum.INIT_FAIL, "NonIncent OfferWall SDK not initialized");
        }

        if (OTSurveySettings.getInstance().isInitialized()) {
            RequestHandler.getInstance().initializeSDKModule(MonetizationToolEnum.SURVEYS);

            TimeHandleHelper.getInstance().startCreditedTimer(MonetizationToolEnum.SURVEYS);
        } else {
            surveyWallCallback(SurveyEnum.INIT_FAIL, "Surveys SDK not initialized");
        }

        // Video lab gets no initialization call here; a configured video lab produces no event,
        // and only a missing configuration is reported.
        if (!OTVideoLabSettings.getInstance().isInitialized()) {
            // Value and error code are both 0, and SESSION_CREATE_FAIL ends in
            // onOTVideolabFatalError(0, message).
            videolabCallback(VideolabEnum.SESSION_CREATE_FAIL, 0, 0, "Videolab SDK not initialized");
        }
    }

    private void destroy(Activity activity) {

    }

    /**
     * An OTException is only printed, so the caller gets no return value and no listener event
     * from this method when the request fails.
     */
    public void showVideoOffer(Activity activity) {
        try {
            RequestHandler.getInstance().sendGetVideoOffersRequest(activity);
        } catch (OTException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * When the settings are incomplete, nothing happens: no callback and no activity.
     */
    public void showOfferWall(Activity activity) {
        if (OTOfferWallSettings.getInstance().isInitialized()) {
            // Recorded before OPENED is sent and the activity starts, so getWallType already
            // returns OFFER_WALL inside the listener and until another show call replaces it.
            mCurrentWallType = MonetizationToolEnum.OFFER_WALL;
            offerWallCallback(OfferWallEnum.OPENED);

            VeldaVexWallActivity.start(activity, MonetizationToolEnum.OFFER_WALL);
        }
    }

    public void showOfferWallNonIncent(Activity activity) {
        if (OTOfferWallNonIncentSettings.getInstance().isInitialized()) {
            mCurrentWallType = MonetizationToolEnum.NON_INCENT_WALL;
            offerWallNICallback(OfferWallNIEnum.OPENED);

            VeldaVexWallActivity.start(activity, MonetizationToolEnum.NON_INCENT_WALL);
        }
    }

    /**
     * Unlike the wall methods, this does not check OTVideoLabSettings first.
     */
    public void showVideolab(Activity activity) {
        Videolab.getInstance().start(activity);
    }

    /**
     * The short overloads fill the unused arguments with defaults: null message, false
     * availability and 0 amount. For example, videoCallback(VIDEO_REWARDED, 5.0) becomes (type,
     * null, false, 5.0) and reaches onOTRVideoCredited(5.0).
     */
    protected void videoCallback(VideoRewardedEnum type) {
        videoCallback(type, null, false, 0);
    }

    protected void videoCallback(VideoRewardedEnum type, double amount) {
        videoCallback(type, null, false, amount);
    }

    protected void videoCallback(VideoRewardedEnum type, String message) {
        videoCallback(type, message, false, 0);
    }

    protected void videoCallback(VideoRewardedEnum type, boolean isAvailable) {
        videoCallback(type, null, isAvailable, 0);
    }

    /**
     * Each constant maps to exactly one listener method, and arguments that method does not take
     * are ignored. With no listener set, the event is lost rather than queued.
     */
    protected void videoCallback(VideoRewardedEnum type, String message, boolean isAvailable, double amount) {
        if (mVideoListener == null) return;

        switch (type) {
            case INIT_SUCCESS:
                mVideoListener.onOTRVideosInitSuccess();
                break;
            case INIT_FAIL:
                mVideoListener.onOTRVideosInitFail(message);
                break;
            case AVAILABILITY_CHANGED:
                mVideoListener.onOTRVideoAvailability(isAvailable);
                break;
            case VIDEO_STARTED:
                mVideoListener.onOTRVideoStart();
                break;
            case VIDEO_REWARDED:
                mVideoListener.onOTRVideoCredited(amount);
                break;
        }
    }

    /**
     * Returns null if no wall has been shown yet.
     */
    protected MonetizationToolEnum getWallType() {
        return mCurrentWallType;
    }

    /**
     * These overloads default credits and total credits to 0 and the message to null; only
     * INIT_FAIL reads the message, and only AD_CREDITED reads the credit amounts.
     */
    protected void offerWallCallback(OfferWallEnum type) {
        offerWallCallback(type, 0, 0, null);
    }

    protected void offerWallCallback(OfferWallEnum type, String message) {
        offerWallCallback(type, 0, 0, message);
    }

    protected void offerWallCallback(OfferWallEnum type, double credits, double totalCredits) {
        offerWallCallback(type, credits, totalCredits, null);
    }

    /**
     * Private, so every offer-wall event has to go through one of the protected overloads above.
     */
    private void offerWallCallback(OfferWallEnum type, double credits, double totalCredits, String message) {
        if (mOfferWallListener == null) return;

        switch (type) {
            case INIT_SUCCESS:
                mOfferWallListener.onOTOfferWallInitSuccess();
                break;
            case INIT_FAIL:
                mOfferWallListener.onOTOfferWallInitFail(message);
                break;
            case OPENED:
                mOfferWallListener.onOTOfferWallOpened();
                break;
            case AD_CREDITED:
                mOfferWallListener.onOTOfferWallCredited(credits, totalCredits);
                break;
            case CLOSED:
                mOfferWallListener.onOTOfferWallClosed();
                break;
        }
    }

    protected void offerWallNICallback(OfferWallNIEnum type) {
        offerWallNICallback(type, null);
    }

    /**
     * The non-incentivised wall has no credited event; the message is passed on only for
     * INIT_FAIL.
     */
    protected void offerWallNICallback(OfferWallNIEnum type, String message) {
        if (mOfferWallNIListener == null) return;

        switch (type) {
            case INIT_SUCCESS:
                mOfferWallNIListener.onOTOfferWallInitSuccess();
                break;
            case INIT_FAIL:
                mOfferWallNIListener.onOTOfferWallInitFail(message);
                break;
            case OPENED:
                mOfferWallNIListener.onOTOfferWallOpened();
                break;
            case CLOSED:
                mOfferWallNIListener.onOTOfferWallClosed();
                break;
        }
    }

    protected void surveyWallCallback(SurveyEnum type) {
        surveyWallCallback(type, 0, 0, null);
    }

    protected void surveyWallCallback(SurveyEnum type, String message) {
        surveyWallCallback(type, 0, 0, message);
    }

    protected void surveyWallCallback(SurveyEnum type, double credits, double totalCredits) {
        surveyWallCallback(type, credits, totalCredits, null);
    }

    /**
     * Same dispatch pattern as the offer wall: a null listener drops the event, and the credit
     * amounts reach the listener only on AD_CREDITED.
     */
    private void surveyWallCallback(SurveyEnum type, double credits, double totalCredits, String message) {
        if (mSurveyListener == null) return;

        switch (type) {
            case INIT_SUCCESS:
                mSurveyListener.onOTSurveyInitSuccess();
                break;
            case INIT_FAIL:
                mSurveyListener.onOTSurveyInitFail(message);
                break;
            case OPENED:
                mSurveyListener.onOTSurveyOpened();
                break;
            case AD_CREDITED:
                mSurveyListener.onOTSurveyCredited(credits, totalCredits);
                break;
            case CLOSED:
                mSurveyListener.onOTSurveyClosed();
                break;
        }
    }

    /**
     * Value is used by SESSION_CREATE_SUCCESS and FULFILL, error_code by both failure cases, and
     * message by the failure cases and LOG. SESSION_CREATE_FAIL and FATAL_ERROR both reach
     * onOTVideolabFatalError, so the listener cannot tell them apart.
     */
    protected void videolabCallback(VideolabEnum type, int value, int error_code, String message) {
        if (mVideolabListener == null) return;

        switch (type) {
            case SESSION_CREATE_SUCCESS:
                mVideolabListener.onOTVideolabSessionCreateSuccess(value);
                break;
            case SESSION_CREATE_FAIL:
                mVideolabListener.onOTVideolabFatalError(error_code, message);
                break;
            case FULFILL:
                mVideolabListener.onOTVideolabFulfill(value);
                break;
            case SESSION_CLOSED:
                mVideolabListener.onOTVideolabSessionCompleted();
                break;
            case FATAL_ERROR:
                mVideolabListener.onOTVideolabFatalError(error_code, message);
                break;
            case LOG:
                mVideolabListener.onOTVideolabLog(message);
                break;
        }
    }

    /**
     * Each constant in these enums has one case in the matching dispatcher; because the switches
     * have no default, a constant added without a case is silently ignored.
     */
    public enum VideoRewardedEnum {
        INIT_SUCCESS,
        INIT_FAIL,
        AVAILABILITY_CHANGED,
        VIDEO_STARTED,
        VIDEO_REWARDED
    }

    public enum OfferWallEnum {
        INIT_SUCCESS,
        INIT_FAIL,
        OPENED,
        AD_CREDITED,
        CLOSED
    }

    public enum OfferWallNIEnum {
        INIT_SUCCESS,
        INIT_FAIL,
        OPENED,
        CLOSED
    }

    public enum SurveyEnum {
        INIT_SUCCESS,
        INIT_FAIL,
        OPENED,
        AD_CREDITED,
        CLOSED
    }

    public enum VideolabEnum {
        SESSION_CREATE_SUCCESS,
        SESSION_CREATE_FAIL,
        FULFILL,
        SESSION_CLOSED,
        FATAL_ERROR,
        LOG
    }
}
