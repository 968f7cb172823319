/*
 * Parses a URL string once and opens HTTP connections to it, applying only the settings the caller
 * supplies. openConnection returns an unconnected HttpURLConnection, so the caller still connects,
 * writes and reads. Each nullable argument left null keeps the connection's own default.
 */
package com.wellebex.gmubase.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * A URL with a one-call way to open and set up its HTTP connection.
 */
public class URLWrapper {
    /**
     * Never reassigned, so every openConnection call opens a fresh connection to the same address.
     */
    private final URL mUrl;

    public URLWrapper(String url) throws MalformedURLException {
        // A malformed string fails here with MalformedURLException, not later when a connection is
        // opened.
        mUrl = new URL(url);
    }

    public URL getURL() {
        return mUrl;
    }

    /**
     * Opens the connection (not yet connected) and applies the given settings; a null argument
     * leaves the connection's default.
     */
    public HttpURLConnection openConnection(String requestMethod, Integer connectTimeout, Integer readTimeout,
                                            Map<String, String> requestProperties, Boolean doOutput,
                                            boolean doInput, Boolean instanceFollowRedirects,
                                            Boolean allowUserInteraction, Boolean useCaches) throws IOException {
        // Precondition: the URL must use an HTTP or HTTPS scheme, because the result is cast to
        // HttpURLConnection.
        HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
        if (requestMethod != null) {
            conn.setRequestMethod(requestMethod);
        }
        if (connectTimeout != null) {
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != null) {
            conn.setReadTimeout(readTimeout);
        }
        if (requestProperties != null) {
            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (doOutput != null) {
            conn.setDoOutput(doOutput);
        }
        // doInput is a primitive, so unlike the other settings it is set on every call.
        conn.setDoInput(doInput);
        if (instanceFollowRedirects != null) {
            conn.setInstanceFollowRedirects(instanceFollowRedirects);
        }
        if (allowUserInteraction != null) {
            conn.setAllowUserInteraction(allowUserInteraction);
        }
        if (useCaches != null) {
            conn.setUseCaches(useCaches);
        }
        return conn;
    }
}
