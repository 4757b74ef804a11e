/*
 * Schedules a one-shot wakeup alarm that broadcasts to DPushMessageReceiver after the "interval"
 * extra, passing on the "data" string extra. Each start command with an intent schedules the next
 * run. The alarm call is chosen by SDK level and made through reflection. Any exception is sent to
 * ErrorReporter.
 */
package com.bririvan.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.bririvan.sdk.DPushMessageReceiver;
import com.bririvan.sdk.report.ErrorReporter;
import com.bririvan.sdk.util.Logger;

import java.lang.reflect.Method;

/**
 * 轮询服务：通过alarm定时唤起DPushMessageReceiver
 */
public class DPushService extends Service {
    public Logger logger = Logger.getLogger(DPushService.class);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, so no alarm is set then.
        if (intent == null) return START_STICKY;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The default is 1000*60*5 = 300000 ms, five minutes.
        long lastInterval = intent.getLongExtra("interval", 1000 * 60 * 5);
        // elapsedRealtime keeps counting during sleep, which matches the ELAPSED_REALTIME_WAKEUP
        // clock used below.
        long triggerTime = SystemClock.elapsedRealtime() + lastInterval;
        Intent receiverIntent = new Intent(this, DPushMessageReceiver.class);
        receiverIntent.putExtra("data", intent.getStringExtra("data"));
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its data. Setting an alarm with it replaces any pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 10241024, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Class clazz = null;
        try {
            clazz = Class.forName("android.app.AlarmManager");
        } catch (Exception e) {
            ErrorReporter.reportException(e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // API 23 and up: this alarm fires even in Doze idle mode.
                Method setExactAndAllowWhileIdle = clazz.getMethod("setExactAndAllowWhileIdle", int.class, long.class, PendingIntent.class);
                setExactAndAllowWhileIdle.invoke(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
            } catch (Exception e) {
                ErrorReporter.reportException(e);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // From KitKat, plain set may be deferred, so setExact keeps the time.
                Method setExact = clazz.getMethod("setExact", int.class, long.class, PendingIntent.class);
                setExact.invoke(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
            } catch (Exception e) {
                ErrorReporter.reportException(e);
            }
        } else {
            try {
                // Before KitKat, set fires at the exact time.
                Method setExact = clazz.getMethod("set", int.class, long.class, PendingIntent.class);
                setExact.invoke(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
            } catch (Exception e) {
                ErrorReporter.reportException(e);
            }
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
