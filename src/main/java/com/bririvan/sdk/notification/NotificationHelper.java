/*
 * Downloads a notification's logo image and, if it decodes, posts a custom-layout notification
 * after a chain of display checks. buildNotification rejects the payload, each time reporting its
 * own status code, in these cases: failsafe is empty, the app came to the foreground under 30
 * seconds ago and is still there, the minimum interval since the last display has not passed,
 * today's display cap is reached, the payload has expired, or foreground display is disabled while
 * the app is in the foreground. After a display it saves the show time and the per-day count in
 * preferences, and the next call reads them back. Foreground state comes from PushController's
 * shared static fields.
 */
package com.bririvan.sdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.bririvan.sdk.DPush;
import com.bririvan.sdk.DPushNotificationReceiver;
import com.bririvan.sdk.alarm.PushController;
import com.bririvan.sdk.config.SdkConfig;
import com.bririvan.sdk.net.HttpClient;
import com.bririvan.sdk.net.StreamCallback;
import com.bririvan.sdk.report.ErrorReporter;
import com.bririvan.sdk.util.Logger;
import com.bririvan.sdk.util.MapUtils;
import com.bririvan.sdk.util.PreferenceUtils;
import com.bririvan.sdk.util.ResourceUtils;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class NotificationHelper {
    /**
     * Seconds since the epoch of the last display, reloaded from preferences on every
     * buildNotification call.
     */
    public static long lastShowTime = 0L;

    public static Logger logger = Logger.getLogger(DPush.class);

    public static void sendCoustomNotification(final Context context, final Map<String, Object> data) {
        try {
            // Display only happens from the success callback; a missing "logo" key throws here and
            // is reported by the catch below.
            HttpClient.getInstance().downloadStream(data.get("logo").toString(), new StreamCallback() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    // A stream that does not decode to an image gives null, which is reported, and
                    // then no notification is shown.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        NotificationHelper.showNotification(context, bitmap, data);
                        return;
                    }
                    NotificationHelper.getLogger().warn("resolution image failed. ");
                    ErrorReporter.reportError("sendCoustomNotification : resolution images failed");
                }

                @Override
                public void onFailure(int statusCode) {
                    ErrorReporter.reportError("sendCoustomNotification : image download failed error code is " + statusCode);
                }
            });
            return;
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
            return;
        }
    }

    public static void buildNotification(Context context, Bitmap bitmap, Map<String, Object> data) {
        // Preferences are initialised before the stored show time and count are read below.
        PreferenceUtils.init(context);
        if (TextUtils.isEmpty(MapUtils.getString(data, "failsafe"))) {
            ErrorReporter.reportStatus("DMNotificationManager : failsafe is null");
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        // Stored as a seconds string; the default "0" on first run measures the gap from the
        // epoch, so the interval check passes unless the interval is longer than that.
        lastShowTime = Long.parseLong(PreferenceUtils.getString("domob_notificationShowTime", "0"));
        // 已展示次数，格式为 "日期,次数"
        String[] impFreq = ResourceUtils.split(PreferenceUtils.getString("domob_currentImpFreq", "0,0"));
        int todayCount;
        // Depends on split giving two fields. A count stored under an earlier date gives 0, which
        // makes the cap apply per day.
        if (impFreq[0].equals(ResourceUtils.currentDate())) {
            todayCount = Integer.parseInt(impFreq[1]);
        } else {
            todayCount = 0;
        }
        // App 刚回到前台 30 秒内且仍在前台时不展示
        if (Math.abs(now - PushController.lastForegroundTime / 1000L) < 30L && !PushController.inBackground) {
            ErrorReporter.reportStatus("DMNotificationManager : 30001");
            return;
        }
        // getImpInterval is divided by 1000 to get seconds: an interval of 3600000 with the last
        // display 600 seconds ago gives 600 < 3600, so the display is skipped.
        if (now - lastShowTime < SdkConfig.getInstance().getImpInterval() / 1000L) {
            ErrorReporter.reportStatus("DMNotificationManager : 30002");
            return;
        }
        // The cap is checked before the count goes up, so a cap of 3 allows a display while the
        // count is 0, 1 or 2.
        if (todayCount >= SdkConfig.getInstance().globalImpFreq) {
            ErrorReporter.reportStatus("DMNotificationManager : 30003");
            return;
        }
        // "expire" is read in milliseconds; a missing value yields 0, which makes every
        // payload count as expired.
        if (now > MapUtils.getLong(data, "expire") / 1000L) {
            ErrorReporter.reportStatus("DMNotificationManager : 30004");
            return;
        }
        // With fgAllowed set to 0, a notification is shown only while the app is in the
        // background.
        if (SdkConfig.getInstance().fgAllowed == 0 && !PushController.inBackground) {
            ErrorReporter.reportStatus("DMNotificationManager : 30005");
            return;
        }
        // Resource ids are looked up by name in the host app's resources; only the layout id is
        // checked for 0 below.
        int layoutId = ResourceUtils.getResourceId(context, "layout", "dpush_notification_type");
        int titleId = ResourceUtils.getResourceId(context, "id", "dpush_title");
        int contentId = ResourceUtils.getResourceId(context, "id", "dpush_content");
        int iconId = ResourceUtils.getResourceId(context, "id", "dpush_icon");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // API 26 and up need a channel, and creating one again with an existing id does not make a
        // duplicate, so this runs on every display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("domob_push_channel_id", "notification", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, "domob_push_channel_id");
            builder.setGroupSummary(false).setGroup("group");
        } else {
            builder = new Notification.Builder(context.getApplicationContext());
        }
        // This check comes after the channel is created, so a missing layout leaves the channel
        // registered but posts nothing.
        if (layoutId == 0) {
            logger.warn("Please add dpush_notification_type.xml-v21 and dpush_notification_type.xml to res/. ");
            ErrorReporter.reportException(new Exception("buildNotification : pushLayoutId = 0miss dpush_notification_type.xml or dpush_notification_type.xml-v21"));
            return;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setTextViewText(titleId, MapUtils.getString(data, "title"));
        views.setTextViewText(contentId, MapUtils.getString(data, "desc"));
        views.setImageViewBitmap(iconId, bitmap);
        Intent intent = new Intent(context, DPushNotificationReceiver.class);
        intent.putExtra("data", new JSONObject(data).toString());
        // A request code of news_id + 1 gives each news item its own PendingIntent, so one item's
        // extras don't overwrite another's, while FLAG_UPDATE_CURRENT refreshes an id that
        // repeats.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, MapUtils.getInt(data, "news_id") + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(layoutId, pendingIntent);
        builder.setSmallIcon(context.getApplicationInfo().icon).setContentIntent(pendingIntent).setAutoCancel(true)
                .setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        // These fields are assigned after build, so they replace the defaults, flags and content
        // view the builder produced.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.contentView = views;
        // Using news_id as the notification id means a payload with the same id replaces the shown
        // notification instead of adding a second one.
        notificationManager.notify(MapUtils.getInt(data, "news_id"), notification);
        // State is saved only after notify, so rejected attempts use up neither the interval nor
        // the daily count.
        PreferenceUtils.putString("domob_notificationShowTime", System.currentTimeMillis() / 1000L + "");
        int newCount;
        // Same date test as above: a stored "D,2" on date D becomes "D,3", while a count stored
        // under an older date starts again at 1.
        if (impFreq[0].equals(ResourceUtils.currentDate())) {
            newCount = todayCount + 1;
        } else {
            newCount = 1;
        }
        PreferenceUtils.putString("domob_currentImpFreq", ResourceUtils.currentDate() + "," + newCount);
        ErrorReporter.reportImpression(data);
    }

    public static void showNotification(Context context, Bitmap bitmap, Map data) {
        buildNotification(context, bitmap, data);
    }

    public static Logger getLogger() {
        return logger;
    }
}
