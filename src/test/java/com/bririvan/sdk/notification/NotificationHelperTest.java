/*
 * Tests NotificationHelper's display rules and its handling of a bad logo. buildNotification gets
 * a ready bitmap and an item, and each rejected case is checked by the absence of a notification
 * plus its status text in ErrorReporter's log. The rules read PushController's foreground time and
 * background flag and two preferences: the last show time in seconds and the daily count stored as
 * "date,count". Logo failures go through sendCoustomNotification, which downloads from PushServer,
 * so those checks wait.
 */
package com.bririvan.sdk.notification;

import static com.bririvan.sdk.Backend.await;
import static com.bririvan.sdk.Backend.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.bririvan.sdk.Backend;
import com.bririvan.sdk.alarm.PushController;
import com.bririvan.sdk.util.JsonUtils;
import com.bririvan.sdk.util.PreferenceUtils;
import com.bririvan.sdk.util.ResourceUtils;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The display rules read preferences, so PreferenceUtils needs a context first.
        PreferenceUtils.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Map<String, Object> item() {
        return JsonUtils.parse(Backend.item(server, 3, "https://example.com/3"));
    }

    private void assertRejected(String status, Map<String, Object> item) {
        // The status must already be logged when the call returns, so each rejection is expected
        // to happen synchronously.
        NotificationHelper.buildNotification(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), item);
        assertEquals(0, notifications.size());
        assertTrue(status, logged("ErrorReporter", status));
    }

    @Test
    public void eachDisplayRulePostsNothingAndReportsItsStatus() {
        Map<String, Object> noFailsafe = item();
        noFailsafe.remove("failsafe");
        assertRejected("failsafe is null", noFailsafe);

        // With the app not in the background, a foreground time of now gives status 30001.
        PushController.lastForegroundTime = System.currentTimeMillis();
        assertRejected("DMNotificationManager : 30001", item());
        // A foreground time one minute ago is still rejected, now with 30005.
        PushController.lastForegroundTime = System.currentTimeMillis() - 60000L;
        assertRejected("DMNotificationManager : 30005", item());

        PushController.inBackground = true;
        // The show time is in seconds. A show at the current time, with impInterval 3600000 from
        // Backend.start, gives 30002.
        PreferenceUtils.putString("domob_notificationShowTime", System.currentTimeMillis() / 1000L + "");
        assertRejected("DMNotificationManager : 30002", item());
        // 0 puts the last show far in the past, so the later cases pass this rule.
        PreferenceUtils.putString("domob_notificationShowTime", "0");

        // Today's count of 3 equals globalImpFreq 3, which gives 30003.
        PreferenceUtils.putString("domob_currentImpFreq", ResourceUtils.currentDate() + ",3");
        assertRejected("DMNotificationManager : 30003", item());

        Map<String, Object> expired = item();
        // An expire of 1000 ms lies long in the past.
        expired.put("expire", 1000L);
        // A count under an old date lets the frequency rule pass, so the expiry rule is reached.
        PreferenceUtils.putString("domob_currentImpFreq", "2000-01-01,3");
        assertRejected("DMNotificationManager : 30004", expired);

        // A count stored under another date counts as 0.
        NotificationHelper.buildNotification(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), item());
        // The stale count restarts under today's date, so it is stored as 1.
        assertEquals(1, notifications.size());
        assertEquals(ResourceUtils.currentDate() + ",1", PreferenceUtils.getString("domob_currentImpFreq", ""));
    }

    @Test
    public void aLogoThatFailsToDownloadOrDecodeShowsNothing() throws Exception {
        PushController.inBackground = true;
        // With this off, Robolectric's BitmapFactory no longer turns arbitrary bytes into a
        // bitmap, so a non-image body fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Map<String, Object> garbage = item();
        // A Java source file the server serves from stubs is fetched fine but is not an image.
        garbage.put("logo", server.url() + "/PushServer.java");
        NotificationHelper.sendCoustomNotification(app, garbage);
        await(() -> logged("ErrorReporter", "resolution images failed"));

        Map<String, Object> missing = item();
        // A file not in stubs makes the download answer 404.
        missing.put("logo", server.url() + "/missing.png");
        NotificationHelper.sendCoustomNotification(app, missing);
        await(() -> logged("ErrorReporter", "image download failed error code is 404"));
        assertEquals(0, notifications.size());
    }
}
