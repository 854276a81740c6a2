package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.parser.OfferJsonParser;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

/**
 * Sends the init request for one monetization tool and returns the status string parsed from the
 * response.
 */
public class RestInitializationToolIml extends RestImp {

    public RequestAsyncTask initTool(String appId, String secretKey,
                                     MonetizationToolEnum toolType, Listener listener)
            throws OTException {
        // The builder takes secretKey before appId, which is the reverse of initTool's parameter
        // order. Swapping them sends the wrong values.
        String url = ServerUrl.buildInitToolUrl(secretKey, appId, toolType.getValue());

        // A new task is needed for each call, since an AsyncTask can execute only once.
        RequestAsyncTask task = new RequestAsyncTask(listener);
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
                String requestUrl = params[0];
                // Kept so that the JSONException branch can report the request to the error log.
                request = requestUrl;
                String responseDataUrl = callGetRequestURL(requestUrl);
                response = responseDataUrl;

                OfferJsonParser p = new OfferJsonParser();
                // Any JSON failure while reading the status goes to the 1007 branch below.
                String status = p.parseInitialization(responseDataUrl);

                return new CompositionData(status);
            } catch (UnknownHostException e) {
                return new CompositionData(ErrorBuilder.buildError
                        (1005,
                                "Connection failed. Please check your internet connection.",
                                ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new CompositionData(ErrorBuilder.buildError
                        (1006,
                                "Connection closed due to timeout. Please check your internet connection.",
                                ErrorLevel.ERROR));
            } catch (JSONException e) {
                // Tagged SURVEYS whatever toolType was passed to initTool, because the task does
                // not carry that value.
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.SURVEYS, request, response);
                // A parse failure is shown to the user as "no offers for your location", not as a
                // parse error.
                return new CompositionData(ErrorBuilder.buildError
                        (1007,
                                "Sorry, there are no offers for your location at the moment, try again later",
                                ErrorLevel.ERROR));
            } catch (OTException e) {
                // An OTException is passed through with its own code and message.
                return new CompositionData(e);
            } catch (Exception e) {
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError
                        (1000,
                                "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.",
                                ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData result) {
            // Success is decided only by a null error. The status string is not checked here.
            if (result.getError() == null) {
                listener.onSuccessful(result.getStatus());
            } else {
                listener.onError(result.getError());
            }
        }

        /**
         * Holds either the parsed status or an error, set by the matching constructor.
         */
        class CompositionData {
            private String status;
            private OTException error;

            public CompositionData(String status) {
                this.status = status;
            }

            public CompositionData(OTException exception) {
                this.error = exception;
            }

            public String getStatus() {
                return status;
            }

            public OTException getError() {
                return error;
            }
        }
    }

    public interface Listener {
        void onSuccessful(String status);

        void onError(OTException error);
    }

}
