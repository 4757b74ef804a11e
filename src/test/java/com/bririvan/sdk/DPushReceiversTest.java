/*
 * Robolectric tests that drive both receivers against a PushServer. Each test starts from a
 * scheduled heartbeat alarm carrying a small config, with the app in the background and
 * impInterval set to 0. fireAlarm delivers the alarm's broadcast and idles the main looper. The
 * alarm checks can then run at once, while checks on notifications and reports must wait, because
 * the heartbeat and the logo download run on request threads.
 */
package com.bririvan.sdk;

import static com.bririvan.sdk.Backend.await;
import static com.bririvan.sdk.Backend.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import com.bririvan.sdk.alarm.AlarmHelper;
import com.bririvan.sdk.alarm.PushController;
import com.bririvan.sdk.config.SdkConfig;
import com.bririvan.sdk.notification.NotificationHelper;
import com.bririvan.sdk.util.JsonUtils;
import com.bririvan.sdk.util.PreferenceUtils;
import com.bririvan.sdk.util.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class DPushReceiversTest {
    /**
     * The config each alarm carries; tests compare it only after a JSON round trip, so key order
     * and formatting don't matter.
     */
    private static final String CONFIG = "{\"app_id\":\"demo\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Set after Backend.start, which resets it to false.
        PushController.inBackground = true;
        SdkConfig.getInstance().update(JsonUtils.parse("{\"impInterval\":0}"));
        // The first alarm is due in 1000 ms, but fireAlarm sends it directly without advancing the
        // clock.
        AlarmHelper.scheduleAlarm(app, 1000L, CONFIG);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Broadcasts are delivered on the main looper, so idling it runs onReceive before
        // fireAlarm returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachHeartbeatShowsThePushedItemsAndSetsTheNextAlarm() throws Exception {
        // The item is queued on the server before the alarm fires, so the heartbeat answer lists
        // it.
        Backend.post(server, "/push", Backend.item(server, 7, "https://example.com/7"));
        fireAlarm();

        // The next alarm carries the config that the fired one brought to a fresh process.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // 300000 ms is the delay Backend.start restores. The alarm is reset synchronously in
        // onReceive, so it can be checked without waiting.
        assertEquals(SystemClock.elapsedRealtime() + 300000L, next.getTriggerAtMs());
        assertEquals(JsonUtils.parse(CONFIG), JsonUtils.parse(shadowOf(next.operation).getSavedIntent().getStringExtra("data")));
        // The test waits for the impression report and then expects the notification to be there
        // already.
        await(() -> server.reports().stream().anyMatch(report -> report.contains("\"type\":\"impression\"")));
        // The notification id is the item's news_id.
        Notification notification = notifications.getNotification(7);
        assertEquals(ResourceUtils.getResourceId(app, "layout", "dpush_notification_type"), notification.contentView.getLayoutId());
        // The daily count is stored as "date,count"; this is the first impression of the day.
        assertEquals(ResourceUtils.currentDate() + ",1", PreferenceUtils.getString("domob_currentImpFreq", ""));

        Backend.post(server, "/push", Backend.item(server, 8, "https://example.com/8"));
        Backend.post(server, "/push", Backend.item(server, 9, "https://example.com/9"));
        fireAlarm();
        // With items 8 and 9 the count goes from 1 to 3, which reaches globalImpFreq 3 only after
        // the third item is shown, so all three notifications appear.
        await(() -> notifications.size() == 3);
    }

    @Test
    public void anUnreachableBackendIsReportedAndTheHeartbeatGoesOn() throws Exception {
        // With the server stopped the connection fails, so the heartbeat's onError gets "request
        // failed, code -1".
        server.stop();
        fireAlarm();

        // The next alarm is still set although the request failed.
        assertEquals(SystemClock.elapsedRealtime() + 300000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        await(() -> logged("ErrorReporter", "heartbeat : service respond is request failed"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void aTapOpensTheItemsUrlAndNothingWithoutOne() throws Exception {
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Calling buildNotification with a ready bitmap skips the logo download, so the
        // notifications exist as soon as the calls return.
        NotificationHelper.buildNotification(app, logo, JsonUtils.parse(Backend.item(server, 1, "https://example.com/1")));
        NotificationHelper.buildNotification(app, logo, JsonUtils.parse(Backend.item(server, 2, null)));

        // Sending the content intent and idling the looper delivers the tap broadcast.
        notifications.getNotification(1).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/1", opened.getDataString());
        // Only the NEW_TASK bit is compared, because the started intent may carry other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        notifications.getNotification(2).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 2 has no url, so no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
