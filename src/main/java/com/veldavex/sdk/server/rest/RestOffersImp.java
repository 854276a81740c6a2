/*
 * Fetches offers from the server off the main thread and hands the parsed result to a
 * caller-supplied listener. Each public load method sets toolType, builds the URL on the caller's
 * thread and then starts a RequestAsyncTask with that URL. The task performs the GET and parsing
 * in doInBackground and turns each caught failure into a CompositionData that carries an
 * OTException instead of data. onPostExecute then calls exactly one of the two Listener methods.
 * toolType is instance state shared with the task, which reads it only when logging a parse
 * failure.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.parser.OfferJsonParser;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;

public class RestOffersImp extends RestImp {

    /**
     * Written by every load method before its task starts, and read by the task only in the
     * JSONException branch to tag the error log request.
     */
    private MonetizationToolEnum toolType;

    /**
     * Same as the one-argument overload when onlyVideos is false. The URL is built on the
     * caller's thread; an OTException from it is thrown here rather than sent to the listener.
     * Each load keeps its task in requestAsyncTask, so cancelAsyncTask() stops the pending one.
     */
    public RequestAsyncTask loadOffers(Listener listener, boolean onlyVideos) throws OTException {
        toolType = MonetizationToolEnum.OFFER_WALL;
        String url = ServerUrl.buildOffersUrl(onlyVideos);
        RequestAsyncTask requestAsyncTask = new RequestAsyncTask(listener);
        // A later load overwrites this reference, so only the newest task remains reachable from
        // this object.
        this.requestAsyncTask = requestAsyncTask;
        requestAsyncTask.execute(url);
        return requestAsyncTask;
    }

    public RequestAsyncTask loadOffers(Listener listener) throws OTException {
        toolType = MonetizationToolEnum.OFFER_WALL;
        String url = ServerUrl.buildOffersUrl(false);
        RequestAsyncTask requestAsyncTask = new RequestAsyncTask(listener);
        this.requestAsyncTask = requestAsyncTask;
        requestAsyncTask.execute(url);
        return requestAsyncTask;
    }

    /**
     * Follows the same flow as loadOffers, but tags the request as NON_INCENT_WALL and takes its
     * URL from ServerUrl.buildNonIncentOffersUrl.
     */
    public RequestAsyncTask loadNonIncentOffers(Listener listener) throws OTException {
        toolType = MonetizationToolEnum.NON_INCENT_WALL;
        String url = ServerUrl.buildNonIncentOffersUrl();
        RequestAsyncTask requestAsyncTask = new RequestAsyncTask(listener);
        this.requestAsyncTask = requestAsyncTask;
        requestAsyncTask.execute(url);
        return requestAsyncTask;
    }

    /**
     * The single execute argument is the URL. request and response are kept as fields so that the
     * JSONException branch can send both to the error log.
     */
    class RequestAsyncTask extends AsyncTask<String, String, RequestAsyncTask.CompositionData> {

        private Listener listener;
        private String request;
        private String response;

        RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(String... objects) {
            try {
                request = objects[0];
                response = RestImp.callGetRequestURL(request);
                OfferJsonParser offerJsonParser = new OfferJsonParser();
                // The same response string is parsed three times, for the offers, the currency
                // name and the count. A JSONException from any of the three discards the whole
                // result.
                ArrayList<Offer> offers = offerJsonParser.parseOffers(response);
                String currencyName = offerJsonParser.parseCurrencyName(response);
                int offersCount = offerJsonParser.parseOffersCount(response);
                return new CompositionData(currencyName, offersCount, offers);
            } catch (UnknownHostException e) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.INTERNET_CONNECTION,
                        ErrorMessage.CHECK_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.TIMEOUT_INTERNET_CONNECTION,
                        ErrorMessage.TIMEOUT_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (JSONException e) {
                // At this point response holds the raw body that failed to parse, since the GET
                // call had already returned.
                RequestHandler.getInstance().sendErrorLogRequest(toolType, request, response);
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.DATA_PARSE,
                        ErrorMessage.NO_OFFERS, ErrorLevel.ERROR));
            } catch (OTException exc) {
                // An OTException is passed on unchanged, keeping its own code and level.
                return new CompositionData(exc);
            } catch (IOException e) {
                // Any other I/O failure is reported with ErrorCode.FROM_SERVER at CRITICAL level,
                // the only CRITICAL case in this task.
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.FROM_SERVER, ErrorMessage.CLEARTEXT, ErrorLevel.CRITICAL));
            } catch (Exception ex) {
                OTLog.d(ex.getMessage());
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.UNDEFINED,
                        ErrorMessage.SOMETHING_WENT_WRONG,
                        ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData compositionData) {
            // A null error marks success. The data constructor never sets error, and the error
            // constructor leaves the data fields at null and 0.
            if (compositionData.getError() == null)
                listener.onSuccessful(compositionData.getCurrencyName(), compositionData.getOffersCount(), compositionData.getOffers());
            else
                listener.onError(compositionData.getError());
        }

        /**
         * Holds either the parsed offers or an error, never both, as set by whichever constructor
         * was used.
         */
        class CompositionData {
            private String currencyName;
            private int offersCount;
            private ArrayList<Offer> offers;
            private OTException error;


            public CompositionData(String currencyName, int offersCount, ArrayList<Offer> offers) {
                this.currencyName = currencyName;
                this.offersCount = offersCount;
                this.offers = offers;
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

            public ArrayList<Offer> getOffers() {
                return offers;
            }

        }
    }

    /**
     * Exactly one of these methods is called per task, on the thread where AsyncTask runs
     * onPostExecute.
     */
    public interface Listener {
        void onSuccessful(String currencyName, int offersCount, ArrayList<Offer> offers);

        void onError(OTException error);
    }
}
