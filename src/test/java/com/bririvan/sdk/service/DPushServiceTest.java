package com.bririvan.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bririvan.sdk.DPushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DPushServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every alarm the service sets, so the tests can read them back without
     * waiting for them to fire.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void startSetsTheWakeUpAlarmToTheMessageReceiver() {
        Intent start = new Intent(context, DPushService.class).putExtra("interval", 60000L).putExtra("data", "{\"app\":1}");
        Robolectric.buildService(DPushService.class, start).create().startCommand(0, 1);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // This assumes the Robolectric clock does not move between scheduling and this check, so
        // the trigger is exactly now + 60000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 60000L, alarm.getTriggerAtMs());
        // Reads back the intent inside the alarm's PendingIntent to check that it targets the
        // receiver and carries "data" unchanged.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DPushMessageReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("{\"app\":1}", fired.getStringExtra("data"));
    }

    @Test
    public void noIntervalMeansFiveMinutesAndNoIntentSchedulesNothing() {
        DPushService service = Robolectric.buildService(DPushService.class).create().get();
        // A null intent must schedule no alarm.
        service.onStartCommand(null, 0, 1);
        assertNull(alarms.peekNextScheduledAlarm());

        service.onStartCommand(new Intent(context, DPushService.class), 0, 2);
        // An intent without "interval" falls back to 300000 ms (5 × 60 × 1000), which is five
        // minutes.
        assertEquals(SystemClock.elapsedRealtime() + 300000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
