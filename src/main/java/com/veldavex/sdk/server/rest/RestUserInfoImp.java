/*
 * Fetches a user's info from the server on a background task and hands either a currency name with
 * a list of results, or an error, to a Listener. loadUserInfo stores the monetization type, builds
 * the request URL and starts a RequestAsyncTask. Its doInBackground runs the GET request, parses
 * the response into a currency name and results, and wraps either that outcome or a mapped error
 * in CompositionData. onPostExecute then calls one listener method depending on whether that
 * wrapper carries an error. The type field is shared with the task, which reads it only when JSON
 * parsing fails.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Result;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.parser.UserInfoJsonParser;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;

public class RestUserInfoImp extends RestImp {

    /**
     * Set by each loadUserInfo call and read by the running task only when it sends an error log
     * after a JSONException.
     */
    private MonetizationToolEnum type = null;

    public static interface Listener {
        public void onSuccessful(String currencyName, ArrayList<Result> results);

        public void onError(OTException error);
    }

    public class RequestAsyncTask extends AsyncTask<String, String, RequestAsyncTask.CompositionData> {

        /**
         * The request and response are kept in fields so the JSONException handler can include
         * both in the error log.
         */
        private Listener listener;
        private String request;
        private String response;

        public RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(String... params) {
            try {
                request = params[0];
                response = callGetRequestURL(request);

                // The same response string is parsed twice, once for the currency name and once
                // for the results; a parse failure in either lands in the JSONException handler.
                UserInfoJsonParser userInfoJsonParser = new UserInfoJsonParser();
                String currencyName = userInfoJsonParser.parseCurrencyName(response);
                ArrayList<Result> results = userInfoJsonParser.parseResults(response);

                // Built with the success constructor, so its error stays null, which onPostExecute
                // treats as success.
                return new CompositionData(currencyName, results);
            } catch (UnknownHostException exception) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.INTERNET_CONNECTION,
                        ErrorMessage.CHECK_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (SocketTimeoutException exception) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.TIMEOUT_INTERNET_CONNECTION,
                        ErrorMessage.TIMEOUT_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (JSONException exception) {
                // do log request
                RequestHandler.getInstance().sendErrorLogRequest(type, request, response);
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.DATA_PARSE,
                        ErrorMessage.DATA_PARSE, ErrorLevel.ERROR));
            } catch (Exception exception) {
                OTLog.d(exception.getMessage());
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.UNDEFINED,
                        ErrorMessage.SOMETHING_WENT_WRONG,
                        ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData result) {
            // The error constructor leaves currencyName and results null, so exactly one of the
            // two callbacks fires, with the matching fields filled.
            if (result.getError() == null) {
                listener.onSuccessful(result.getCurrencyName(), result.getResults());
            } else {
                listener.onError(result.getError());
            }
        }

        public class CompositionData {
            private String currencyName;
            private ArrayList<Result> results;
            private OTException error;

            public CompositionData(String currencyName, ArrayList<Result> results) {
                this.currencyName = currencyName;
                this.results = results;
            }

            public CompositionData(OTException error) {
                this.error = error;
            }

            public OTException getError() {
                return this.error;
            }

            public ArrayList<Result> getResults() {
                return this.results;
            }

            public String getCurrencyName() {
                return this.currencyName;
            }
        }
    }

    public void loadUserInfo(Listener listener, String appId, String secretKey, String userId, MonetizationToolEnum type) throws OTException {
        // Runs before requestAsyncTask is replaced, since that field is about to point at the new
        // task.
        this.cancelAsyncTask();
        this.type = type;
        String requestURL = ServerUrl.buildUserInfoUrl(appId, secretKey, userId);
        this.requestAsyncTask = new RequestAsyncTask(listener);
        ((RequestAsyncTask) this.requestAsyncTask).execute(requestURL);
    }
}
