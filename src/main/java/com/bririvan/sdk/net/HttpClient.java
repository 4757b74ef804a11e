/*
 * Sends one HTTP request per call on a new thread: a GET when no JSON is given, otherwise a UTF-8
 * JSON POST. Only a 200 answer opens the body and hands it to onSuccess. Any other status goes to
 * onFailure, as does -1 when connecting, writing or reading the status throws an IOException. The
 * callback runs on that worker thread, and the connection is disconnected after it returns.
 */
package com.bririvan.sdk.net;

import com.bririvan.sdk.report.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs each request on a thread of its own and hands the answer to a StreamCallback there.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    public void downloadStream(String url, StreamCallback callback) {
        request(url, null, callback);
    }

    public void postJson(String url, String json, StreamCallback callback) {
        request(url, json, callback);
    }

    /**
     * Returns at once; the caller gets no handle to the thread and learns the result only through
     * the callback.
     */
    private void request(final String url, final String json, final StreamCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(url, json, callback);
                } catch (Exception e) {
                    // What a callback throws ends here, not in the worker thread.
                    ErrorReporter.reportException(e);
                }
            }
        }).start();
    }

    private static void execute(String url, String json, StreamCallback callback) throws IOException {
        HttpURLConnection connection = null;
        InputStream body = null;
        int status;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A null json keeps the connection's default GET, which is how downloadStream differs
            // from postJson.
            if (json != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(json.getBytes("UTF-8"));
                out.close();
            }
            status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                body = connection.getInputStream();
            }
        } catch (IOException e) {
            // Folding I/O errors into status -1 sends them to onFailure rather than to the catch
            // in request.
            status = -1;
        }
        // Exceptions from the callback are not caught here. The finally still disconnects, and the
        // exception rises to the catch in request.
        try {
            if (body != null) {
                callback.onSuccess(body);
                // The stream is closed once onSuccess returns, so a callback must read it fully
                // before returning.
                body.close();
            } else {
                callback.onFailure(status);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
