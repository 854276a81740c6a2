/*
 * Registers an impression for an offer without blocking the caller. sendImpression builds the URL
 * through ServerUrl, stores the tool type, then starts a RequestAsyncTask that fetches the URL in
 * the background and hands the body, or "error", to a Listener. The stored tool type is shared
 * state that each new task copies when it is built, so it has to be set before the task is
 * created.
 */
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

public class RestImpressionsIml {

    /**
     * Calls sendImpression with a listener that ignores both outcomes. If URL building finds an
     * empty secret key, app id or user id, the OTException is only printed, and no request starts.
     */
    public void sendImpressions(String offerId , MonetizationToolEnum sdkType ){

        this.toolType = sdkType;

        try {

            sendImpression(new Listener() {
                @Override
                public void onSuccessful(String response) {

                }
                @Override
                public void onError(String error) {

                }
            }, offerId, sdkType);
        } catch (OTException e) {
            e.printStackTrace();
        }
    }

    public interface Listener {
        void onSuccessful(String response);
        void onError(String error);
    }


    private MonetizationToolEnum toolType;
    /**
     * The URL is built before the task exists, so a validation OTException leaves nothing running.
     * On success the started task is returned.
     */
    public RequestAsyncTask sendImpression(Listener listener ,   String offerId , MonetizationToolEnum sdkType) throws OTException {

        String requestUrl = ServerUrl.buildImpressionUrl(offerId, sdkType);

        // Each task copies toolType when it is created, so a later call on the same instance does
        // not change what a task still running logs.
        this.toolType = sdkType;

        RequestAsyncTask requestAsyncTask = new RequestAsyncTask(listener);
        requestAsyncTask.execute(requestUrl);

        return requestAsyncTask;
    }


    /**
     * Each instance runs once, with the URL as its only argument. doInBackground runs off the main
     * thread and onPostExecute returns the result to the main thread.
     */
    class RequestAsyncTask extends AsyncTask<String, String, String> {
        private Listener listener;
        private final MonetizationToolEnum toolType = RestImpressionsIml.this.toolType;
        private String request;
        private String response;
        RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                request = strings[0];
                // the query string carries the secret key, so only the part before it is logged
                Log.w("1111", " requestUrl = " + request.split("\\?", 2)[0]);
                response = RestImp.callGetRequestURL(request);
                Log.v("responseJson", "responseJson: " + response);
                return response;
            }catch (UnknownHostException exception) {
                return "error";
            } catch (SocketTimeoutException exception) {
                return "error";
            } catch (JSONException exception) {
                // For this task, response is still null here, because the JSONException comes out
                // of callGetRequestURL before the assignment finishes.
                RequestHandler.getInstance().sendErrorLogRequest(toolType, request, response);
                return "error";
            }
            catch (OTException exception) {
                return "error";
            } catch (Exception exception) {
                OTLog.d(exception.getMessage());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {

            // Only the exact string "error" counts as failure. Every caught exception above
            // returns it, so each one reaches onError.
            if (!s.equals("error"))
                listener.onSuccessful(s);
            else
                listener.onError(s);

        }

        /**
         * Holds either a currency name with an offer count, or an error. Fields that the chosen
         * constructor does not set stay at null or 0.
         */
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
