/*
 * Handles each heartbeat alarm by parsing the config JSON in the intent's "data" extra, restoring
 * it into PushController.pushConfig when that is null, and posting it as the heartbeat request. An
 * answer whose code is "2000" hands each entry of res.list to NotificationHelper in turn. Any
 * other code, or a failed request, goes to ErrorReporter. The next alarm is set right away, before
 * the answer arrives, so the heartbeat goes on whether the request succeeds or not.
 */
package com.bririvan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririvan.sdk.alarm.PushController;
import com.bririvan.sdk.notification.NotificationHelper;
import com.bririvan.sdk.report.ErrorReporter;
import com.bririvan.sdk.request.DataReporter;
import com.bririvan.sdk.util.JsonUtils;

import java.util.List;
import java.util.Map;

/**
 * The heartbeat: on each alarm polls the backend, shows every pushed item and sets the next alarm.
 */
public class DPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The callback runs later on an HttpClient request thread, and this application context is
        // what it passes on to NotificationHelper.
        final Context appContext = context.getApplicationContext();
        Map<String, Object> config = JsonUtils.parse(intent.getStringExtra("data"));
        // A fresh process has lost the config that registerPush kept; the alarm carries it.
        if (PushController.pushConfig == null) {
            PushController.pushConfig = config;
        }
        DataReporter.heartbeat(config, new DataReporter.ResponseCallback() {
            @Override
            public void onSuccess(Object param) {
                Map map = JsonUtils.parse(param.toString());
                // String.valueOf lets the check match whether the code was parsed as a number or
                // as a string: both 2000 and "2000" match, and a missing code gives "null".
                if ("2000".equals(String.valueOf(map.get("code")))) {
                    // A success answer is taken to hold res and list. If either is missing, the
                    // cast or call throws on the request thread, where HttpClient reports it as an
                    // exception.
                    List list = (List) ((Map) map.get("res")).get("list");
                    for (Object item : list) {
                        NotificationHelper.sendCoustomNotification(appContext, (Map<String, Object>) item);
                    }
                } else {
                    ErrorReporter.reportError("heartbeat : service respond is " + param);
                }
            }

            @Override
            public void onError(String errorMsg) {
                ErrorReporter.reportError("heartbeat : service respond is " + errorMsg);
            }
        });
        // Runs synchronously while the heartbeat request is still pending, so a failed request
        // cannot stop the next alarm.
        PushController.resetAlarm(appContext);
    }
}
