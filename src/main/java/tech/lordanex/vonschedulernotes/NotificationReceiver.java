/*
 * Posts a notification when a broadcast arrives, built from the intent's "Title" and "Note"
 * extras. The sound and channel number are read from the "settings" shared preferences. On Android
 * O and later, it first creates a high-importance channel with lights, vibration and that sound,
 * then posts on it; on older versions, sound and vibration are set on the builder. Every post uses
 * notification id 1, so a new one replaces one still shown.
 */
package tech.lordanex.vonschedulernotes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.Objects;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String note = intent.getStringExtra("Note");
        String title = intent.getStringExtra("Title");

        SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With no stored tone, the system notification sound setting is used; an empty stored
        // string leaves sound null, so the notification makes no sound.
        String tone = sharedPreferences.getString("Tone", "content://settings/system/notification_sound");
        Uri sound = null;
        if (!TextUtils.isEmpty(tone)) {
            sound = Uri.parse(tone);
        }

        // A stored 3 gives "channel_3", and the default gives "channel_1"; Android keeps a
        // channel's sound once it is created, so only a new ChannelId lets a changed tone take
        // effect on O and later.
        String CHANNEL_ID = "channel_" + sharedPreferences.getInt("ChannelId", 1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "notificationChannel", NotificationManager.IMPORTANCE_HIGH);
            // The channel description is replaced with the latest note text each time the channel
            // is created.
            channel.setDescription(note);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);

            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            channel.setSound(sound, attributes);

            // The pattern alternates wait and vibrate times in milliseconds, starting with a 100
            // ms wait and lasting 2500 ms in all.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 100});
            // A null manager skips creating the channel, but requireNonNull below then throws
            // NullPointerException.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            // On these versions, the channel's sound, lights and vibration take precedence over
            // the builder's settings.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            Notification notification = builder
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(note)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setSound(sound)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setContentInfo("INFO")
                    .build();
            Objects.requireNonNull(notificationManager).notify(1, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            // Below O, the channel id is not used, and only the default lights are kept, so the
            // chosen sound and vibration pattern come from the builder.
            builder.setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(note)
                    .setSound(sound)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentInfo("INFO")
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 100});
            Notification notification = builder.build();
            Objects.requireNonNull(notificationManager).notify(1, notification);
        }
    }
}
