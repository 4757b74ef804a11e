package com.bririvan.sdk.net;

import java.io.InputStream;

/**
 * The answer to one HttpClient request: the body on HTTP 200, else the status (-1 for an
 * IOException).
 */
public interface StreamCallback {
    /**
     * Runs on the request's worker thread; the stream is closed after this returns.
     */
    void onSuccess(InputStream inputStream);

    void onFailure(int code);
}
