/*
 * Wraps HttpURLConnection for synchronous requests set up through a chain of setters.
 * buildHttpUrlConnection opens and configures the connection and writes the body for POST.
 * sendHttpRequestForInputStream adds the status check, and sendHttpRequestForResponse reads that
 * stream fully into a UTF-8 string. Each level reports an IOException by logging it and returning
 * null.
 */
package com.syvavio.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import android.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocking HTTP request; GET by default. For GET and HEAD the query string is appended to the
 * URL, for POST it is sent as a form body. Failures, and an address that is not HTTP, give null.
 */
public class WebRequest {

    public enum HttpMethod { GET, POST, HEAD }

    private static final Logger logger = LoggerFactory.getLogger(WebRequest.class);
    /**
     * 15 s, used as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    /**
     * GET unless changed; the setters return this, so a request can be set up in one chain.
     */
    private HttpMethod httpMethod = HttpMethod.GET;
    private String authorization;

    public static WebRequest create() {
        return new WebRequest();
    }

    public WebRequest setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public WebRequest setBasicAuth(String user, String password) {
        // Uses the platform default charset. With user a and password b the header value is Basic
        // YTpi, and NO_WRAP keeps it free of line breaks.
        byte[] pair = (user + ":" + password).getBytes();
        authorization = "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP);
        return this;
    }

    /**
     * Opens the connection; for POST the body is already written on return.
     */
    public HttpURLConnection buildHttpUrlConnection(String url, String queryString) {
        boolean post = httpMethod == HttpMethod.POST;
        if (!post && queryString != null && queryString.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + queryString;
        }
        try {
            // a space goes percent-encoded, as a phone's connection sends it
            URLConnection opened = new URL(url.replace(" ", "%20")).openConnection();
            // A non-HTTP scheme such as file: opens another URLConnection type, which is refused
            // with null.
            if (!(opened instanceof HttpURLConnection)) {
                logger.warn("{} {} is no HTTP address", httpMethod, url);
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(httpMethod.name());
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (post) {
                // A null query sends an empty body of length 0.
                byte[] body = (queryString == null ? "" : queryString).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering it.
                connection.setFixedLengthStreamingMode(body.length);
                // Getting the stream connects. The body is written and closed before return, so
                // the caller only reads the response.
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }
            return connection;
        } catch (IOException e) {
            logger.warn("{} {} failed: {}", httpMethod, url, e.toString());
            return null;
        }
    }

    /**
     * Returns the body of a 2xx answer, or null; the caller closes the stream.
     */
    public InputStream sendHttpRequestForInputStream(String url, String queryString) {
        HttpURLConnection connection = buildHttpUrlConnection(url, queryString);
        if (connection == null) {
            return null;
        }
        try {
            int code = connection.getResponseCode();
            // Integer division keeps only 200–299: 204/100 is 2, while 304/100 is 3.
            if (code / 100 == 2) {
                // The connection stays open until the caller closes this stream; on the other
                // paths it is disconnected below.
                return connection.getInputStream();
            }
            logger.warn("{} {} answered HTTP {}", httpMethod, url, code);
        } catch (IOException e) {
            logger.warn("{} {} failed: {}", httpMethod, url, e.toString());
        }
        connection.disconnect();
        return null;
    }

    public String sendHttpRequestForResponse(String url, String queryString) {
        InputStream is = sendHttpRequestForInputStream(url, queryString);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            logger.warn("Reading {} failed: {}", url, e.toString());
            return null;
        } finally {
            try {
                // Closed on every path, a read failure included; a failure to close is dropped
                // because the result is already decided.
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
