package com.veldavex.sdk.sdk;

import android.app.Activity;

import com.veldavex.sdk.OTOfferWallNonIncentSettings;
import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.OTSurveySettings;
import com.veldavex.sdk.OTVideoRewardedSettings;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.interfaces.OfferWallListener;
import com.veldavex.sdk.interfaces.OfferWallNonIncentListener;
import com.veldavex.sdk.interfaces.SurveyWallListener;
import com.veldavex.sdk.interfaces.VideoOfferListener;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.ui.activity.VeldaVexWallActivity;
import com.veldavex.sdk.utils.OTUtils;

public class OffersInit {
    public enum VideoRewardedEnum {
        INIT_SUCCESS,
        INIT_FAIL,
        AVAILABILITY_CHANGED,
        VIDEO_STARTED,
        VIDEO_REWARDED
    }

    public enum SurveyEnum {
        INIT_SUCCESS,
        INIT_FAIL,
        OPENED,
        AD_CREDITED,
        CLOSED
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

    private VideoOfferListener mVideoListener;
    private OfferWallListener mOfferWallListener;
    private OfferWallNonIncentListener mOfferWallNIListener;
    private SurveyWallListener mSurveyListener;

    private MonetizationToolEnum mCurrentWallType;

    private static OffersInit instance = null;

    public static OffersInit getInstance() {
        if (instance == null)
            instance = new OffersInit();

        return instance;
    }

    public void getOTOfferWallCredits(){
        RequestHandler.getInstance().getOfferWallAdCreditsRequest(MonetizationToolEnum.OFFER_WALL);
    }

    public void getOTSurveyCredits(){
        RequestHandler.getInstance().getOfferWallAdCreditsRequest(MonetizationToolEnum.SURVEYS);
    }

    public void getVideoOffersAvailability(){
        RequestHandler.getInstance().getVideoOffersAvailability();
    }

    public void showSurvey(Activity activity) {
        RequestHandler.getInstance().getSurveyRequest(activity);
    }

    public void setVideoOfferListener(VideoOfferListener listener){
        this.mVideoListener = listener;
    }

    public void setOfferWallListener(OfferWallListener listener){
        this.mOfferWallListener = listener;
    }

    public void setOfferWallNIListener(OfferWallNonIncentListener listener){
        this.mOfferWallNIListener = listener;
    }

    public void setSurveyListener(SurveyWallListener listener){
        this.mSurveyListener = listener;
    }

    public SurveyWallListener getSurveyListener(){
        return mSurveyListener;
    }

    public void create(Activity activity){
        OTUtils.initImageLoader(activity);

        if(OTOfferWallSettings.getInstance().isInitialized()) {
            RequestHandler.getInstance().initializeSDKModule(MonetizationToolEnum.OFFER_WALL);
            TimeHandleHelper.getInstance().startCreditedTimer(MonetizationToolEnum.OFFER_WALL);
        }
        else offerWallCallback(OfferWallEnum.INIT_FAIL, "OfferWall SDK not initialized");

        if(OTVideoRewardedSettings.getInstance().isInitialized()) {
            RequestHandler.getInstance().initializeSDKModule(MonetizationToolEnum.REWARDED_VIDEO);
            getVideoOffersAvailability();
        }
        else videoCallback(VideoRewardedEnum.INIT_FAIL, "VideoRewarded SDK not initialized");

        if(OTOfferWallNonIncentSettings.getInstance().isInitialized())
            RequestHandler.getInstance().initializeSDKModule(MonetizationToolEnum.NON_INCENT_WALL);
        else offerWallNICallback(OfferWallNIEnum.INIT_FAIL, "NonIncent OfferWall SDK not initialized");

        if(OTSurveySettings.getInstance().isInitialized()) {
            RequestHandler.getInstance().initializeSDKModule(MonetizationToolEnum.SURVEYS);
            TimeHandleHelper.getInstance().startCreditedTimer(MonetizationToolEnum.SURVEYS);
        }
        else surveyWallCallback(SurveyEnum.INIT_FAIL, "Surveys SDK not initialized");
    }

    private void destroy(Activity activity) {

    }

    public void showVideoOffer(Activity activity) {
        try{
                    RequestHandler.getInstance().sendGetVideoOffersRequest(activity);
        }
        catch(OTException e){
            e.printStackTrace();
        }


    }

    public void showOfferWall(Activity activity){
        if(OTOfferWallSettings.getInstance().isInitialized()) {
            mCurrentWallType = MonetizationToolEnum.OFFER_WALL;
            offerWallCallback(OfferWallEnum.OPENED);
            VeldaVexWallActivity.start(activity, MonetizationToolEnum.OFFER_WALL);
        }
    }

    public void showOfferWallNonIncent(Activity activity){
        if(OTOfferWallNonIncentSettings.getInstance().isInitialized()){
            mCurrentWallType = MonetizationToolEnum.NON_INCENT_WALL;
            offerWallNICallback(OfferWallNIEnum.OPENED);
            VeldaVexWallActivity.start(activity, MonetizationToolEnum.NON_INCENT_WALL);
        }
    }

    protected void videoCallback(VideoRewardedEnum type){
        videoCallback(type, null, false, 0f);
    }

    protected void videoCallback(VideoRewardedEnum type, double amount){
        videoCallback(type, null, false, amount);
    }

    protected void videoCallback(VideoRewardedEnum type, String errorMessage){
        videoCallback(type, errorMessage, false, 0f);
    }

    protected void videoCallback(VideoRewardedEnum type, boolean isVideoAvailable){
        videoCallback(type, null, isVideoAvailable, 0f);
    }

    protected void videoCallback(VideoRewardedEnum type, String errorMessage, boolean isVideoAvailable, double amount){
        if(mVideoListener == null)
            return;
        switch(type){
            case INIT_SUCCESS:
                mVideoListener.onOTRVideosInitSuccess();
                break;
            case INIT_FAIL:
                mVideoListener.onOTRVideosInitFail(errorMessage);
                break;
            case AVAILABILITY_CHANGED:
                mVideoListener.onOTRVideoAvailability(isVideoAvailable);
                break;
            case VIDEO_STARTED:
                mVideoListener.onOTRVideoStart();
                break;
            case VIDEO_REWARDED:
                mVideoListener.onOTRVideoCredited(amount);
                break;
        }
    }

    protected MonetizationToolEnum getWallType(){
        return mCurrentWallType;
    }

    protected void offerWallCallback(OfferWallEnum type){
        offerWallCallback(type, 0, 0, null);
    }

    protected void offerWallCallback(OfferWallEnum type, String errorMessage){
        offerWallCallback(type, 0, 0, errorMessage);
    }

    protected void offerWallCallback(OfferWallEnum type, double adCredits, double aCreditsDiff){
        offerWallCallback(type, adCredits, aCreditsDiff, null);
    }

    private void offerWallCallback(OfferWallEnum type, double adCredits, double aCreditsDiff,  String errorMessage){
        if(mOfferWallListener == null)
            return;
        switch(type){
            case INIT_SUCCESS:
                mOfferWallListener.onOTOfferWallInitSuccess();
                break;
            case INIT_FAIL:
                mOfferWallListener.onOTOfferWallInitFail(errorMessage);
                break;
            case OPENED:
                mOfferWallListener.onOTOfferWallOpened();
                break;
            case AD_CREDITED:
                mOfferWallListener.onOTOfferWallCredited(adCredits, aCreditsDiff);
                break;
            case CLOSED:
                mOfferWallListener.onOTOfferWallClosed();
                break;
        }
    }

    protected void offerWallNICallback(OfferWallNIEnum type){
        offerWallNICallback(type, null);
    }

    protected void offerWallNICallback(OfferWallNIEnum type, String errorMessage){
        if(mOfferWallNIListener == null)
            return;
        switch(type){
            case INIT_SUCCESS:
                mOfferWallNIListener.onOTOfferWallInitSuccess();
                break;
            case INIT_FAIL:
                mOfferWallNIListener.onOTOfferWallInitFail(errorMessage);
                break;
            case OPENED:
                mOfferWallNIListener.onOTOfferWallOpened();
                break;
            case CLOSED:
                mOfferWallNIListener.onOTOfferWallClosed();
                break;
        }
    }

    protected void surveyWallCallback(SurveyEnum type){
        surveyWallCallback(type, 0, 0, null);
    }

    protected void surveyWallCallback(SurveyEnum type, String errorMessage){
        surveyWallCallback(type, 0, 0, errorMessage);
    }

    protected void surveyWallCallback(SurveyEnum type, double adCredits, double aCreditsDiff){
        surveyWallCallback(type, adCredits, aCreditsDiff, null);
    }

    private void surveyWallCallback(SurveyEnum type, double adCredits, double aCreditsDiff, String errorMessage){
        if(mSurveyListener == null)
            return;
        switch(type){
            case INIT_SUCCESS:
                mSurveyListener.onOTSurveyInitSuccess();
                break;
            case INIT_FAIL:
                mSurveyListener.onOTSurveyInitFail(errorMessage);
                break;
            case OPENED:
                mSurveyListener.onOTSurveyOpened();
                break;
            case AD_CREDITED:
                mSurveyListener.onOTSurveyCredited(adCredits, aCreditsDiff);
                break;
            case CLOSED:
                mSurveyListener.onOTSurveyClosed();
                break;
        }
    }

}
