package com.valviria.newax.orangepeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ax.albumxpresslib.CommonUtils;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import albumservice.AlbumService;

public class PushTest extends AppTest {

    /**
     * The SharedPreferences file the app is expected to write the registration id and app version
     * to.
     */
    private final SharedPreferences gcm = CommonUtils.getGcmPreferences(app, "gcmNotificationName");
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aLaunchRegistersTheDevice() throws Exception {
        startAlbumService();
        CommonUtils.setSettingPreference(app, "reg_name", "Ann Park");
        CommonUtils.setSettingPreference(app, "reg_email", "ann@example.com");
        CommonUtils.setSettingPreference(app, "reg_mobile", "555-0100");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
        grantPermissions();
        launch(launcherIntent());

        Map<String, String> device = AlbumService.devices.get("490154203237518");
        assertEquals("Ann Park", device.get("Name"));
        assertEquals("ann@example.com", device.get("Email"));
        assertEquals("555-0100", device.get("Mobile"));
        // The id kept on the device must be the same one the service received.
        assertEquals(device.get("RegId"), gcm.getString("registration_id", null));
        // The app's versionCode as getAppVersion reads it, expected to be 1 here.
        assertEquals(1, gcm.getInt("appVersion", 0));
    }

    @Test
    public void aFailedRegistrationStoresNothing() throws Exception {
        // The fixed answer gives Fail to every request, the registration included.
        answer(200, "{\"ResponseHeader\": {\"ResponseType\": \"Fail\"}}");
        grantPermissions();
        launch(launcherIntent());
        assertFalse(gcm.contains("registration_id"));
    }

    /** Broadcasts a push as the GCM service does, with the given app's task on top (none if null), and handles it. */
    private void push(String message, String topPackage) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // String.valueOf turns a null package into "null", but that task is only listed when
        // topPackage is not null.
        top.topActivity = new ComponentName(String.valueOf(topPackage), topPackage + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(topPackage == null ? Collections.emptyList() : Collections.singletonList(top));
        // Sent as a GCM push arrives: the c2dm RECEIVE action with the app's package as category,
        // and the text in the "message" extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only calls startService, which Robolectric records instead of running, so
        // the service is built and run by hand.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    @Test
    public void aPushIsShownAsANotificationThatOpensTheApp() throws Exception {
        // With the counter at 5, the next notification is expected to get id 6 and the counter to
        // be saved as 6.
        CommonUtils.setSettingPreference(app, "notification_id_count", "5");
        push("<b>Hi</b> there", "com.example.other");

        Notification notification = shadowOf(notifications).getNotification(6);
        assertEquals(CommonUtils.AlertTitle, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The HTML tags in the message are expected to be dropped, leaving "Hi there".
        assertEquals("Hi there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notification_icon1, notification.getSmallIcon().getResId());
        assertEquals(app.getResources().getColor(R.color.activity_theam_color), notification.color);
        assertEquals(SplashScreen.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("6", preference("notification_id_count"));

        // With no task listed, the tap is still expected to open SplashScreen, under the next id
        // 7.
        push("No task", null); // newer Android lists only the app's own tasks
        assertEquals(SplashScreen.class.getName(),
                shadowOf(shadowOf(notifications).getNotification(7).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withTheAppOnTopATapOpensNothingAndAnEmptyPushPostsNothing() {
        push("Hello", app.getPackageName());
        // With the app's own task on top, the tap's saved intent has no component, so it opens no
        // screen.
        assertNull(shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent().getComponent());
        push("", app.getPackageName());
        // An empty message posts no notification, so the count stays at the single one from
        // "Hello".
        assertEquals(1, shadowOf(notifications).size());
    }
}
