package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;
import android.util.Log;

import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

/**
 * Calls the static RestImp.callGetRequestURL instead of extending RestImp. Results reach the
 * listener only as raw strings.
 */
public class RestImpressionsIml {

    /**
     * Read by the task only when it logs a JSON error, so it must be set before execute.
     */
    private MonetizationToolEnum toolType;

    /**
     * Fire-and-forget: both listener callbacks ignore their result. An OTException from building
     * the URL is printed and not rethrown.
     */
    public void sendImpressions(String offerId, MonetizationToolEnum sdkType) {
        toolType = sdkType;
        try {
            sendImpression(new Listener() {
                @Override
                public void onSuccessful(String data) {
                }

                @Override
                public void onError(String error) {
                }
            }, offerId, sdkType);
        } catch (OTException e) {
            e.printStackTrace();
        }
    }

    public RequestAsyncTask sendImpression(Listener listener, String offerId, MonetizationToolEnum sdkType) throws OTException {
        String url = ServerUrl.buildImpressionUrl(offerId, sdkType);
        toolType = sdkType;
        RequestAsyncTask task = new RequestAsyncTask(listener);
        task.execute(url);
        return task;
    }

    class RequestAsyncTask extends AsyncTask<String, String, String> {

        private Listener listener;
        private String request;
        private String response;

        RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String requestUrl = params[0];
                request = requestUrl;
                // Returns the raw response body. Nothing is parsed here.
                String responseDataUrl = RestImp.callGetRequestURL(requestUrl);
                response = responseDataUrl;

                // Writes the full response to the verbose log on every successful call.
                Log.v("responseJson", "responseJson: " + responseDataUrl);

                return responseDataUrl;
            } catch (UnknownHostException e) {
                // Every failure collapses into the literal string "error", so the cause and error
                // code are not passed on.
                return "error";
            } catch (SocketTimeoutException e) {
                return "error";
            } catch (JSONException e) {
                // Logged under the toolType of the most recent sendImpression call on this
                // instance.
                RequestHandler.getInstance().sendErrorLogRequest(toolType, request, response);
                return "error";
            } catch (OTException e) {
                return "error";
            } catch (Exception e) {
                OTLog.d(e.getMessage());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A server body that is exactly "error" is treated the same as a failure.
            if (!result.equals("error")) {
                listener.onSuccessful(result);
            } else {
                listener.onError(result);
            }
        }

        class CompositionData {
            private String currencyName;
            private int offersCount;
            private OTException error;

            public CompositionData(String currencyName, int offersCount) {
                this.currencyName = currencyName;
                this.offersCount = offersCount;
            }

            public CompositionData(OTException exception) {
                this.error = exception;
            }

            public String getCurrencyName() {
                return currencyName;
            }

            public int getOffersCount() {
                return offersCount;
            }

            public OTException getError() {
                return error;
            }
        }
    }

    public interface Listener {
        void onSuccessful(String data);
        void onError(String error);
    }

}
