/*
 * Runs a credits lookup as a GET on a background AsyncTask and hands the outcome to a Listener on
 * the main thread. getAdCredits builds the URL and passes it to the task. doInBackground fetches
 * the reply and parses it into two doubles, or turns each kind of failure into an OTException. The
 * result travels as a CompositionData that holds either the credit pair or an error, and
 * onPostExecute picks the callback from whether the error is null.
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

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Fetches credit totals for one monetization tool with a GET request.
 */
public class RestOfferWallAdCredits extends RestImp {

    /**
     * Shared by every task started from this instance. A newer call changes the tool that an
     * older, still running task logs on a parse error.
     */
    private MonetizationToolEnum toolType;

    /**
     * The URL is built on the caller's thread, so an OTException from ServerUrl reaches the
     * caller, not the listener.
     */
    public RequestAsyncTask getAdCredits(Listener listener, MonetizationToolEnum type) throws OTException {
        toolType = type;
        String requestUrl = ServerUrl.buildAdCreditsUrl(toolType);
        RequestAsyncTask task = new RequestAsyncTask(listener);
        // A new task is made on each call because an AsyncTask instance can be executed only once.
        task.execute(requestUrl);
        return task;
    }


    public interface Listener {
        void onSuccessful(double credits, double totalCredits);

        void onError(OTException error);
    }

    class RequestAsyncTask extends AsyncTask<String, String, RequestAsyncTask.CompositionData> {

        private Listener listener;
        /**
         * Both are kept in fields so the parse-error branch can send the URL and the raw reply to
         * the error log.
         */
        private String request, response;

        RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(String... strings) {
            try {
                request = strings[0];
                response = RestImp.callGetRequestURL(request);
                OfferJsonParser jsonParser = new OfferJsonParser();
                // Index 0 is taken as credits and index 1 as total credits. A list with fewer
                // entries throws and ends as error 1000.
                ArrayList<Double> data = jsonParser.parseAdCredits(response);
                // The entries are unboxed here, so a null entry throws NullPointerException and
                // also ends as error 1000.
                return new CompositionData(data.get(0), data.get(1));
            } catch (UnknownHostException e) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.INTERNET_CONNECTION, ErrorMessage.CHECK_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.TIMEOUT_INTERNET_CONNECTION, ErrorMessage.TIMEOUT_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (JSONException e) {
                RequestHandler.getInstance().sendErrorLogRequest(toolType, request, response);
                // Parse failures use the DATA_PARSE code but a credits-specific message, unlike
                // the generic parse message used elsewhere.
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.DATA_PARSE, ErrorMessage.NO_DATA_AD_CREDITS, ErrorLevel.ERROR));
            } catch (OTException e) {
                // An OTException raised inside the try is passed on unchanged. Because it is
                // caught ahead of the general Exception branch, its own code reaches the listener
                // instead of 1000.
                return new CompositionData(e);
            } catch (Exception e) {
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.UNDEFINED, ErrorMessage.SOMETHING_WENT_WRONG, ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData compositionData) {
            // Only the error-form constructor sets error, so a reply of 0.0 and 0.0 credits still
            // counts as success.
            if (compositionData.getError() == null) {
                listener.onSuccessful(compositionData.getCredits(), compositionData.getTotalCredits());
            } else {
                listener.onError(compositionData.getError());
            }
        }

        /**
         * In the error form, credits and totalCredits keep their default 0.0 and are never read,
         * because onPostExecute calls onError instead.
         */
        class CompositionData {
            private double credits;
            private double totalCredits;
            private OTException error;

            public CompositionData(double credits, double totalCredits) {
                this.credits = credits;
                this.totalCredits = totalCredits;
            }

            public CompositionData(OTException error) {
                this.error = error;
            }

            public double getCredits() {
                return credits;
            }

            public double getTotalCredits() {
                return totalCredits;
            }

            public OTException getError() {
                return error;
            }

        }
    }
}
