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
 * Fetches the currency name and the offer count with a single GET request.
 */
public class RestOffersCountIml extends RestImp {


    /**
     * Building the URL happens before the task starts, so an OTException there is thrown to the
     * caller, not to the listener.
     */
    public RequestAsyncTask loadOffers(Listener listener) throws OTException {
        String requestUrl = ServerUrl.buildOffersCountUrl();
        RequestAsyncTask task = new RequestAsyncTask(listener);
        task.execute(requestUrl);
        return task;
    }

    public interface Listener {
        void onSuccessful(String currencyName, int offersCount);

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
                // Both values are parsed from the same response string. A JSON error in either one
                // yields 1007 and logs the exchange under SDK_WALL.
                response = RestImp.callGetRequestURL(request);
                OfferJsonParser jsonParser = new OfferJsonParser();
                String currencyName = jsonParser.parseCurrencyName(response);
                int offersCount = jsonParser.parseOffersCount(response);
                return new RequestAsyncTask.CompositionData(currencyName, offersCount);
            } catch (UnknownHostException e) {
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1005, "Connection failed. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1006, "Connection closed due to timeout. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (JSONException e) {
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.SDK_WALL, request, response);
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1007, "Sorry, there are no offers for your location at the moment, try again later", ErrorLevel.ERROR));
            } catch (OTException e) {
                return new RequestAsyncTask.CompositionData(e);
            } catch (Exception e) {
                OTLog.d(e.getMessage());
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(1000, "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.", ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData compositionData) {
            // The count and currency name are delivered only when no error was recorded.
            if (compositionData.getError() == null) {
                listener.onSuccessful(compositionData.getCurrencyName(), compositionData.getOffersCount());
            } else {
                listener.onError(compositionData.getError());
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
