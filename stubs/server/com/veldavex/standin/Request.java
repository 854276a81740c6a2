/*
 * Part of the stand-in for the VeldaVex ad service (stubs/server), used by the tests and the example
 * app. It is NOT the real server. One request as the stand-in received it: query parameters, form
 * fields (multipart/form-data or url-encoded) and uploaded files, parsed by hand.
 */
package com.veldavex.standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor always parses the raw query into query, then fills fields and files from the
 * body according to the content type. A multipart type with a boundary goes to parseMultipart,
 * which finds parts by byte search and trims the trailing line break. Otherwise a non-empty body
 * is parsed as url-encoded when the type is empty or contains "urlencoded". Any other type leaves
 * both maps empty. A repeated key keeps its last value, the maps are read-only, and q returns ""
 * for a missing key.
 */
public class Request {
    public final String method;
    /** Host name the request was sent to (proxy form), or the Host header without port. */
    public final String host;
    /** Raw path as sent (percent-encoding kept, so path segments that hold URLs stay whole). */
    public final String path;
    public final Map<String, String> query;
    /** Multipart or url-encoded form fields. */
    public final Map<String, String> fields;
    /** Multipart files, keyed by their file name (or by the field name when they have none). */
    public final Map<String, byte[]> files;

    Request(String method, String host, String path, String rawQuery, String contentType, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        Map<String, String> q = new LinkedHashMap<>(), f = new LinkedHashMap<>();
        Map<String, byte[]> fl = new LinkedHashMap<>();
        parseForm(rawQuery, q);
        String ct = contentType == null ? "" : contentType;
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.startsWith("multipart/") && b.find()) {
            parseMultipart(body, b.group(1), f, fl);
        } else if (body.length > 0 && (ct.isEmpty() || ct.contains("urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), f);
        }
        query = Collections.unmodifiableMap(q);
        fields = Collections.unmodifiableMap(f);
        files = Collections.unmodifiableMap(fl);
    }

    public String q(String key) {
        String v = query.get(key);
        return v == null ? "" : v;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Splits the body at "--boundary"; each part is headers, a blank line, then the content. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), gap = 4;
            if (split < 0 || split > end) {
                split = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                gap = 2;
            }
            if (split >= 0 && split <= end) {
                String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
                String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
                byte[] content = Arrays.copyOfRange(body, Math.min(split + gap, end), end);
                if (fileName != null) {
                    files.put(fileName.isEmpty() ? String.valueOf(name) : fileName, content);
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(method + " " + host + path);
        if (!query.isEmpty()) s.append(" ").append(query);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String v = e.getValue();
            s.append("\n    field ").append(e.getKey()).append(" = ").append(v.length() > 300 ? v.substring(0, 300) + "…" : v);
        }
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            s.append("\n    file ").append(e.getKey()).append(" (").append(e.getValue().length).append(" bytes)");
        }
        return s.toString();
    }
}
