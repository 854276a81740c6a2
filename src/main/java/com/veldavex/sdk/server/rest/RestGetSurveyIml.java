/*
 * Downloads the general survey questionnaire in the background and delivers it to a Listener on
 * the main thread. loadSurvey builds the URL, starts a RequestAsyncTask and stores it on the
 * inherited requestAsyncTask field. doInBackground fetches through callGetRequestURL and parses
 * the body into a Questionnaire, converting each failure into an OTException rather than throwing.
 * onPostExecute then calls onSuccessful or onError depending on whether the CompositionData
 * carries an error.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Questionnaire;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.parser.SurveyJsonParser;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class RestGetSurveyIml extends RestImp {

    /**
     * Each call replaces requestAsyncTask with the new task, so only the latest load stays
     * reachable through that field.
     */
    public RequestAsyncTask loadSurvey(Listener listener) throws OTException {
        String url = ServerUrl.buildGetSurveyUrl();

        RequestAsyncTask task = new RequestAsyncTask(listener);
        // Kept in requestAsyncTask so cancelAsyncTask() can stop it.
        this.requestAsyncTask = task;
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
                // Saved in fields so a parse failure can log the URL and the raw body.
                request = params[0];

                response = callGetRequestURL(request);

                SurveyJsonParser surveyJsonParser = new SurveyJsonParser();
                Questionnaire data = surveyJsonParser.parseSurvey(response);

                return new CompositionData(data);
            } catch (UnknownHostException e) {
                // Unresolvable host and socket timeout get their own codes ahead of the catch-all
                // Exception branch.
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
                // Logs the failed exchange under SURVEYS with no offer id, unlike the per-offer
                // loader, then returns DATA_PARSE with the parser's message.
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.SURVEYS, request, response);
                return new CompositionData(ErrorBuilder.buildError
                        (ErrorCode.DATA_PARSE,
                                e.getMessage(),
                                ErrorLevel.ERROR));
            } catch (OTException e) {
                // SDK errors that were already built are forwarded unchanged.
                return new CompositionData(e);
            } catch (Exception e) {
                // Any other failure is logged at debug level and collapsed into a generic
                // UNDEFINED error.
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError
                        (ErrorCode.UNDEFINED,
                                ErrorMessage.SOMETHING_WENT_WRONG,
                                ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData result) {
            // Runs on the main thread; a null error means success, and the questionnaire is passed
            // on even if the parser returned null.
            if (result.getError() == null) {
                listener.onSuccessful(result.getQuestionnaire());
            } else {
                listener.onError(result.getError());
            }
        }

        /**
         * Each constructor fills only one of questionnaire or error, and onPostExecute relies on
         * error staying null on success.
         */
        class CompositionData {
            private Questionnaire questionnaire;

            public Questionnaire getQuestionnaire() {
                return questionnaire;
            }

            public void setQuestionnaire(Questionnaire questionnaire) {
                this.questionnaire = questionnaire;
            }

            public void setError(OTException error) {
                this.error = error;
            }

            private OTException error;

            public CompositionData(Questionnaire questionnaire) {
                this.questionnaire = questionnaire;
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
        void onSuccessful(Questionnaire questionnaire);
        void onError(OTException error);
    }

}
