/*
 * Performs the HTTP calls of the videolab logic with built-in retries. execute loops over request
 * until one succeeds or the retry rules give up, calling fail at most once and ok at most once;
 * ExecuteNext runs the following request only after this one has returned, which gives chains
 * their strict order. Each instance is immutable once built and makes its own connection per try.
 */
package com.veldavex.sdk.videolab;

import com.veldavex.sdk.server.rest.RestImp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request of the videolab logic, run synchronously on the calling thread, so a chain of
 * ExecuteNext calls runs its requests one after another and each URL is built after the previous
 * reply was handled.
 * A request is tried shortIterationTimes times, shortWait ms apart. If all of those fail, fail
 * gets the error once; then, unless the request is tried once only, it is tried again every
 * longWait ms until it succeeds, and ok gets the reply. A 2xx reply is a success; its body is
 * passed with its lines joined by "\n" and no line break at the end. An interrupted thread stops
 * the request and the rest of the chain, without callbacks.
 */
public class Communication
{
    private final String url;
    private final AsyncResponse ok;
    private final AsyncResponse fail;
    private final String body;
    private final int shortWait;
    private final int longWait;
    /**
     * Counts the first try, so 3 means one try and two retries shortWait apart before fail is
     * called.
     */
    private final int shortIterationTimes;
    private final boolean once;
    private final boolean post;
    private final VideolabListener log;

    /**
     * A single GET try without a log.
     */
    public Communication(String url, AsyncResponse ok, AsyncResponse fail)
    {
        // shortIterationTimes 1 with once true: a failed try reports fail right away and stops,
        // and the zero waits are never slept.
        this(url, ok, fail, "", 0, 0, 1, true, false, null);
    }

    /**
     * A GET that keeps trying until it succeeds.
     */
    public Communication(String url, AsyncResponse ok, AsyncResponse fail, String body,
                         int shortWait, int longWait, int shortIterationTimes, VideolabListener log)
    {
        this(url, ok, fail, body, shortWait, longWait, shortIterationTimes, false, false, log);
    }

    /**
     * once: no tries after the first shortIterationTimes. post: POST body as a form instead of a
     * GET.
     */
    public Communication(String url, AsyncResponse ok, AsyncResponse fail, String body,
                         int shortWait, int longWait, int shortIterationTimes,
                         boolean once, boolean post, VideolabListener log)
    {
        this.url = url;
        this.ok = ok;
        this.fail = fail;
        this.body = body;
        this.shortWait = shortWait;
        this.longWait = longWait;
        this.shortIterationTimes = shortIterationTimes;
        this.once = once;
        this.post = post;
        this.log = log;
    }

    /**
     * Runs the request and its callback. Returns this, so a chain can go on with ExecuteNext.
     */
    public Communication execute()
    {
        // failReported keeps fail to a single call even when the long-wait phase fails again and
        // again.
        int tries = 0;
        boolean failReported = false;
        String response;
        while (true)
        {
            // Checked before every try, so an interrupt that arrives while waiting or between
            // tries ends the loop with no callback.
            if (Thread.currentThread().isInterrupted()) return this;
            String error;
            try
            {
                log((post ? "POST " : "GET ") + url);
                response = request();
                break;
            }
            catch (Exception e)
            {
                // The error text is the exception's toString, for example "java.io.IOException:
                // HTTP 503" from a non-2xx reply.
                error = e.toString();
            }
            tries++;
            log("request failed (" + tries + "): " + url + " " + error);
            // With shortIterationTimes 3, tries 1 and 2 wait shortWait and go again; the third
            // failure falls through. A value of 0 or 1 falls through after the first try.
            if (tries < shortIterationTimes)
            {
                if (!pause(shortWait)) return this;
                continue;
            }
            if (!failReported)
            {
                failReported = true;
                if (fail != null) fail.processFinish(error);
            }
            if (once) return this;
            if (!pause(longWait)) return this;
        }
        // A request that finished while the thread was being interrupted still gives no ok call.
        if (Thread.currentThread().isInterrupted()) return this;
        if (ok != null) ok.processFinish(response);
        return this;
    }

    /**
     * Runs next when cond is true, whatever became of this request. Returns next.
     */
    public Communication ExecuteNext(Communication next, boolean cond)
    {
        if (cond)
        {
            // Runs on this thread, so the call returns only after next and its callbacks are done.
            next.execute();
        }
        return next;
    }

    public Communication ExecuteNext(Communication next)
    {
        return ExecuteNext(next, true);
    }

    private String request() throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setConnectTimeout(RestImp.CONNECT_TIMEOUT);
            connection.setReadTimeout(RestImp.READ_TIMEOUT);
            if (post)
            {
                // Only a POST uses body; a GET ignores it, including the "" the short constructor
                // passes.
                byte[] data = body.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                try
                {
                    out.write(data);
                }
                finally
                {
                    out.close();
                }
            }

            // getResponseCode sends the request if it is not yet sent and waits for the status
            // line, so connect and read timeouts surface here as IOException.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300)
            {
                throw new IOException("HTTP " + responseCode);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try
            {
                StringBuilder response = new StringBuilder();
                String line;
                boolean first = true;
                // readLine drops line endings, so "a\r\nb\n" comes back as "a\nb".
                while ((line = reader.readLine()) != null)
                {
                    if (!first) response.append('\n');
                    response.append(line);
                    first = false;
                }
                return response.toString();
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            // disconnect runs even when a status error or read failure is thrown, so a failed try
            // leaves no open connection.
            connection.disconnect();
        }
    }

    /**
     * Sleeps ms milliseconds. False when the thread was interrupted; the interrupt stays set so the
     * rest of the chain stops too.
     */
    private boolean pause(int ms)
    {
        try
        {
            Thread.sleep(ms);
            return true;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void log(String message)
    {
        if (log != null) log.onOTVideolabLog(message);
    }
}
