/*
 * Implementations receive a request's outcome: body text with a header map on success, or the
 * failure otherwise.
 */
package com.bravano.vvportal.network;

import java.util.Map;

/**
 * Result of one server request, delivered on the main thread: the response body with the
 * response headers, or the error that ended the request.
 */
public interface ApiCallback {
    void onSuccess(String response, Map<String, String> headers);

    void onError(Throwable error);
}
