/*
 * Collects form fields and bitmaps into one in-memory multipart body, then sends it in a single
 * POST and reads the reply. Every part goes through writeText in the chosen charset, except the
 * compressed image bytes, which go straight into the buffer. Headers wait in an ordered map and
 * are applied to the connection only in finish(), after the multipart Content-Type. Call the add
 * methods first and finish() last, once: finish() writes the closing boundary, and fixed-length
 * streaming sends exactly the bytes collected up to that point.
 */
package com.veldavex.sdk.server;

import android.graphics.Bitmap;

import com.veldavex.sdk.server.rest.RestImp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a multipart/form-data body in memory and POSTs it in finish(). Nothing is sent before
 * finish(), so header fields may be added at any time before it.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    private final URL url;
    private final String charset;
    private final String boundary;
    /**
     * Applied in insertion order after the multipart Content-Type, so a "Content-Type" entry here
     * replaces it; a repeated name keeps only the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * A malformed requestURL throws here; no connection is opened yet.
     */
    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.url = new URL(requestURL);
        this.charset = charset;
        // Example: a clock value of 123 gives "----FormBoundary123". The boundary is never checked
        // against the field values or image bytes.
        this.boundary = "----FormBoundary" + System.currentTimeMillis();
    }

    public void addHeaderField(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A null value is sent as an empty field.
     */
    public void addFormField(String name, String value) throws IOException {
        // Each part is "--" plus the boundary, its headers, a blank line, then the value and a
        // CRLF that ends it before the next boundary.
        writeText("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED
                + (value != null ? value : "") + LINE_FEED);
    }

    /**
     * The bitmap is sent as PNG when it has an alpha channel and as JPEG otherwise.
     */
    public void addFile(String fieldName, String fileName, Bitmap bitmap) throws IOException {
        boolean isPng = bitmap.hasAlpha();
        writeText("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (isPng ? "image/png" : "image/jpeg") + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);
        // Quality 90 affects only JPEG, since PNG is lossless and ignores it. The compressed bytes
        // are written raw, with no charset conversion.
        bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, body);
        writeText(LINE_FEED);
    }

    /**
     * The form as written so far, decoded with the charset. Meant for logs, before any file is
     * added.
     */
    public String getBody() {
        try {
            // Image bytes decoded as text come out garbled, which is why this is meant for the
            // text fields only.
            return body.toString(charset);
        } catch (IOException e) {
            return body.toString();
        }
    }

    /**
     * Sends the form and returns the response body as a one-element list, or an empty list when
     * the body is empty. A status outside 2xx throws IOException; UnknownHostException and
     * SocketTimeoutException pass through.
     */
    public List<String> finish() throws IOException {
        // The trailing "--" after the boundary marks the end of the form.
        writeText("--" + boundary + "--" + LINE_FEED);
        byte[] bytes = body.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(RestImp.CONNECT_TIMEOUT);
            connection.setReadTimeout(RestImp.READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The Content-Length is fixed to the finished buffer, so the body must be fully built
            // before this point; anything written later would not fit the declared length.
            connection.setFixedLengthStreamingMode(bytes.length);

            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            // Reading the status is what sends the request and waits for the reply; the connect
            // and read timeouts apply here.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Server returned non-OK status: " + status);
            }

            List<String> response = new ArrayList<String>();
            // readStream decodes the body as UTF-8 whatever charset the form used, and closes the
            // stream.
            String responseBody = RestImp.readStream(connection.getInputStream());
            if (!responseBody.isEmpty()) {
                response.add(responseBody);
            }
            return response;
        } finally {
            // Runs on every path, including the non-2xx throw and any network exception.
            connection.disconnect();
        }
    }

    /**
     * An unknown charset throws UnsupportedEncodingException.
     */
    private void writeText(String text) throws IOException {
        byte[] bytes = text.getBytes(charset);
        body.write(bytes, 0, bytes.length);
    }
}
