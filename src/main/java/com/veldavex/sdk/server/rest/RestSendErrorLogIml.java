/*
 * Posts a request/response pair and an offer id to the server's error log and reports whether the
 * server accepted it. send() stores its arguments in outer fields and only then creates a task,
 * whose field initializers copy them, so each task posts the values from its own call. In the
 * background the task builds the tool's log URL, posts the three values as multipart form fields
 * and reads a status from the first response line. Every failure becomes an error value, and
 * onPostExecute, on the main thread, turns the result into one listener call.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.server.MultipartUtility;
import com.veldavex.sdk.server.parser.JsonParser;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;

/**
 * Posts a request/response pair, with an offer id, to the error-log endpoint for the given tool.
 */
public class RestSendErrorLogIml extends RestImp {

    /**
     * Set by send(); each task copies them when it is created, so a later send() does not change
     * what a pending task posts.
     */
    public String request, response, offerId;
    /**
     * Name of the JSON value read from the first response line.
     */
    public static final String KEY_STATUS = "status";
    /**
     * Tool whose credentials pick the log URL; each task copies it, like the public fields.
     */
    private MonetizationToolEnum type;

    /**
     * The endpoint URL is built from toolType inside the task, so a failure there reaches the
     * listener as an error.
     */
    public RequestAsyncTask send(MonetizationToolEnum toolType, String request, String response, String offerId, Listener listener) {
        // These assignments must come before the task is constructed, because the task copies the
        // fields in its initializers; moved after it, a task would post the previous call's
        // values.
        this.offerId = offerId;
        this.request = request;
        this.response = response;
        this.type = toolType;
        RequestAsyncTask task = new RequestAsyncTask(listener);
        // No arguments are passed; the task reads the outer fields.
        task.execute();
        return task;
    }


    /**
     * Both callbacks are called from onPostExecute, so they run on the main thread.
     */
    public interface Listener {
        void onSuccessful();

        void onError(OTException error);
    }

    class RequestAsyncTask extends AsyncTask<Void, String, RequestAsyncTask.CompositionData> {

        private Listener listener;
        /**
         * The initializers run during construction inside send(), which fixes the values this task
         * posts.
         */
        private final String request = RestSendErrorLogIml.this.request, response = RestSendErrorLogIml.this.response, offerId = RestSendErrorLogIml.this.offerId;
        private final MonetizationToolEnum type = RestSendErrorLogIml.this.type;

        public RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected RequestAsyncTask.CompositionData doInBackground(Void... cData) {
            String charset = "UTF-8";

            try {
                String requestURL = ServerUrl.buildSendErrorLogUrl(type);
                MultipartUtility multipart = new MultipartUtility(requestURL, charset);

                multipart.addFormField("request", request);
                multipart.addFormField("response", response);
                multipart.addFormField("offer_id", offerId);

                // Network failures from the post surface here and are matched by the catches
                // below.
                List<String> resp = multipart.finish();
                // The first response line is parsed for the "status" value.
                if ((resp != null) && (resp.size() > 0)) {
                    JsonParser jsonParser = new JsonParser();
                    return new RequestAsyncTask.CompositionData(jsonParser.parseStringValue(resp.get(0), RestSendErrorLogIml.KEY_STATUS));
                }
                // A null or empty reply list throws an Exception with no message, which the last
                // catch reports as SOMETHING_WENT_WRONG under FROM_SERVER_SURVEY.
                throw new Exception();
            } catch (UnknownHostException e) {
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(ErrorCode.INTERNET_CONNECTION, ErrorMessage.CHECK_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(ErrorCode.TIMEOUT_INTERNET_CONNECTION, ErrorMessage.TIMEOUT_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (JSONException e) {
                // A first line that parseStringValue cannot read is reported as DATA_PARSE.
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(ErrorCode.DATA_PARSE, ErrorMessage.DATA_PARSE, ErrorLevel.ERROR));
            } catch (Exception e) {
                OTLog.d(e.getMessage());
                // Any other failure, including an OTException from the URL or the post, keeps its
                // own message as the error text; only a null message falls back to the generic
                // text.
                String errorText = e.getMessage();
                if (errorText == null)
                    errorText = ErrorMessage.SOMETHING_WENT_WRONG;
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(ErrorCode.FROM_SERVER_SURVEY, errorText, ErrorLevel.ERROR));
            }

        }

        @Override
        protected void onPostExecute(CompositionData compositionData) {
            // Calling equals on the constant means a null status takes the error branch instead of
            // throwing.
            if (compositionData.getError() == null) {
                // onSuccessful fires only when the status equals "success". Any other status
                // is an error.
                if (CompositionData.STATUS_OK.equals(compositionData.getStatus()))
                    listener.onSuccessful();
                else
                    listener.onError(ErrorBuilder.buildError(ErrorCode.FROM_SERVER_SURVEY, "The error log was not accepted: " + compositionData.getStatus(), ErrorLevel.ERROR));
            } else {
                listener.onError(compositionData.getError());
            }
        }

        /**
         * Carries a status when a reply was read, or an error on failure; the status constructor
         * leaves error null, which onPostExecute reads as a reply.
         */
        class CompositionData {
            /**
             * Compared with the "status" value returned by the server.
             */
            public static final String STATUS_OK = "success";
            private OTException error;
            private String status;

            public CompositionData(String status) {
                this.status = status;
            }

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }

            public void setError(OTException err) {
                error = err;
            }

            public CompositionData(OTException error) {
                this.error = error;
            }

            public OTException getError() {
                return error;
            }
        }
    }
}
