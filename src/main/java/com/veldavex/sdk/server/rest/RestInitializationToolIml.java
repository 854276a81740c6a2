/*
 * Builds the init URL for one tool, then runs a background task that sends a GET through RestImp
 * and parses the status from the response. Each kind of failure becomes an OTException with its
 * own code, message and level, so the listener gets exactly one outcome on the main thread. The
 * task keeps the tool, the request URL and the raw response so that a JSON parse failure can be
 * reported through RequestHandler's error log.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.parser.OfferJsonParser;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

/**
 * Sends the init request for one monetization tool and returns the status string parsed from the
 * response.
 */
public class RestInitializationToolIml extends RestImp {

    /**
     * Starts the init request in the background; the listener gets the status string or an
     * OTException on the main thread.
     */
    public RequestAsyncTask initTool(String appId, String secretKey, MonetizationToolEnum tool, Listener listener) throws OTException {
        // Argument order here is secret key first, then app id.
        String url = ServerUrl.buildInitToolUrl(secretKey,  appId, tool.getValue());
        RequestAsyncTask task = new RequestAsyncTask(listener);
        // The tool is set before execute so the background JSON failure path can name it in the
        // error log.
        task.tool = tool;
        task.execute(url);
        return task;
    }

    public interface Listener {
        void onSuccessful(String status);

        void onError(OTException error);
    }

    class RequestAsyncTask extends AsyncTask<String, String, RequestAsyncTask.CompositionData> {

        private Listener listener;
        private MonetizationToolEnum tool;
        private String request;
        private String response;

        RequestAsyncTask(Listener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(String... objects) {
            try {
                // Both request and response go into fields rather than locals so the JSONException
                // branch can report them. response stays null if the GET call itself throws.
                request = objects[0];
                response = RestImp.callGetRequestURL(request);

                OfferJsonParser offerJsonParser = new OfferJsonParser();

                // Throws OTException 1008 unless status is "Success"; that exception is passed to
                // the listener unchanged.
                String status = offerJsonParser.parseInitialization(response);
                return new CompositionData(status);
            } catch (UnknownHostException e) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.INTERNET_CONNECTION,
                        ErrorMessage.CHECK_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.TIMEOUT_INTERNET_CONNECTION,
                        ErrorMessage.TIMEOUT_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (JSONException e) {
                // The error log is sent from the background thread before the error reaches the
                // listener.
                RequestHandler.getInstance().sendErrorLogRequest(tool, request, response);
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.DATA_PARSE,
                        ErrorMessage.NO_OFFERS, ErrorLevel.ERROR));
            } catch (OTException e) {
                // An OTException from the GET call or the parser keeps its own code, message and
                // level.
                return new CompositionData(e);
            } catch (IOException e) {
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.FROM_SERVER,
                        ErrorMessage.CLEARTEXT, ErrorLevel.CRITICAL));
            } catch (Exception e) {
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.UNDEFINED,
                        ErrorMessage.SOMETHING_WENT_WRONG, ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData data) {
            super.onPostExecute(data);
            // The listener is called without a null check, so initTool must be given a non-null
            // listener.
            if (data.getError() == null) {
                listener.onSuccessful(data.getStatus());
            } else {
                listener.onError(data.getError());
            }
        }

        /**
         * Holds either a status or an error; getError() alone decides which callback fires.
         */
        class CompositionData {
            private String status;
            private OTException error;

            public CompositionData(String status) {
                this.status = status;
            }

            public CompositionData(OTException error) {
                this.error = error;
            }

            public String getStatus() {
                return status;
            }

            public OTException getError() {
                return error;
            }
        }
    }
}
