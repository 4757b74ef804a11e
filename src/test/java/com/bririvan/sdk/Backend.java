/*
 * Shared setup for the receiver, controller and notification tests. start restores SdkConfig to
 * its field defaults, clears PushController's config and background flag, starts a PushServer on
 * port 0 over the stubs directory, and points DataReporter at its url. The other helpers post JSON
 * to that server, poll a condition until the SDK's request threads are done, build pushed-item
 * JSON, and search Robolectric's captured logs.
 */
package com.bririvan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririvan.sdk.alarm.PushController;
import com.bririvan.sdk.config.SdkConfig;
import com.bririvan.sdk.request.DataReporter;
import com.bririvan.sdk.util.JsonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

import stubs.PushServer;

/**
 * Starts the stand-in backend for a test, with the SDK's statics back at their start values.
 */
public class Backend {
    public static PushServer start() throws IOException {
        // SdkConfig is one instance that keeps values across tests, so all five settings are
        // written back to the values its fields start with.
        SdkConfig.getInstance().update(JsonUtils.parse(
                "{\"fgDelay\":300000,\"bgDelay\":300000,\"impInterval\":3600000,\"globalImpFreq\":3,\"fgAllowed\":0}"));
        PushController.pushConfig = null;
        PushController.inBackground = false;
        PushServer server = new PushServer(0, Paths.get("stubs"));
        DataReporter.serverUrl = server.url();
        return server;
    }

    public static void post(PushServer server, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        // Writing a body makes the connection a POST. Requiring 200 makes a broken setup fail the
        // test at once.
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    /** Waits, at most ten seconds, for what the SDK's request threads do. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The condition is rechecked every 20 ms, and the test fails as soon as ten seconds
            // have passed without it holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** A pushed item whose logo is the stand-in's PNG; a null url leaves the url out. */
    public static String item(PushServer server, int newsId, String url) {
        // expire is one hour past the current time in ms, and failsafe is present, so neither the
        // expiry rule nor the failsafe check in NotificationHelperTest rejects the item.
        return "{\"news_id\":" + newsId + ",\"title\":\"Hello\",\"desc\":\"World\",\"failsafe\":\"1\""
                + ",\"logo\":\"" + server.url() + "/logo.png\",\"expire\":" + (System.currentTimeMillis() + 3600000L)
                + (url == null ? "" : ",\"url\":\"" + url + "\"") + "}";
    }

    public static boolean logged(String tag, String text) {
        // Matches any message under the tag that contains the text, so callers can pass just a
        // fragment.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
