/*
 * Wraps one HTTP call for Volley. The constructor copies the caller's headers into a private map,
 * and Volley reads them back through getHeaders, getBody and getBodyContentType when it sends the
 * request. On the network thread, parseNetworkResponse decodes the bytes and stores the response
 * headers. deliverResponse later hands the text and those stored headers to the callback.
 * responseHeaders is the only state shared between the parse step and the delivery step, and
 * errors skip it entirely.
 */
package com.bravano.vvportal.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose response is text, handed with its headers to an ApiCallback. Text with no
 * charset is read as ISO-8859-1, HTTP's default (ThirdPartyLoginHelper re-reads WeChat's that way).
 */
public class ApiRequest extends Request<String> {
    private final Map<String, String> headers = new HashMap<>();
    private final byte[] body;
    private final String bodyContentType;
    private final ApiCallback callback;
    /**
     * Volatile because parseNetworkResponse writes it on a Volley worker thread and
     * deliverResponse reads it on the delivery thread. It starts as an empty map, so the callback
     * never gets null headers.
     */
    private volatile Map<String, String> responseHeaders = Collections.emptyMap();

    /**
     * Null header values are left out. HTTP header values must be ASCII, so any other character is
     * written as a JSON-style \\uXXXX escape; for the JSON in X-DT this keeps the same value.
     */
    public ApiRequest(int method, String url, Map<String, String> headers, byte[] body,
                      String bodyContentType, ApiCallback callback) {
        // No Volley error listener is set, because deliverError is overridden to send every
        // failure to the callback instead.
        super(method, url, null);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getValue() != null) {
                    this.headers.put(e.getKey(), toAscii(e.getValue()));
                }
            }
        }
        this.body = body;
        this.bodyContentType = bodyContentType;
        this.callback = callback;
        // Each call goes to the network, and Volley's disk cache never stores or serves these
        // responses.
        setShouldCache(false);
    }

    private static String toAscii(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 0x20 && c < 0x7f) {
                sb.append(c);
            } else {
                // Locale.ROOT keeps the hex digits in ASCII whatever the device locale is.
                sb.append(String.format(java.util.Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public String getBodyContentType() {
        // GET requests are built with a null content type, so they fall back to Volley's default
        // form content type.
        return bodyContentType != null ? bodyContentType : super.getBodyContentType();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // When the response carries no headers, the empty map from construction stays in place.
        if (response.headers != null) {
            responseHeaders = response.headers;
        }
        String text;
        try {
            // parseCharset takes the charset named in Content-Type; when there is none, it falls
            // back to ISO-8859-1 as the class doc says.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // A charset name the platform doesn't know is decoded with the platform default
            // instead of failing the request.
            text = new String(response.data);
        }
        // Volley then calls deliverResponse with this text on its delivery thread.
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        callback.onSuccess(response, responseHeaders);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Timeouts, connection failures and HTTP error statuses all end up here, and the callback
        // gets no response headers for them.
        callback.onError(error);
    }
}
