/*
 * Tests PushController's registration and its alarm handling as the app moves between foreground
 * and background. Before each test, the server's control answer is set to fgDelay 60000 and
 * bgDelay 120000. A successful registerPush is expected to apply that control to SdkConfig, send
 * the config to the server, and schedule an ELAPSED_REALTIME_WAKEUP alarm for DPushMessageReceiver
 * that carries the config. Each failed registration is expected to log its cause and schedule
 * nothing.
 */
package com.bririvan.sdk.alarm;

import static com.bririvan.sdk.Backend.await;
import static com.bririvan.sdk.Backend.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bririvan.sdk.Backend;
import com.bririvan.sdk.DPushMessageReceiver;
import com.bririvan.sdk.config.SdkConfig;
import com.bririvan.sdk.request.DataReporter;
import com.bririvan.sdk.util.JsonUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Compared with the alarm's "data" extra after parsing, so the check does not depend on JSON
     * key order.
     */
    private final Map<String, Object> config = JsonUtils.parse("{\"app_id\":\"demo\"}");
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Posted before each test so that the register answer carries these two delays.
        Backend.post(server, "/control", "{\"fgDelay\":60000,\"bgDelay\":120000}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerAppliesTheControlAndSchedulesTheHeartbeat() throws Exception {
        PushController.registerPush(app, config);
        // registerPush answers on a request thread, and the alarm appears only after the answer is
        // handled.
        await(() -> alarms.peekNextScheduledAlarm() != null);

        assertEquals(60000L, SdkConfig.getInstance().getFgDelay());
        assertEquals(120000L, SdkConfig.getInstance().getBgDelay());
        assertTrue(server.config.contains("demo"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The first alarm uses fgDelay, 60000 ms, because Backend.start left inBackground false.
        assertEquals(SystemClock.elapsedRealtime() + 60000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DPushMessageReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(config, JsonUtils.parse(fired.getStringExtra("data")));
    }

    @Test
    public void failedRegistrationsScheduleNothing() throws Exception {
        // A one-element array lets the handler lambda read whatever answer the current step has
        // set.
        String[] answer = new String[1];
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // For com.sun.net.httpserver a length of -1 means no body, which the empty answer
            // needs.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        // The four failure cases talk to this server, whose answer each step changes.
        DataReporter.serverUrl = "http://127.0.0.1:" + backend.getAddress().getPort();

        answer[0] = "{\"code\":4001}";
        PushController.registerPush(app, config);
        // Code 4001 is expected under the DPush tag, while the other failures are logged through
        // ErrorReporter.
        await(() -> logged("DPush", "4001"));

        answer[0] = "{\"code\":5000}";
        PushController.registerPush(app, config);
        await(() -> logged("ErrorReporter", "service respond is {\"code\":5000}"));

        // An empty body parses to an empty map, which is expected to be reported as "service
        // respond is error".
        answer[0] = "";
        PushController.registerPush(app, config);
        await(() -> logged("ErrorReporter", "service respond is error"));

        backend.stop(0);
        // With this server stopped the connection fails, and HttpClient reports status -1.
        PushController.registerPush(app, config);
        await(() -> logged("ErrorReporter", "request failed, code -1"));

        // None of the four registrations may leave an alarm behind.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void foregroundAndBackgroundResetTheAlarm() {
        // Set directly so that no registration request is made.
        PushController.pushConfig = config;
        SdkConfig.getInstance().update(JsonUtils.parse("{\"fgDelay\":60000,\"bgDelay\":120000}"));
        PushController.registerLifecycleCallbacks(app);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Showing the activity moves the clock on by a few frames.
        assertEquals(SystemClock.elapsedRealtime() + 60000L, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);

        // A second activity resumes before the first one stops; the app stays in the foreground.
        activity.pause();
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        activity.stop();
        // The first activity stops only after the second has resumed, so this stop must not count
        // as going to the background.
        assertFalse(PushController.inBackground);

        next.pause().stop();
        assertTrue(PushController.inBackground);
        // Going to the background replaces the alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // In the background the delay is bgDelay, 120000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 120000L, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);

        AlarmHelper.cancelAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
