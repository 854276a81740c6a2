/*
 * Submits a missing-offer form to the server as a multipart POST on a background thread and
 * reports the outcome to a listener on the main thread. send starts a RequestAsyncTask, whose
 * doInBackground writes the form fields, attaches each image that loads (scaled down when a side
 * exceeds 1200 pixels), and parses the first response line as JSON. Every outcome, success or
 * failure, is wrapped in a CompositionData, which onPostExecute inspects to call one listener
 * method.
 */
package com.veldavex.sdk.server.rest;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavex.sdk.model.MissingForm;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.MultipartUtility;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.ImageHelper;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RestMissingFormImp extends RestImp {

    /**
     * Returns the started task so the caller can keep a reference to it; the result arrives only
     * through the listener.
     */
    public RequestAsyncTask send(MissingForm form, Listener listener) {
        RequestAsyncTask task = new RequestAsyncTask(listener);
        task.execute(form);
        return task;
    }

    /**
     * One of these is called per send, from onPostExecute on the main thread.
     */
    public interface Listener {
        void onSuccessful(String responseDescription);

        void onError(OTException error);
    }

    class RequestAsyncTask extends AsyncTask<MissingForm, String, RequestAsyncTask.CompositionData> {

        /**
         * Pixel limit for either side; a 2400 by 1000 image exceeds it through its width and is
         * resized, while 1200 by 1200 is sent as is because the check is strict.
         */
        private static final int MAX_IMAGE_SIZE = 1200;

        private Listener listener;
        /**
         * Kept as fields so the JSON parse handler can send both to the error log; request starts
         * as the URL and later holds the URL followed by the form body text.
         */
        private String request, response;
        public RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected RequestAsyncTask.CompositionData doInBackground(MissingForm... missingForm) {
            String charset = "UTF-8";

            try {
                // Only the first form passed to execute is used.
                MissingForm mForm = missingForm[0];

                request = ServerUrl.buildMissingUrl();
                MultipartUtility multipart = new MultipartUtility(request, charset);

                multipart.addHeaderField("User-Agent", "VeldaVexAndroidSdk");

                multipart.addFormField("wU", mForm.getSecToken());
                multipart.addFormField("app_id", mForm.getAppId());
                multipart.addFormField("offer_id", Long.toString(mForm.getOfferId()));
                multipart.addFormField("username", mForm.getUsername());
                multipart.addFormField("email", mForm.getEmail());
                multipart.addFormField("description", mForm.getDescription());

                // Taken before any image file is added to the multipart.
                request = request + multipart.getBody();

                String imagePath;
                Bitmap imageBitmap;
                ArrayList<String> imagePathList = mForm.getImagesPath();
                for (int i = 0; i < imagePathList.size(); i++) {
                    imagePath = imagePathList.get(i);
                    // loadImageSync blocks this background thread; a path that fails to load gives
                    // null, and that image is skipped without error.
                    imageBitmap = ImageLoader.getInstance().loadImageSync(imagePath);
                    if (imageBitmap != null) {
                        if ((imageBitmap.getHeight() > MAX_IMAGE_SIZE) || (imageBitmap.getWidth() > MAX_IMAGE_SIZE)) {
                            imageBitmap = ImageHelper.resizeBitmap(MAX_IMAGE_SIZE, imageBitmap);
                        }
                        // Every part shares the field name photo_files[] and gets a file name with
                        // its list index appended, so index 0 yields photo_file+0.
                        multipart.addFile("photo_files[]", "photo_file+" + i, imageBitmap);
                    }
                }

                List<String> resp = multipart.finish();
                JSONObject json;

                // Only the first response line is parsed; a null or empty response falls through
                // to the thrown Exception.
                if ((resp != null) && (resp.size() > 0)) {
                    response = resp.get(0);
                    json = new JSONObject(resp.get(0));
                    String responseDescription = json.optString("error_desc");
                    // A non-empty error_desc is the success result; an empty or missing one
                    // reaches the generic handler and is reported as an undefined error.
                    if (!TextUtils.isEmpty(responseDescription))
                        return new RequestAsyncTask.CompositionData(responseDescription);
                }
                throw new Exception();
            } catch (UnknownHostException e) {
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(ErrorCode.INTERNET_CONNECTION, ErrorMessage.CHECK_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(ErrorCode.TIMEOUT_INTERNET_CONNECTION, ErrorMessage.TIMEOUT_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (JSONException e) {
                // Parse failures log the URL, sent body and raw response under the offer wall tool
                // before a data parse error is returned.
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.OFFER_WALL, request, response);
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(ErrorCode.DATA_PARSE, ErrorMessage.DATA_PARSE, ErrorLevel.ERROR));
            } catch (Exception e) {
                // Any other failure, including the throw above, is logged and mapped to an
                // undefined error.
                OTLog.d(e.getMessage());
                return new RequestAsyncTask.CompositionData(ErrorBuilder.buildError(ErrorCode.UNDEFINED, ErrorMessage.SOMETHING_WENT_WRONG, ErrorLevel.ERROR));
            }

        }

        @Override
        protected void onPostExecute(RequestAsyncTask.CompositionData compositionData) {
            // A null error marks success, since only the string constructor leaves error unset.
            if (compositionData.getError() == null) {
                listener.onSuccessful(compositionData.getResponseDescription());
            } else {
                listener.onError(compositionData.getError());
            }
        }

        /**
         * Holds either a description or an error, depending on which constructor built it.
         */
        class CompositionData {
            private OTException error;
            private String responseDescription;

            public CompositionData(String responseDescription) {
                this.responseDescription = responseDescription;
            }

            public CompositionData(OTException error) {
                this.error = error;
            }

            public OTException getError() {
                return error;
            }

            public String getResponseDescription() {
                return responseDescription;
            }
        }
    }
}
