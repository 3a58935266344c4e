/*
 * Posts and removes one ongoing status-bar notification for the location trace. notify builds it
 * according to the platform level, creating the notification channel first on Android O and later.
 * It posts under one fixed id, which cancel later removes. The NotificationManager is fetched
 * lazily and cached.
 */
package com.caldanor.igm.plugins.geolocation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.caldanor.igm.IgmCoreActivity;
import com.caldanor.igm.R;

/**
 * 通知
 */
public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "com.baidu.baidulocationdemo";
    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";
    private NotificationManager mManager;

    /**
     * A fixed id derived from a constant string, so each notify replaces the previous notification
     * and cancel finds it.
     */
    private int notificationId = "NotificationUtils".hashCode();

    public NotificationUtils(Context base) {
        super(base);
    }

    /**
     * Called before every post on O and later; creating a channel with an existing id updates that
     * channel rather than adding a second one.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels() {
        NotificationChannel android_channel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        android_channel.enableLights(true);
        android_channel.enableVibration(true);
        android_channel.setLightColor(Color.GREEN);
        android_channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getManager().createNotificationChannel(android_channel);
    }


    public void notify(String title, String text) {

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
            builder = getAndroidChannelNotification(title, text);
        } else {
            builder = new Notification.Builder(getApplicationContext());

            //点击后,重新开启app
            Intent intent = new Intent(getApplicationContext(), IgmCoreActivity.class);
            // Tapping the notification opens IgmCoreActivity; the PendingIntent uses request code
            // 0 and no flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            // Marked ongoing and not auto-cancelled, so tapping the notification leaves it in
            // place until cancel runs.
            builder.setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setOngoing(true);
        }

        Notification notification = builder.build();
        getManager().notify(notificationId, notification);
    }

    public void cancel() {
        getManager().cancel(notificationId);
    }

    /**
     * Looks up the system service on first use and reuses it afterwards.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getAndroidChannelNotification(String title, String text) {
        // The channel id ties this builder to the channel that createChannels has just made. It
        // uses a system icon, while the builder below O uses the app launcher icon.
        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(false)
                .setOngoing(true);
    }
}
