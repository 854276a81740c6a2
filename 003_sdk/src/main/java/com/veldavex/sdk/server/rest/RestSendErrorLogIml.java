package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;
import android.util.Log;

import com.veldavex.sdk.error.ErrorBuilder;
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
 * Posts a failed request and its response as a multipart form to the error-log endpoint.
 */
public class RestSendErrorLogIml extends RestImp {

    public static final String KEY_STATUS = "status";
    public String offerId;
    public String request;
    public String response;
    private MonetizationToolEnum type;

    /**
     * The task reads these fields in its background step, so they are set before execute is
     * called.
     */
    public RequestAsyncTask send(MonetizationToolEnum type, String request, String response, String offerId, Listener listener) {
        this.offerId = offerId;
        this.request = request;
        this.response = response;
        this.type = type;
        RequestAsyncTask requestAsyncTask = new RequestAsyncTask(listener);
        requestAsyncTask.execute();
        return requestAsyncTask;
    }

    class RequestAsyncTask extends AsyncTask<Void, String, RequestAsyncTask.CompositionData> {

        private Listener listener;

        public RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(Void... voids) {
            // Passed to MultipartUtility as the form charset.
            String charset = "UTF-8";
            try {
                String url = ServerUrl.buildSendErrorLogUrl(type);
                MultipartUtility multipart = new MultipartUtility(url, charset);
                multipart.addFormField("request", request);
                multipart.addFormField("response", response);
                multipart.addFormField("offer_id", offerId);
                Log.d("1111", " request = " + request);
                Log.d("1111", " response = " + response);
                List<String> responseFinish = multipart.finish();
                // A null result from finish reaches the generic Exception branch with no message,
                // so the default text is used with code 1010.
                if (responseFinish != null && responseFinish.size() >= 0) {
                    JsonParser jsonParser = new JsonParser();
                    // Only the "status" key of the first response line is read.
                    String answer = jsonParser.parseStringValue(responseFinish.get(0), KEY_STATUS);
                    return new CompositionData(answer);
                } else
                    throw new Exception();
            } catch (UnknownHostException e) {
                return new CompositionData(ErrorBuilder.buildError(1005,
                        "Connection failed. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new CompositionData(ErrorBuilder.buildError(1006,
                        "Connection closed due to timeout. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (JSONException e) {
                // A parse failure here only returns 1007; it does not send another error log.
                return new CompositionData(ErrorBuilder.buildError(1007,
                        "The request did not succeed, unable to parse the response", ErrorLevel.ERROR));
            } catch (Exception ex) {
                OTLog.d(ex.getMessage());
                // Keeps the exception's own message when it has one. The code here is 1010, not
                // the 1000 used for offer loading.
                String message = ex.getMessage();
                if (message == null) {
                    message = "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.";
                }
                return new CompositionData(ErrorBuilder.buildError(1010, message, ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData compositionData) {
            if (compositionData.getError() == null) {
                String status = compositionData.getStatus();
                // With no error, any status other than STATUS_OK calls neither listener method.
                if (CompositionData.STATUS_OK.equals(status))
                    listener.onSuccessful();
            } else
                listener.onError(compositionData.getError());
        }

        /**
         * Holds either the server's status string or an error.
         */
        class CompositionData {
            public static final String STATUS_OK = "success";
            private String status;

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }

            public void setError(OTException error) {
                this.error = error;
            }

            private OTException error;

            public CompositionData(String status) {
                this.status = status;
            }

            public CompositionData(OTException arg) {
                this.error = arg;
            }

            public OTException getError() {
                return error;
            }

        }
    }

    public interface Listener {
        void onSuccessful();

        void onError(OTException error);
    }
}
