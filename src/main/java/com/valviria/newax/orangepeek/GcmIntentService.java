/*
 * Turns an incoming push message into a system notification. onHandleIntent reads the message
 * extra and hands it to sendNotification, which picks the tap target from the foreground task and
 * builds a high-priority notification that renders the message as HTML. The notification is posted
 * under an id taken from a counter in the app's XML preference file. The counter is read before
 * posting and stored afterwards, so a message normally gets a new id instead of replacing the
 * previous notification.
 */
package com.valviria.newax.orangepeek;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.ax.albumxpresslib.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

public class GcmIntentService extends IntentService {
    public static final String TAG = "GCM Demo";
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private NotificationManager mNotificationManager;
    private String the_message = "";
    private String the_title = CommonUtils.AlertTitle;

    private void sendNotification(String the_message, String the_title) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = null;
        Intent notificationIntent = null;
        // Used as is when the preference file is missing or its counter cannot be read or parsed.
        int notification_id = 1;

        // Open the splash screen only when the app is not in the foreground
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Checks the top task. If this app is already in front, the tap only dismisses the
        // notification; otherwise, or when no task is listed, it opens SplashScreen.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        String packageName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getPackageName();
        if (packageName.equalsIgnoreCase(getPackageName())) {
            notificationIntent = new Intent();
        } else {
            notificationIntent = new Intent(GcmIntentService.this, SplashScreen.class);
        }

        // Creates the PendingIntent
        contentIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                0
        );

        // A null or empty message posts nothing and leaves the stored counter unchanged.
        if (the_message != null && !the_message.isEmpty()) {
            // Every default (sound, lights, vibration) is on. The pattern waits 100 ms, then gives
            // three 250 ms buzzes 100 ms apart.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setDefaults(NotificationCompat.DEFAULT_ALL).setVibrate(new long[]{100L, 250L, 100L, 250L, 100L, 250L});
            mBuilder.setAutoCancel(true);
            // Devices on API 21 and above get notification_icon1, older ones notification_icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder = mBuilder.setSmallIcon(R.drawable.notification_icon1);
            } else {
                mBuilder = mBuilder.setSmallIcon(R.drawable.notification_icon);
            }
            mBuilder.setColor(getResources().getColor(R.color.activity_theam_color));

            mBuilder.setContentTitle(the_title);
            // The message is parsed as HTML for both the expanded and the collapsed text.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(the_message)));
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setContentText(Html.fromHtml(the_message));
            mBuilder.setContentIntent(contentIntent);

            File filePreference = getFileStreamPath(CommonUtils.PreferenceFileName);
            Properties ppt = new Properties();
            if (filePreference.exists()) {
                FileInputStream fi = null;
                try {
                    fi = new FileInputStream(filePreference);
                    ppt.loadFromXML(fi);
                    fi.close();

                    // A missing key defaults to "1", so the first posted id is 2; a stored 5 gives
                    // id 6, which is then saved back.
                    String notification_id_count=ppt.getProperty("notification_id_count","1");
                    int currentNotifyId=Integer.parseInt(notification_id_count);
                    notification_id=currentNotifyId+1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // notification_id allows you to update the notification later on.
            mNotificationManager.notify(notification_id, mBuilder.build());

            //Save current notfiy id in preference
            CommonUtils.setSettingPreference(GcmIntentService.this, "notification_id_count", String.valueOf(notification_id));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An absent extra gives null, which sendNotification ignores.
        the_message = intent.getStringExtra("message");
        sendNotification(the_message, the_title);
    }
}
