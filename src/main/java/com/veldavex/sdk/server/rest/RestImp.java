/*
 * Holds the HTTP GET the REST clients share, the timeouts that every request also uses in
 * MultipartUtility, and readStream, which turns any reply stream into text. callGetRequestURL
 * splits replies into a returned 2xx body or a thrown error built from the JSON error body. Each
 * client instance may keep one AsyncTask in requestAsyncTask, which cancelAsyncTask stops and
 * forgets.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the REST clients: the blocking GET they run inside their tasks, and the task a client
 * may keep so that it can be cancelled.
 */
public abstract class RestImp {

    /**
     * Both timeouts are in milliseconds. A connect or read that takes longer throws
     * SocketTimeoutException, which the callers turn into error 1006.
     */
    public static int CONNECT_TIMEOUT = 15000;
    /**
     * Static and not final, so a change applies to every later request in the process, multipart
     * posts included.
     */
    public static int READ_TIMEOUT = 15000;

    /**
     * Declared raw, so a subclass stores its own task type here and casts it back.
     */
    protected AsyncTask requestAsyncTask;

    /**
     * A cancelled task skips onPostExecute, so its listener is not called.
     */
    public void cancelAsyncTask() {
        if (requestAsyncTask != null) {
            // cancel(true) may interrupt the thread running the task. Clearing the field makes a
            // second call do nothing.
            requestAsyncTask.cancel(true);
            requestAsyncTask = null;
        }
    }

    /**
     * Blocking GET; call it off the main thread. UnknownHostException, SocketTimeoutException and
     * every other IOException pass through unwrapped. A 2xx status returns the whole body as
     * UTF-8 text, "" when empty, never null. Any other status reads the body as JSON: a body
     * that is not JSON throws JSONException, and a JSON body throws OTException 1008 carrying
     * its "error_desc", or "HTTP <status>" when it has none.
     */
    public static String callGetRequestURL(String url) throws IOException, JSONException, OTException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");

            // Reading the status performs the request, so connect and read timeouts surface from
            // this call.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                return readStream(connection.getInputStream());
            }

            // getErrorStream can be null when there is no body; readStream then gives "", and new
            // JSONObject("") throws JSONException.
            JSONObject jsonObjectError = new JSONObject(readStream(connection.getErrorStream()));
            String errorDesc = jsonObjectError.optString("error_desc");
            if (errorDesc.isEmpty()) {
                errorDesc = "HTTP " + responseCode;
            }
            throw new OTException(ErrorCode.FROM_SERVER, errorDesc, ErrorLevel.ERROR);
        } finally {
            // Runs both after a return and after any throw.
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it. A null stream gives "".
     */
    public static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of stream; otherwise it returns the number of bytes placed in
            // the buffer, which may be fewer than 4096.
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a multibyte UTF-8 character intact even when it was
            // split across two reads.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read throws.
            inputStream.close();
        }
    }
}
