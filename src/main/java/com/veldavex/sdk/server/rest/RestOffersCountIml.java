/*
 * Asks the server how many offers are available and under what currency name, delivering both to a
 * Listener on the main thread. loadOffers starts a RequestAsyncTask on the count URL.
 * doInBackground fetches the body with callGetRequestURL, and OfferJsonParser reads both the
 * currency name and the offer count from that same text. Any failure is packed as an OTException
 * in CompositionData, and onPostExecute chooses onSuccessful or onError by whether that error is
 * null.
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

import org.json.JSONException;

public class RestOffersCountIml extends RestImp {

    /**
     * Unlike the general survey loader, the task is not stored on requestAsyncTask here; the
     * caller keeps the returned reference.
     */
    public RequestAsyncTask loadOffers(Listener listener) throws OTException {
        String url = ServerUrl.buildOffersCountUrl();

        RequestAsyncTask task = new RequestAsyncTask(listener);
        task.execute(url);
        return task;
    }

    class RequestAsyncTask extends AsyncTask<String, String, RequestAsyncTask.CompositionData> {

        private Listener listener;
        private String request;
        private String response;

        RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(String... params) {

            try {
                // Kept in fields so a parse failure can log the URL and the raw body.
                request = params[0];
                response = callGetRequestURL(request);

                OfferJsonParser offerJsonParser = new OfferJsonParser();
                String currencyName = offerJsonParser.parseCurrencyName(response);
                // Both values come from one response, and if either parse throws JSONException no
                // partial result is delivered.
                int offersCount = offerJsonParser.parseOffersCount(response);

                return new CompositionData(currencyName, offersCount);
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
                // Tagged REWARDED_VIDEO, the tool whose credentials the count URL uses.
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.REWARDED_VIDEO, request, response);
                // A body that cannot be parsed is reported with the NO_OFFERS message rather than
                // the parser's text.
                return new CompositionData(ErrorBuilder.buildError
                        (ErrorCode.DATA_PARSE,
                                ErrorMessage.NO_OFFERS,
                                ErrorLevel.ERROR));
            } catch (OTException e) {
                // SDK errors that were already built are forwarded unchanged.
                return new CompositionData(e);
            } catch (Exception e) {
                // Anything else is logged at debug level and reported as UNDEFINED.
                OTLog.d(e.getMessage());
                return new CompositionData(ErrorBuilder.buildError
                        (ErrorCode.UNDEFINED,
                                ErrorMessage.SOMETHING_WENT_WRONG,
                                ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData result) {
            // On success the count is passed on as parsed, including zero. On error getOffersCount
            // is not called, and the field keeps its default 0.
            if (result.getError() == null) {
                listener.onSuccessful(result.getCurrencyName(), result.getOffersCount());
            } else {
                listener.onError(result.getError());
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
        void onSuccessful(String currencyName, int offersCount);
        void onError(OTException error);
    }

}
