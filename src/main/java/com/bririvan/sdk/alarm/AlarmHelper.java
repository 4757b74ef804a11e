/*
 * Schedules and cancels one wake-up alarm that delivers a JSON string to DPushMessageReceiver as
 * its "data" extra. The public schedule methods all go through dispatchAlarm, which builds the
 * PendingIntent with request code 10241024 and then picks an AlarmManager setter by API level
 * through reflection. cancelAlarm rebuilds a PendingIntent with the same receiver and request code
 * so that it can find the pending alarm. Scheduling failures are caught and passed to
 * ErrorReporter instead of being thrown.
 */
package com.bririvan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.bririvan.sdk.DPushMessageReceiver;
import com.bririvan.sdk.report.ErrorReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 用于启动定时任务
 */
public class AlarmHelper {
    /**
     * 启动定时任务
     */
    public static void scheduleAlarmDelayed(Context context, long delay, String content) {
        dispatchAlarm(context, delay, content);
    }

    /**
     * 启动定时任务
     */
    public static void scheduleAlarm(Context context, long delay, String content) {
        dispatchAlarm(context, delay, content);
    }

    /**
     * 启动定时任务
     */
    public static void dispatchAlarm(Context context, long delay, String content) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The deadline is on the elapsed-realtime clock, which counts time since boot, and it
            // pairs with ELAPSED_REALTIME_WAKEUP in the setters; a delay of 60000 fires one minute
            // from now even if the wall clock is changed.
            long firstTime = SystemClock.elapsedRealtime() + delay;

            Intent i = new Intent(context, DPushMessageReceiver.class);
            i.putExtra("data", content);
            // A fixed request code with FLAG_UPDATE_CURRENT means repeated calls reuse one
            // PendingIntent and replace its "data" extra, so setting the alarm again replaces the
            // earlier one and the newest content wins.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 10241024, i, PendingIntent.FLAG_UPDATE_CURRENT);
            Class clazz = Class.forName("android.app.AlarmManager");
            // API 23 and up use setExactAndAllowWhileIdle so the alarm can fire while the device
            // idles, API 19 to 22 use setExact, and older devices use set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setExactAllowWhileIdle(am, clazz, pendingIntent, firstTime);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setExactViaReflection(am, clazz, pendingIntent, firstTime);
            } else {
                setExactLegacy(am, clazz, pendingIntent, firstTime);
            }
        } catch (Exception e) {
            // Any failure, including reflection errors raised by the setters, is reported and
            // swallowed, and no alarm is set in that case.
            ErrorReporter.reportException(e);
        }
    }

    /**
     * M (API) 23 以上设备使用
     */
    public static void setExactAllowWhileIdle(AlarmManager am, Class clazz, PendingIntent pendingIntent, long firstTime)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The method is looked up by name and by the parameter types (int, long, PendingIntent) on
        // the class passed in, and a missing method reaches the caller as NoSuchMethodException.
        Method setExactAndAllowWhileIdle = clazz.getMethod("setExactAndAllowWhileIdle",
                new Class[]{int.class, long.class, PendingIntent.class});
        setExactAndAllowWhileIdle.invoke(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, pendingIntent);
    }

    /**
     * 部分 KITKAT(API 19) 以上设备使用
     */
    public static void setExactViaReflection(AlarmManager am, Class clazz, PendingIntent pendingIntent, long firstTime)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method setExact = clazz.getMethod("setExact",
                new Class[]{int.class, long.class, PendingIntent.class});
        setExact.invoke(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, pendingIntent);
    }

    /**
     * KITKAT(API 19)以下设备使用
     */
    public static void setExactLegacy(AlarmManager am, Class clazz, PendingIntent pendingIntent, long firstTime)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Before KITKAT set() is exact and setExact does not exist.
        Method setExact = clazz.getMethod("set",
                new Class[]{int.class, long.class, PendingIntent.class});
        setExact.invoke(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, pendingIntent);
    }

    /**
     * 关闭定时任务
     */
    public static void cancelAlarm(Context context) {
        Intent i = new Intent(context, DPushMessageReceiver.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
        // cancelled if no alarm was ever scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 10241024, i, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
