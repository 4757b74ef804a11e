/*
 * Runs the heartbeat alarm after server registration and changes its interval depending on whether
 * the app is in the foreground. registerPush stores the config in the shared pushConfig and sends
 * it to the server; on a success code it applies the returned control settings, and startPush then
 * schedules the first alarm and registers lifecycle callbacks. Those callbacks update the shared
 * static fields inBackground, lastForegroundTime and lastBackgroundTime, which NotificationHelper
 * also reads, and each transition cancels the alarm and schedules it again with the foreground or
 * background delay. Each scheduling call serializes pushConfig as the alarm payload, so
 * registerPush must run first.
 */
package com.bririvan.sdk.alarm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bririvan.sdk.DPush;
import com.bririvan.sdk.config.SdkConfig;
import com.bririvan.sdk.report.ErrorReporter;
import com.bririvan.sdk.request.DataReporter;
import com.bririvan.sdk.util.JsonUtils;
import com.bririvan.sdk.util.Logger;

import java.util.Map;

import org.json.JSONObject;

public class PushController {
    /**
     * Wall-clock milliseconds of the latest resume; NotificationHelper converts it to seconds to
     * hold back notifications shortly after the app comes to the foreground.
     */
    public static long lastForegroundTime = System.currentTimeMillis();

    public static long lastBackgroundTime = System.currentTimeMillis();

    /**
     * Set by the lifecycle callbacks; it picks the background or foreground delay in
     * rescheduleAlarm and gates foreground display in NotificationHelper.
     */
    public static boolean inBackground = false;

    /** Identity of the activity resumed last; 0 until one resumes. */
    public static int resumedActivity = 0;

    public static Map<String, Object> pushConfig;

    public static Logger logger = Logger.getLogger(DPush.class);

    /**
     * 发起服务端注册
     */
    public static void registerPush(final Context context, Map<String, Object> config) {
        // Stored before the request so that later reschedules serialize the same config as the
        // alarm payload.
        pushConfig = config;
        DataReporter.register(config, new DataReporter.ResponseCallback() {
            @Override
            public void onSuccess(Object param) {
                if (TextUtils.isEmpty(param.toString())) {
                    ErrorReporter.reportException(new Exception("startAlarmManager : service respond is error. "));
                } else {
                    Map map = JsonUtils.parse(param.toString());
                    // Only "2000" applies the server control block and starts the heartbeat;
                    // "4001" is only logged locally, and any other code is reported with the raw
                    // response.
                    if (map.get("code").toString().compareTo("2000") == 0) {
                        Object res = map.get("res");
                        // Expects res to be a map that holds a control map; a response of another
                        // shape throws inside this callback.
                        Map control = (Map) ((Map) res).get("control");
                        SdkConfig.getInstance().update(control);
                        PushController.startPush(context);
                    } else if (map.get("code").toString().compareTo("4001") == 0) {
                        getLogger().error("error code : 4001. ");
                    } else {
                        ErrorReporter.reportError("startAlarmManager : service respond is " + param.toString());
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                getLogger().error(errorMsg);
                ErrorReporter.reportError("startAlarmManager : service respond is " + errorMsg);
            }
        });
    }

    /**
     * 启动心跳定时任务
     */
    public static void scheduleHeartbeat(Context context) {
        JSONObject jsonObject = new JSONObject(pushConfig);
        AlarmHelper.scheduleAlarmDelayed(context, SdkConfig.getInstance().getFgDelay(), jsonObject.toString());
        registerLifecycleCallbacks(context);
    }

    /**
     * 监听App前后台切换，重新设置定时任务间隔
     */
    public static void registerLifecycleCallbacks(Context context) {
        // The cast requires the context to be the Application instance itself, and each call adds
        // another set of callbacks to it.
        Application app = (Application) context;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resume and stop are used rather than pause, and a stop counts only for the activity
                // resumed last, so a switch between activities keeps the app counted as foreground.
                PushController.resumedActivity = System.identityHashCode(activity);
                PushController.inBackground = false;
                PushController.lastForegroundTime = System.currentTimeMillis();
                resetAlarm(context);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A stop from an activity other than the one resumed last is ignored. When A opens
                // B, B resumes before A stops, so A's stop returns here and the app stays in the
                // foreground.
                if (resumedActivity != 0 && resumedActivity != System.identityHashCode(activity)) {
                    return;
                }
                PushController.inBackground = true;
                PushController.lastBackgroundTime = System.currentTimeMillis();
                resetAlarm(context);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void resetAlarm(Context context) {
        rescheduleAlarm(context);
    }

    /**
     * 重置前后台定时任务间隔
     */
    public static void rescheduleAlarm(Context context) {
        // Cancelling first clears the pending alarm, and the schedule that follows reuses the same
        // request code, so one heartbeat stays queued.
        AlarmHelper.cancelAlarm(context);
        JSONObject jsonObject = new JSONObject(pushConfig);
        String content = jsonObject.toString();

        // The background state uses getBgDelay and the foreground state uses getFgDelay; both
        // routes end in AlarmHelper.dispatchAlarm.
        if (PushController.inBackground) {
            AlarmHelper.scheduleAlarm(context, SdkConfig.getInstance().getBgDelay(), content);
        } else {
            AlarmHelper.scheduleAlarmDelayed(context, SdkConfig.getInstance().getFgDelay(), content);
        }
    }

    /**
     * 开始心跳业务
     */
    public static void startPush(Context context) {
        scheduleHeartbeat(context);
    }

    public static Logger getLogger() {
        return logger;
    }
}
