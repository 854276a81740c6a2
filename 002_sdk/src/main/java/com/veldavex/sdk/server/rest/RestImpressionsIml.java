package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

/**
 * Sends impression requests; every failure reaches the Listener only as the string "error".
 */
public class RestImpressionsIml {
    private MonetizationToolEnum toolType;

    /**
     * Fire-and-forget: both callbacks are empty, and an OTException while building the URL is only
     * printed.
     */
    public void sendImpressions(String OfferId, MonetizationToolEnum sdkType){
        toolType = sdkType;
        try {
            Listener listener = new Listener() {
                @Override
                public void onSuccessful(String data) {

                }

                @Override
                public void onError(String data) {

                }
            };
            sendImpression(listener, OfferId, sdkType);
        } catch (OTException e) {
            e.printStackTrace();
        }
    }

    public RequestAsyncTask sendImpression(Listener listener, String OfferId, MonetizationToolEnum sdkType) throws OTException {
        String url = ServerUrl.buildImpressionUrl(OfferId, sdkType);
        // Read by the background task when logging a parse failure, so it is set before execute.
        toolType = sdkType;
        RequestAsyncTask task = new RequestAsyncTask(listener);
        task.execute(url);
        return task;
    }

    public interface Listener {
        void onSuccessful(String status);

        void onError(String error);
    }

    class RequestAsyncTask extends AsyncTask<String, String, String> {

        private Listener listener;
        private String request;
        private String response;

        RequestAsyncTask(Listener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... objects) {
            try {
                request = objects[0];
                response = RestImp.callGetRequestURL(request);
                return response;
            } catch (UnknownHostException e) {
                return "error";
            } catch (SocketTimeoutException e3){
                return "error";
            } catch (JSONException e4) {
                RequestHandler.getInstance().sendErrorLogRequest(toolType, request, response);
                return "error";
            } catch (OTException e5){
                return "error";
            } catch (Exception e6) {
                OTLog.d(e6.getMessage());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            if (!data.equals("error")){
                listener.onSuccessful(data);
            } else {
                listener.onError(data);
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

            public CompositionData(OTException error) {
                this.error = error;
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
}
