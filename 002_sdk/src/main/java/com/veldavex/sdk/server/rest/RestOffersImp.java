package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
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

/**
 * Loads the offer list together with its currency name and count in one GET request.
 */
public class RestOffersImp extends RestImp {

    /**
     * Both overloads set SDK_WALL, so error logs from this class are always tagged with that tool.
     */
    private MonetizationToolEnum toolType;

    /**
     * Same as loadOffers(listener, false).
     */
    public RequestAsyncTask loadOffers(Listener listener) throws OTException {
        toolType = MonetizationToolEnum.SDK_WALL;
        String requestUrl = ServerUrl.buildOffersUrl(false);
        RequestAsyncTask task = new RequestAsyncTask(listener);
        task.execute(requestUrl);
        return task;
    }

    /**
     * The URL is built on the caller's thread; an OTException from it is thrown here rather than
     * sent to the listener.
     */
    public RequestAsyncTask loadOffers(Listener listener, boolean onlyVideoOffers) throws OTException {
        toolType = MonetizationToolEnum.SDK_WALL;
        String requestUrl = ServerUrl.buildOffersUrl(onlyVideoOffers);
        RequestAsyncTask task = new RequestAsyncTask(listener);
        task.execute(requestUrl);
        return task;
    }

    public interface Listener {
        void onSuccessful(String currencyName, int offersCount, ArrayList<Offer> offers);

        void onError(OTException error);
    }

    class RequestAsyncTask extends AsyncTask<String, String, RequestAsyncTask.CompositionData> {

        private Listener listener;
        private String request, response;

        RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected RequestAsyncTask.CompositionData doInBackground(String... strings) {
            try {
                request = strings[0];
                response = RestImp.callGetRequestURL(request);
                OfferJsonParser jsonParser = new OfferJsonParser();
                // Offers are parsed first. A JSON error there skips the currency and count parsing
                // and yields 1007.
                ArrayList<Offer> offers = jsonParser.parseOffers(response);
                String currencyName = jsonParser.parseCurrencyName(response);
                int offersCount = jsonParser.parseOffersCount(response);
                return new RequestAsyncTask.CompositionData(currencyName, offersCount, offers);
            } catch (UnknownHostException e) {
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1005, "Connection failed. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1006, "Connection closed due to timeout. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (JSONException e) {
                RequestHandler.getInstance().sendErrorLogRequest(toolType, request, response);
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1007, "Sorry, there are no offers for your location at the moment, try again later", ErrorLevel.ERROR));
            } catch (OTException e) {
                return new RequestAsyncTask.CompositionData(e);
            } catch (IOException e) {
                OTLog.d(e.getMessage());
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1008, "Cleartext HTTP traffic not permitted. Please allow cleartext traffic.", ErrorLevel.CRITICAL));
            } catch (Exception e) {
                OTLog.d(e.getMessage());
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1000, "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.", ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData compositionData) {
            // A successful result delivers the currency name, the count and the parsed offers
            // together.
            if (compositionData.getError() == null) {
                listener.onSuccessful(compositionData.getCurrencyName(), compositionData.getOffersCount(), compositionData.getOffers());
            } else {
                listener.onError(compositionData.getError());
            }
        }

        class CompositionData {
            private String currencyName;
            private int offersCount;
            private ArrayList<Offer> offers;
            private OTException error;

            public CompositionData(String currencyName, int count, ArrayList<Offer> offers) {
                this.currencyName = currencyName;
                this.offersCount = count;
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
}
