/*
 * Each report method logs at its own level and then builds a map with a type (exception, error,
 * status or impression) and a message. It sends that map through DataReporter.report, which posts
 * it on a request thread. For an exception, the full stack trace is logged but only its toString
 * is sent.
 */
package com.bririvan.sdk.report;

import android.util.Log;

import com.bririvan.sdk.request.DataReporter;
import com.bririvan.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs each event and sends it to the backend as one report with "type" and "msg".
 */
public class ErrorReporter {
    private static final Logger logger = Logger.getLogger(ErrorReporter.class);

    public static void reportException(Exception e) {
        logger.error(Log.getStackTraceString(e));
        send("exception", e.toString(), null);
    }

    public static void reportError(String msg) {
        logger.error(msg);
        send("error", msg, null);
    }

    public static void reportStatus(String msg) {
        logger.warn(msg);
        send("status", msg, null);
    }

    /**
     * The shown item travels with the report.
     */
    public static void reportImpression(Map item) {
        // Only the item's news_id goes to the log; the whole item goes into the report.
        logger.warn("impression : " + item.get("news_id"));
        send("impression", "impression", item);
    }

    /**
     * The "item" key is added only when an item is given, so the other three types send just
     * "type" and "msg".
     */
    private static void send(String type, String msg, Map item) {
        Map<String, Object> report = new HashMap<>();
        report.put("type", type);
        report.put("msg", msg);
        if (item != null) {
            report.put("item", item);
        }
        DataReporter.report(report);
    }
}
