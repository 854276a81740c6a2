package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.LogEvent;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.MultipartUtility;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a named event for an offer as a multipart form, with app and user ids taken from
 * OTOfferWallSettings.
 */
public class RestLogEventImp extends RestImp {

    /**
     * App and user ids are read from settings when send is called, not when the task runs.
     */
    public RequestAsyncTask send(long offerId, String eventName, Listener listener) {
        OTOfferWallSettings veldaVexSettings = OTOfferWallSettings.getInstance();
        String appId = veldaVexSettings.getAppId();
        String pubUserId = veldaVexSettings.getUserId();

        RequestAsyncTask task = new RequestAsyncTask(listener);
        LogEvent logEvent = new LogEvent(offerId, appId, pubUserId, eventName);
        task.execute(logEvent);
        return task;
    }


    public interface Listener {
        void onSuccessful(String responseDescription);
        void onError(OTException error);
    }

    class RequestAsyncTask extends AsyncTask<LogEvent, String, RequestAsyncTask.CompositionData> {

        private Listener listener;
        private String request;
        private String response;
        private String offerId;

        public RequestAsyncTask(Listener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(LogEvent... params) {
            String charset = "UTF-8";

            try {
                // Only the first LogEvent is sent.
                LogEvent logEvent = params[0];

                request = ServerUrl.buildLogEventUrl();
                // Kept in a field so a parse failure can be logged against this offer.
                offerId = String.valueOf(logEvent.getOfferId());

                MultipartUtility multipart = new MultipartUtility(request, charset);
                multipart.addHeaderField("User-Agent", "VeldaVexAndroidSdk");

                multipart.addFormField("offer_id", Long.toString(logEvent.getOfferId()));
                multipart.addFormField("app_id", logEvent.getAppId());
                multipart.addFormField("pub_id", logEvent.getPubId());
                multipart.addFormField("pub_user_id", logEvent.getPubUserId());
                multipart.addFormField("event_name", logEvent.getEventName());

                // Appends the form body to the request string so an error log records both URL and
                // payload.
                request += multipart.getBody();
                List<String> responseList = multipart.finish();
                // Only the first response line is parsed. A non-empty "error_desc" is returned as
                // a description, not an error; an empty or missing response yields "".
                if (responseList != null && responseList.size() > 0) {
                    response = responseList.get(0);
                    // A first line that is not JSON throws JSONException, reported as 1007 and
                    // logged with the request, response and offer id.
                    JSONObject jObject = new JSONObject(responseList.get(0));
                    String responseDescription = jObject.optString("error_desc");
                    if (!TextUtils.isEmpty(responseDescription)) {
                        return new CompositionData(responseDescription);
                    }
                }
                return new CompositionData("");

            } catch (UnknownHostException e) {
                OTException error = ErrorBuilder.buildError(1005,
                        "Connection failed. Please check your internet connection.", ErrorLevel.ERROR);
                return new CompositionData(error);
            } catch (SocketTimeoutException e3){
                OTException error = ErrorBuilder.buildError(1006,
                        "Connection closed due to timeout. Please check your internet connection.", ErrorLevel.ERROR);
                return new CompositionData(error);
            } catch (JSONException e4) {
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.REWARDED_VIDEO, request, response, offerId);
                OTException error = ErrorBuilder.buildError(1007,
                        "The request did not succeed, unable to parse the response", ErrorLevel.ERROR);
                return new CompositionData(error);
            } catch (Exception e6) {
                OTLog.d(e6.getMessage());
                OTException error = ErrorBuilder.buildError(1000,
                        "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.", ErrorLevel.ERROR);
                return new CompositionData(error);
            }
        }

        @Override
        protected void onPostExecute(CompositionData compositionData) {
            super.onPostExecute(compositionData);

            if (compositionData.getError() == null) {
                listener.onSuccessful(compositionData.getResponseDescription());
            } else {
                listener.onError(compositionData.getError());
            }
        }

        /**
         * Holds either a description or an error; the description is "" when the server sent none.
         */
        class CompositionData {
            private String responseDescription;
            private OTException error;

            public CompositionData(String responseDescription) {
                this.responseDescription = responseDescription;
            }

            public CompositionData(OTException error) {
                this.error = error;
            }

            public OTException getError() {
                return error;
            }

            public String getResponseDescription() {
                return responseDescription;
            }
        }

    }

}
