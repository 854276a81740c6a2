/*
 * Reports a named event for an offer to the server as a multipart form POST and returns the
 * server's answer to a Listener. send pulls the app and user ids from the OTVideoRewardedSettings
 * singleton and packs them with the offer id and event name into a LogEvent for a
 * RequestAsyncTask. doInBackground posts the form through MultipartUtility and reads an optional
 * error_desc from the first response line. Transport and parse failures become OTExceptions. A
 * server-side error_desc is instead delivered through onSuccessful as text.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.veldavex.sdk.OTVideoRewardedSettings;
import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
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

public class RestLogEventImp extends RestImp {

    /**
     * The settings singleton is read here at call time, so the event carries the ids it holds when
     * send is invoked.
     */
    public RequestAsyncTask send(long offerId, String eventName, Listener listener) {
        OTVideoRewardedSettings OTVRSettings = OTVideoRewardedSettings.getInstance();
        String appId = OTVRSettings.getAppId();
        String userId = OTVRSettings.getUserId();

        RequestAsyncTask task = new RequestAsyncTask(listener);
        task.execute(new LogEvent(offerId, appId, userId, eventName));
        return task;
    }

    class RequestAsyncTask extends AsyncTask<LogEvent, String, RequestAsyncTask.CompositionData> {

        private String request;
        private String response;
        private String offerId;
        private Listener listener;

        public RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(LogEvent... data) {

            String charset = "UTF-8";

            try {
                LogEvent logEvent = data[0];

                String url = ServerUrl.buildLogEventUrl();
                // request starts as the bare URL and later gets the form body appended, and
                // offerId is captured before any network call, so a JSON failure can log the full
                // exchange and the offer.
                request = url;
                offerId = String.valueOf(logEvent.getOfferId());
                MultipartUtility multipart = new MultipartUtility(url, charset);
                multipart.addHeaderField("User-Agent", "VeldaVexAndroidSdk");

                multipart.addFormField("offer_id", Long.toString(logEvent.getOfferId()));
                multipart.addFormField("app_id", logEvent.getAppId());
                multipart.addFormField("pub_id", logEvent.getPubId());
                multipart.addFormField("pub_user_id", logEvent.getPubUserId());
                multipart.addFormField("event_name", logEvent.getEventName());

                request += multipart.getBody();

                // finish sends the request and returns the response lines. This local list shadows
                // the response field, which is why the field is written through this.response
                // below.
                List<String> response = multipart.finish();

                if (response != null && response.size() > 0) {
                    // Stored before parsing so the raw text is available to the error log if the
                    // JSONObject constructor throws.
                    this.response = response.get(0);
                    JSONObject jsonObjectError = new JSONObject(response.get(0));
                    String errorDesc = jsonObjectError.optString("error_desc");
                    // A non-empty error_desc is returned as a successful result, not as an error.
                    // For example, a first line of {"error_desc":"bad offer"} makes onSuccessful
                    // receive "bad offer", while {} or an empty response list gives an empty
                    // string, since optString yields "" for a missing key.
                    if (!TextUtils.isEmpty(errorDesc)){
                        return new CompositionData(errorDesc);
                    }
                    return new CompositionData("");
                } else {
                    return new CompositionData("");
                }
            } catch (UnknownHostException e) {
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
                // Logged under REWARDED_VIDEO with the offer id; unlike the GET loaders, the
                // reported message is the fixed DATA_PARSE text, not the parser's.
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.REWARDED_VIDEO, request, response, offerId);
                return new CompositionData(ErrorBuilder.buildError(
                        ErrorCode.DATA_PARSE,
                        ErrorMessage.DATA_PARSE,
                        ErrorLevel.ERROR));
            } catch (Exception e) {
                // There is no separate OTException branch here, so everything not caught above
                // ends up as UNDEFINED.
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError(
                        ErrorCode.UNDEFINED,
                        ErrorMessage.SOMETHING_WENT_WRONG,
                        ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData result) {
            // Success only means no transport or parse failure; callers tell an accepted event
            // from a server-reported problem by whether the description is empty.
            if (result.getError() == null) {
                listener.onSuccessful(result.getResponseDescription());
            } else {
                listener.onError(result.getError());
            }
        }

        /**
         * On the error path responseDescription stays null; on every success path it is a non-null
         * string, possibly empty.
         */
        class CompositionData {
            private String responseDescription;
            private OTException error;

            public CompositionData(String responseDescription) {
                this.responseDescription = responseDescription;
            }

            public CompositionData(OTException exception) {
                this.error = exception;
            }

            public OTException getError() {
                return error;
            }

            public String getResponseDescription() {
                return responseDescription;
            }
        }
    }

    public interface Listener {
        void onSuccessful(String responseDescription);
        void onError(OTException error);
    }

}
