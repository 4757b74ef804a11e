package com.bririvan.sdk.request;

import com.bririvan.sdk.net.HttpClient;
import com.bririvan.sdk.net.StreamCallback;
import com.bririvan.sdk.util.Logger;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Talks to the push backend: each call POSTs its map as JSON to one path under serverUrl.
 */
public class DataReporter {
    /**
     * The backend's base address; a host app points it at its own backend.
     */
    public static String serverUrl = "http://127.0.0.1:8800";

    private static final Logger logger = Logger.getLogger(DataReporter.class);

    public interface ResponseCallback {
        void onSuccess(Object param);

        void onError(String errorMsg);
    }

    public static void register(Map config, ResponseCallback callback) {
        post("/register", config, callback);
    }

    public static void heartbeat(Map config, ResponseCallback callback) {
        post("/heartbeat", config, callback);
    }

    /**
     * A report that fails to send is only logged, never reported again.
     */
    public static void report(Map report) {
        post("/report", report, new ResponseCallback() {
            @Override
            public void onSuccess(Object param) {
            }

            @Override
            public void onError(String errorMsg) {
                logger.warn("report not sent : " + errorMsg);
            }
        });
    }

    private static void post(String path, Map body, final ResponseCallback callback) {
        // serverUrl is read on every call, so changing it takes effect from the next request.
        HttpClient.getInstance().postJson(serverUrl + path, new JSONObject(body).toString(), new StreamCallback() {
            @Override
            public void onSuccess(InputStream inputStream) {
                // The delimiter \A matches only at the start, so one token holds the whole body;
                // an empty body gives "".
                Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
                callback.onSuccess(scanner.hasNext() ? scanner.next() : "");
            }

            @Override
            public void onFailure(int code) {
                // code is the HTTP status, or -1 when no answer came, e.g. "request failed, code
                // -1".
                callback.onError("request failed, code " + code);
            }
        });
    }
}
