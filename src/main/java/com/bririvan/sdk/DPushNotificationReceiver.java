/*
 * Reads the url from the JSON in the intent's "data" extra and starts an ACTION_VIEW activity for
 * it. An empty or missing url only logs a warning.
 */
package com.bririvan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bririvan.sdk.util.JsonUtils;
import com.bririvan.sdk.util.Logger;
import com.bririvan.sdk.util.MapUtils;

/**
 * A tap on a notification: opens the pushed item's url.
 */
public class DPushNotificationReceiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger(DPushNotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unparseable data gives an empty map, and MapUtils gives "" for the absent key, so both
        // end at the emptiness check.
        String url = MapUtils.getString(JsonUtils.parse(intent.getStringExtra("data")), "url");
        if (TextUtils.isEmpty(url)) {
            logger.warn("the notification has no url. ");
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A receiver context has no activity task, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(view);
    }
}
