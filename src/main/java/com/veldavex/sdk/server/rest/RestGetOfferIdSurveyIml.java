/*
 * Fetches the survey attached to one offer in the background and hands the result to a Listener on
 * the main thread. loadSurvey records the offer id, builds the request URL and starts a
 * RequestAsyncTask. doInBackground downloads the body through callGetRequestURL and parses it into
 * a SurveyOffer, turning each failure into an OTException instead of throwing. Both outcomes
 * travel in a CompositionData, and onPostExecute picks onSuccessful or onError by whether its
 * error is null. The offerId field is shared between this object and its tasks, and it is read
 * again only when a parse failure is logged.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.parser.SurveyJsonParser;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;

public class RestGetOfferIdSurveyIml extends RestImp {

    private String offerId;

    /**
     * Returns the running task so the caller can hold or cancel it. offerId is stored on this
     * instance rather than passed to the task, so a parse failure reports whatever id the most
     * recent call stored here.
     */
    public RequestAsyncTask loadSurvey(Listener listener, String offerId) throws OTException {
        this.offerId = offerId;
        String url = ServerUrl.buildGetSurveyUrl(offerId);

        RequestAsyncTask task = new RequestAsyncTask(listener);
        // execute runs doInBackground on a worker thread, where the url arrives as params[0].
        task.execute(url);
        return task;
    }

    class RequestAsyncTask extends AsyncTask<String, String, RequestAsyncTask.CompositionData> {

        private Listener listener;
        private String request;
        private String response;

        RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(String... params) {

            try {
                // request and response are kept in fields so the JSONException branch can send the
                // exact URL and raw body that failed to parse.
                request = params[0];

                response = callGetRequestURL(request);

                SurveyJsonParser surveyJsonParser = new SurveyJsonParser();
                SurveyOffer data = surveyJsonParser.parseOfferSurvey(response);

                return new CompositionData(data);
            } catch (UnknownHostException e) {
                // The two network cases sit before the closing Exception catch, which would
                // otherwise absorb them as UNDEFINED; an unresolvable host is reported as a
                // connection problem.
                return new CompositionData(ErrorBuilder.buildError
                        (ErrorCode.INTERNET_CONNECTION,
                                ErrorMessage.CHECK_INTERNET_CONNECTION,
                                ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new CompositionData(ErrorBuilder.buildError
                        (ErrorCode.TIMEOUT_INTERNET_CONNECTION,
                                ErrorMessage.TIMEOUT_INTERNET_CONNECTION,
                                ErrorLevel.ERROR));
            } catch (JSONException e) {
                // Logs the failed exchange under SURVEYS together with the offer id, then reports
                // DATA_PARSE carrying the parser's own message.
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.SURVEYS, request, response, offerId);
                return new CompositionData(ErrorBuilder.buildError
                        (ErrorCode.DATA_PARSE,
                                e.getMessage(),
                                ErrorLevel.ERROR));
            } catch (OTException e) {
                // An OTException raised during the request or the parse is passed on as is,
                // keeping its code and level.
                return new CompositionData(e);
            } catch (Exception e) {
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError
                        (ErrorCode.UNDEFINED,
                                ErrorMessage.SOMETHING_WENT_WRONG,
                                ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData result) {
            // Runs on the main thread. The success constructor leaves error null, so even a null
            // SurveyOffer from the parser reaches onSuccessful.
            if (result.getError() == null) {
                listener.onSuccessful(result.getSurveyOffer());
            } else {
                listener.onError(result.getError());
            }
        }

        /**
         * Each constructor sets only one of surveyOffer or error and leaves the other null, which
         * is what onPostExecute tests.
         */
        class CompositionData {
            private SurveyOffer surveyOffer;

            public SurveyOffer getSurveyOffer() {
                return surveyOffer;
            }

            public void setSurveyOffer(SurveyOffer surveyOffer) {
                this.surveyOffer = surveyOffer;
            }

            public void setError(OTException error) {
                this.error = error;
            }

            private OTException error;

            public CompositionData(SurveyOffer surveyOffer) {
                this.surveyOffer = surveyOffer;
            }

            public CompositionData(OTException exception) {
                this.error = exception;
            }

            public OTException getError() {
                return error;
            }
        }
    }

    public interface Listener {
        void onSuccessful(SurveyOffer surveyOffer);
        void onError(OTException error);
    }

    /**
     * Parsed survey for an offer: the questions to show and a redirect URL, both null when built
     * with the empty constructor.
     */
    public static class SurveyOffer {
        private String redirectUrl;
        private ArrayList<Questions> questionsList;

        public SurveyOffer() {
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public SurveyOffer(String redirectUrl, ArrayList<Questions> questionsList) {
            this.redirectUrl = redirectUrl;
            this.questionsList = questionsList;
        }

        public ArrayList<Questions> getQuestionsList() {
            return questionsList;
        }

        public void setQuestionsList(ArrayList<Questions> questionsList) {
            this.questionsList = questionsList;
        }
    }

}
