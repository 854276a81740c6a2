/*
 * Turns SDK requests for the four tools in its switch statements (offer wall, rewarded video,
 * non-incentivized wall and surveys) into REST calls. It routes each asynchronous result either to
 * OffersInit callbacks or to UI actions such as starting activities, showing toasts or opening a
 * browser. Each REST helper is created the first time it is needed and is then reused by the same
 * instance. The survey flow runs in stages: getSurveyRequest or getSurveyOfferRequest fetch
 * questions, sendSurveysRequest posts the collected answers, and redirectQuestionnaire picks the
 * next screen from the returned questionnaire. A single progress dialog field is shared by
 * launchRingDialog and the listeners that dismiss it.
 */
package com.veldavex.sdk.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.veldavex.sdk.OTOfferWallNonIncentSettings;
import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.OTSurveySettings;
import com.veldavex.sdk.OTVideoRewardedSettings;
import com.veldavex.sdk.R;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.model.Questionnaire;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.server.rest.RestGetOfferIdSurveyIml;
import com.veldavex.sdk.server.rest.RestGetSurveyIml;
import com.veldavex.sdk.server.rest.RestInitializationToolIml;
import com.veldavex.sdk.server.rest.RestOfferWallAdCredits;
import com.veldavex.sdk.server.rest.RestOffersCountIml;
import com.veldavex.sdk.server.rest.RestOffersImp;
import com.veldavex.sdk.server.rest.RestSendErrorLogIml;
import com.veldavex.sdk.server.rest.RestSendSurveysIml;
import com.veldavex.sdk.ui.activity.VideoActivity;
import com.veldavex.sdk.ui.activity.surveys.NotificationActivity;
import com.veldavex.sdk.ui.activity.surveys.QuestionsActivity;
import com.veldavex.sdk.ui.activity.surveys.SurveyWallActivity;
import com.veldavex.sdk.ui.activity.surveys.answer.AnswersData;
import com.veldavex.sdk.utils.OTUtils;

import java.util.ArrayList;

/**
 * Used as a process-wide singleton through getInstance. Its only state is the REST helpers,
 * created on demand, and the most recent progress dialog.
 */
public class RequestHandler {

    /**
     * Each REST helper below stays null until the first method that needs it creates it, and that
     * object is reused for every later call.
     */
    private RestOffersImp restOffersImp;
    private RestGetSurveyIml restSurveyImp;
    private RestOffersCountIml restOffersCountImp;
    private RestOfferWallAdCredits restAdCreditsImp;
    private RestSendSurveysIml restSendSurveysIml;
    private RestGetOfferIdSurveyIml restGetOfferIdSurveyIml;
    private RestInitializationToolIml restInitToolIml;
    private RestSendErrorLogIml restSendErrorLogIml;

    /**
     * Created by the first getInstance call; every later call returns the same object.
     */
    private static RequestHandler instance = null;

    /**
     * Replaced on each launchRingDialog call, so every dismiss elsewhere acts only on the most
     * recently launched dialog.
     */
    private ProgressDialog ringProgressDialog;

    public static RequestHandler getInstance() {
        if (instance == null)
            instance = new RequestHandler();
        return instance;
    }

    //it is initialization of all tools
    protected void initializeSDKModule(final MonetizationToolEnum type) {
        if (restInitToolIml == null) {
            restInitToolIml = new RestInitializationToolIml();
        }

        // Credentials come from the settings singleton that matches the tool. A tool type not
        // handled by the switch leaves both values null, and they are still passed on to the
        // request.
        String appId = null, secretKey = null;
        switch (type) {
            case OFFER_WALL:
                appId = OTOfferWallSettings.getInstance().getAppId();
                secretKey = OTOfferWallSettings.getInstance().getSecretKey();
                break;
            case REWARDED_VIDEO:
                appId = OTVideoRewardedSettings.getInstance().getAppId();
                secretKey = OTVideoRewardedSettings.getInstance().getSecretKey();
                break;
            case NON_INCENT_WALL:
                appId = OTOfferWallNonIncentSettings.getInstance().getAppId();
                secretKey = OTOfferWallNonIncentSettings.getInstance().getSecretKey();
                break;
            case SURVEYS:
                appId = OTSurveySettings.getInstance().getAppId();
                secretKey = OTSurveySettings.getInstance().getSecretKey();
                break;
        }

        initializeSDKModuleRequest(appId, secretKey, type);
    }

    /**
     * Each result is reported through the OffersInit callback of the same tool type. If starting
     * the request throws OTException, that is reported as the tool's INIT_FAIL.
     */
    private void initializeSDKModuleRequest(final String appId, final String secretKey, final MonetizationToolEnum type) {
        // The listener maps the tool type to the matching OffersInit callback. onSuccessful
        // ignores currencyName and only reports INIT_SUCCESS, while onError forwards the exception
        // message.
        final RestInitializationToolIml.Listener listener = new RestInitializationToolIml.Listener() {
                @Override
                public void onSuccessful(final String currencyName) {
                    switch (type) {
                        case OFFER_WALL:
                            OffersInit.getInstance().offerWallCallback(OffersInit.OfferWallEnum.INIT_SUCCESS);
                            break;
                        case REWARDED_VIDEO:
                            OffersInit.getInstance().videoCallback(OffersInit.VideoRewardedEnum.INIT_SUCCESS);
                            break;
                        case NON_INCENT_WALL:
                            OffersInit.getInstance().offerWallNICallback(OffersInit.OfferWallNIEnum.INIT_SUCCESS);
                            break;
                        case SURVEYS:
                            OffersInit.getInstance().surveyWallCallback(OffersInit.SurveyEnum.INIT_SUCCESS);
                            break;
                    }
                }

                @Override
                public void onError(final OTException error) {
                    switch (type) {
                        case OFFER_WALL:
                            OffersInit.getInstance().offerWallCallback(OffersInit.OfferWallEnum.INIT_FAIL, error.getMessage());
                            break;
                        case REWARDED_VIDEO:
                            OffersInit.getInstance().videoCallback(OffersInit.VideoRewardedEnum.INIT_FAIL, error.getMessage());
                            break;
                        case NON_INCENT_WALL:
                            OffersInit.getInstance().offerWallNICallback(OffersInit.OfferWallNIEnum.INIT_FAIL, error.getMessage());
                            break;
                        case SURVEYS:
                            OffersInit.getInstance().surveyWallCallback(OffersInit.SurveyEnum.INIT_FAIL, error.getMessage());
                            break;
                    }
                }
        };
        try {
            restInitToolIml.initTool(appId, secretKey, type, listener);
        } catch (OTException e) {
            e.printStackTrace();
            listener.onError(e);
        }
    }

    //it is for getting available videos for video callback
    protected void sendGetVideoOffersRequest(final Activity activity) throws OTException {
        // The method declares OTException but catches it here, so a failure to start loadOffers is
        // only printed and never reaches the caller or a toast.
        try {
            if (restOffersImp == null)
                restOffersImp = new RestOffersImp();

            // Only the first offer in the list is played; the rest are only logged. On error the
            // user sees the error's message in a toast.
            restOffersImp.loadOffers(new RestOffersImp.Listener() {
                @Override
                public void onSuccessful(String currencyName, int offersCount, ArrayList<Offer> offers) {
                    boolean isVideosStarted = false;

                    // A null or empty list leaves isVideosStarted false, so control falls through
                    // to the "no videos" toast.
                    if (offers != null && offers.size() > 0) {
                        for (Offer offer : offers) {
                            Log.w("1111", " offers id from list = " + offer.getServerId());
                        }
                        Offer offer = offers.get(0);
                        // The user id comes from the rewarded video settings, and VIDEO_STARTED is
                        // reported right after the activity start call returns.
                        VideoActivity.start(activity, offer, OTVideoRewardedSettings.getInstance().getUserId(), VideoActivity.VideoType.VIDEO_REWARDED);
                        isVideosStarted = true;
                        OffersInit.getInstance().videoCallback(OffersInit.VideoRewardedEnum.VIDEO_STARTED);
                    }

                    if (!isVideosStarted)
                        Toast.makeText(activity, "No Available Videos, Try Again Later", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(OTException e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }, true);
        } catch (OTException e) {
            e.printStackTrace();
        }
    }

    //it is for getting available videos for onChanged callback
    public void getVideoOffersAvailability() {
        try {
            if (restOffersCountImp == null)
                restOffersCountImp = new RestOffersCountIml();

            restOffersCountImp.loadOffers(new RestOffersCountIml.Listener() {
                @Override
                public void onSuccessful(String currencyName, int offersCount) {
                    // The count is used only when TimeHandleHelper allows an availability call;
                    // otherwise the response is dropped and no callback fires.
                    if (TimeHandleHelper.getInstance().isVideoAvailabilityAllowCall()) {
                        // The timer is started with the count before the callback fires. For
                        // example, an offersCount of 3 reports AVAILABILITY_CHANGED with true, and
                        // 0 reports it with false.
                        TimeHandleHelper.getInstance().startTimer(offersCount);

                        if (offersCount > 0) {
                            OffersInit.getInstance().videoCallback(OffersInit.VideoRewardedEnum.AVAILABILITY_CHANGED, true);
                        } else {
                            OffersInit.getInstance().videoCallback(OffersInit.VideoRewardedEnum.AVAILABILITY_CHANGED, false);
                        }
                    }
                }

                @Override
                public void onError(OTException e) {
                    // Errors are only printed, so listeners see no availability change when the
                    // count request fails.
                    e.printStackTrace();
                }
            });
        } catch (OTException e) {
            e.printStackTrace();
        }
    }

    //it is for checking available non incent items for Offer walls
    protected void sendGetNonIncentOffersRequest() throws OTException {
        // Unlike the video request, an OTException thrown by loadNonIncentOffers is not caught
        // here and propagates to the caller.
        if (restOffersImp == null)
            restOffersImp = new RestOffersImp();

        RestOffersImp.Listener listener = new RestOffersImp.Listener() {
            @Override
            public void onSuccessful(String currencyName, int offersCount, ArrayList<Offer> offers) {
                // Any successful load counts as initialization success; the currency name, count
                // and offers are not used.
                OffersInit.getInstance().offerWallNICallback(OffersInit.OfferWallNIEnum.INIT_SUCCESS);
            }

            @Override
            public void onError(OTException e) {
                // A DATA_PARSE error is still reported as INIT_SUCCESS, while every other error
                // code reports INIT_FAIL with the message.
                if (e.getCode() == ErrorCode.DATA_PARSE)
                    OffersInit.getInstance().offerWallNICallback(OffersInit.OfferWallNIEnum.INIT_SUCCESS);
                else
                    OffersInit.getInstance().offerWallNICallback(OffersInit.OfferWallNIEnum.INIT_FAIL, e.getMessage());
            }
        };
        restOffersImp.loadNonIncentOffers(listener);
    }

    //it is for ad credits for offerWall and Surveys
    protected void getOfferWallAdCreditsRequest(final MonetizationToolEnum toolType) {
        try {
            if (restAdCreditsImp == null)
                restAdCreditsImp = new RestOfferWallAdCredits();

            restAdCreditsImp.getAdCredits(new RestOfferWallAdCredits.Listener() {
                        @Override
                        public void onSuccessful(final double credits, double totalCredits) {
                            // Only OFFER_WALL and SURVEYS produce AD_CREDITED callbacks with the
                            // credited and total amounts. Any other tool type gets no callback and
                            // starts no timer.
                            if (toolType == MonetizationToolEnum.OFFER_WALL) {
                                OffersInit.getInstance().offerWallCallback(OffersInit.OfferWallEnum.AD_CREDITED, credits, totalCredits);
                                TimeHandleHelper.getInstance().startCreditedTimer(toolType);
                            }

                            if (toolType == MonetizationToolEnum.SURVEYS) {
                                OffersInit.getInstance().surveyWallCallback(OffersInit.SurveyEnum.AD_CREDITED, credits, totalCredits);
                                TimeHandleHelper.getInstance().startCreditedTimer(toolType);
                            }
                        }

                        @Override
                        public void onError(OTException e) {
                            e.printStackTrace();

                            // On error only the offer wall restarts its credited timer. A survey
                            // error starts no timer and sends no callback.
                            if (toolType == MonetizationToolEnum.OFFER_WALL)
                                TimeHandleHelper.getInstance().startCreditedTimer(toolType);
                        }
                    },

                    toolType);
        } catch (OTException e) {
            e.printStackTrace();
        }
    }

    //it is for getting Questions for Surveys
    public void getSurveyRequest(final Activity context) {
        if (restSurveyImp == null)
            restSurveyImp = new RestGetSurveyIml();
        try {
            // The dialog is shown before loading so that both listener branches and the catch
            // block can dismiss it. Each dismissal is skipped while the activity is finishing.
            launchRingDialog(context);

            restSurveyImp.loadSurvey(new RestGetSurveyIml.Listener() {
                @Override
                public void onSuccessful(Questionnaire questionnaire) {
                    if (!context.isFinishing())
                        ringProgressDialog.dismiss();

                    // An empty offerId is passed to redirectQuestionnaire, which forwards it to
                    // QuestionsActivity when questions are shown.
                    redirectQuestionnaire(context, questionnaire, "");
                }

                @Override
                public void onError(OTException e) {
                    // On error no screen is opened; the only effects are the log entry and
                    // dismissing the dialog.
                    Log.v("questions", "error: " + e.getMessage());

                    if (!context.isFinishing())
                        ringProgressDialog.dismiss();
                }
            });
        } catch (OTException e) {
            e.printStackTrace();
            if (!context.isFinishing())
                ringProgressDialog.dismiss();
        }
    }

    //it is for getting Questions for Surveys by offerId
    public void getSurveyOfferRequest(final Activity context, final String offerId) {
        if (restGetOfferIdSurveyIml == null)
            restGetOfferIdSurveyIml = new RestGetOfferIdSurveyIml();

        try {
            restGetOfferIdSurveyIml.loadSurvey(new RestGetOfferIdSurveyIml.Listener() {
                @Override
                public void onSuccessful(RestGetOfferIdSurveyIml.SurveyOffer surveyOffer) {
                    // Questions take priority over a redirect, so when both are present only
                    // QuestionsActivity starts. If there are neither questions nor a valid URL,
                    // the result is ignored. No progress dialog is used on this path.
                    if (surveyOffer.getQuestionsList() != null) {
                        QuestionsActivity.start(context, surveyOffer.getQuestionsList(), offerId);
                        // When called from a QuestionsActivity, that activity is finished so that
                        // the newly started one replaces it.
                        if (context instanceof QuestionsActivity)
                            context.finish();
                    } else if (surveyOffer.getRedirectUrl() != null && URLUtil.isValidUrl(surveyOffer.getRedirectUrl())) {

                        // When a survey wall instance exists, it is marked to refresh its surveys
                        // before the browser opens.
                        if (SurveyWallActivity.getActivity() != null)
                            SurveyWallActivity.getActivity().setUpdateSurveys(true);

                        OTUtils.openInWebBrowser(context, Uri.parse(surveyOffer.getRedirectUrl()));
                    }
                }

                @Override
                public void onError(OTException e) {
                    // Errors appear as a dialog only if a SurveyWallActivity instance is currently
                    // available; otherwise they are only logged.
                    if (SurveyWallActivity.getActivity() != null)
                        SurveyWallActivity.getActivity().showDialog(e.getMessage());
                    Log.v("error", "error " + e.getMessage());
                }
            }, offerId);
        } catch (OTException e) {
            if (SurveyWallActivity.getActivity() != null)
                SurveyWallActivity.getActivity().showDialog(e.getMessage());
            e.printStackTrace();
        }
    }

    //it is for sending answers to server
    public void sendSurveysRequest(final Activity activity, final String offerId) {
        // Delegates with isNeedRedirect set to true, so a progress dialog is shown and the
        // returned questionnaire decides the next screen.
        sendSurveysRequest(activity, true, offerId);
    }

    public void sendSurveysRequest(final Activity activity, final boolean isNeedRedirect, final String offerId) {
        if (restSendSurveysIml == null)
            restSendSurveysIml = new RestSendSurveysIml();

        // Without a redirect no dialog is launched. The success path then skips every dismiss, and
        // the error path guards against a null field.
        if (isNeedRedirect)
            launchRingDialog(activity);

        // The answers are read from the AnswersData singleton at the moment of the call, so they
        // must already be collected.
        restSendSurveysIml.send(AnswersData.getInstance().getAnswerList(), offerId, new RestSendSurveysIml.Listener() {
            @Override
            public void onSuccessful(Questionnaire questionnaire) {
                // A non-empty, valid redirect URL opens the browser and finishes the activity.
                // After finish() isFinishing() is true, so the dialog is dismissed before it.
                if (questionnaire.getRedirectUrl() != null && !questionnaire.getRedirectUrl().isEmpty() && URLUtil.isValidUrl(questionnaire.getRedirectUrl())) {
                    if (SurveyWallActivity.getActivity() != null)
                        SurveyWallActivity.getActivity().setUpdateSurveys(true);

                    OTUtils.openInWebBrowser(activity, Uri.parse(questionnaire.getRedirectUrl()));
                    if (isNeedRedirect)
                        ringProgressDialog.dismiss();
                    activity.finish();
                }

                // With isNeedRedirect true, this block also runs after the browser branch above,
                // so redirectQuestionnaire still receives the same questionnaire and offerId.
                if (isNeedRedirect) {
                    if (!activity.isFinishing())
                        ringProgressDialog.dismiss();

                    redirectQuestionnaire(activity, questionnaire, offerId);
                }
            }

            @Override
            public void onError(OTException e) {
                // the dialog is only launched when a redirect is needed
                if (!activity.isFinishing() && ringProgressDialog != null)
                    ringProgressDialog.dismiss();

                // With a non-empty offerId the activity is finished and the error is shown on the
                // survey wall when one exists. With an empty offerId the activity stays open and
                // only the log is written.
                if (!offerId.isEmpty()) {
                    activity.finish();
                    if (SurveyWallActivity.getActivity() != null)
                        SurveyWallActivity.getActivity().showDialog(e.getMessage());
                }

                Log.v("error", "error: " + e.getMessage());
            }
        });
    }

    // handle redirect
    private void redirectQuestionnaire(final Activity context, Questionnaire questionnaire, final String offerId) {
        // Chooses a single next screen in priority order: intro notification, then questions, then
        // survey wall. For example, a questionnaire with an intro and five questions opens
        // NotificationActivity with those five questions and does not start QuestionsActivity.
        if (questionnaire.getSurveyIntro() != null) {
            NotificationActivity.start(context, questionnaire.getQuestions(), questionnaire.getSurveyIntro());
        } else if (questionnaire.getQuestions().size() > 0) {
            QuestionsActivity.start(context, questionnaire.getQuestions(), offerId);
        } else if (questionnaire.getSurveyEntity() != null) {
            SurveyWallActivity.start(context, questionnaire.getSurveyEntity());
            // Any exception thrown while getting or calling the survey listener is caught and
            // printed, so it does not disturb the survey wall already being started.
            try {
                OffersInit.getInstance().getSurveyListener().onOTSurveyOpened();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The calling SDK activity is finished even when no branch above matched, so a survey
        // screen that receives an empty questionnaire simply closes.
        if (context instanceof QuestionsActivity || context instanceof SurveyWallActivity || context instanceof NotificationActivity)
            context.finish();
    }

    //it is ring dialog for requests for all tools
    public void launchRingDialog(final Activity activity) {
        // Each call creates a new dialog and overwrites the field; any earlier dialog is not
        // dismissed here.
        ringProgressDialog = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
        // Cancelable, so the user can close it with back before the request finishes; later
        // dismiss calls then act on an already closed dialog.
        ringProgressDialog.setCancelable(true);

        try {
            // show() throws BadTokenException when the activity window is no longer valid. The
            // exception is logged instead of propagating.
            ringProgressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            if (ringProgressDialog != null)
                ringProgressDialog.dismiss();
            Log.v("error", "error: " + e.getMessage());
        }
    }

    //it is sending error log to server
    public void sendErrorLogRequest(final MonetizationToolEnum type, final String request, final String response, String offerId) {
        // Reporting is fire and forget: success does nothing and failure is only logged, so
        // callers never learn the outcome.
        if (restSendErrorLogIml == null)
            restSendErrorLogIml = new RestSendErrorLogIml();

        restSendErrorLogIml.send(type, request, response, offerId, new RestSendErrorLogIml.Listener() {
            @Override
            public void onSuccessful() {
            }

            @Override
            public void onError(OTException e) {
                Log.v("error", "error: " + e.getMessage());
            }
        });
    }

    /**
     * Behaves like the four-argument form with an empty offerId.
     */
    public void sendErrorLogRequest(final MonetizationToolEnum type, final String request, final String response) {
        if (restSendErrorLogIml == null)
            restSendErrorLogIml = new RestSendErrorLogIml();

        restSendErrorLogIml.send(type, request, response, "", new RestSendErrorLogIml.Listener() {
            @Override
            public void onSuccessful() {
            }

            @Override
            public void onError(OTException e) {
                Log.v("error", "error: " + e.getMessage());
            }
        });
    }
}
