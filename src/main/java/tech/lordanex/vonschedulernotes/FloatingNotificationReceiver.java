/*
 * Posts an ongoing notification with id 12 whenever a broadcast arrives, offering three actions:
 * two open FloatingFragments with "Note" or "Event" as the Fragment extra, and the third starts
 * the FloatingShortcut service. On Android O and later, a low-importance channel is created first,
 * since notifications there need one; older versions build the same notification without a
 * channel. Because the id is fixed, each broadcast replaces the previous notification instead of
 * adding another.
 */
package tech.lordanex.vonschedulernotes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Objects;

public class FloatingNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent floatNote = new Intent(context, FloatingFragments.class);
        // NEW_TASK is needed to start an activity from a receiver's context, which is not an
        // activity; CLEAR_TASK drops any existing task for it, so the chosen form starts fresh.
        floatNote.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        floatNote.putExtra("Fragment", "Note");
        // PendingIntent matching ignores extras, so with the same request code the Event action
        // would reuse this intent and open the note form. The current time in milliseconds, cut to
        // an int, serves as the code.
        PendingIntent actionIntent = PendingIntent.getActivity(context, (int) Calendar.getInstance().getTimeInMillis(), floatNote, 0);

        Intent floatEvent = new Intent(context, FloatingFragments.class);
        floatEvent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        floatEvent.putExtra("Fragment", "Event");
        // Offset keeps the request code distinct from the note action's, so both pending intents stay separate
        PendingIntent eventActionIntent = PendingIntent.getActivity(context, (int) Calendar.getInstance().getTimeInMillis() + 1, floatEvent, 0);

        Intent clearNotification = new Intent(context, FloatingShortcut.class);
        // This may get the same time-based code as the note action, but a service pending intent
        // is kept apart from an activity one.
        PendingIntent floatingButtonIntent = PendingIntent.getService(context, (int) Calendar.getInstance().getTimeInMillis(), clearNotification, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The pre-O branch passes the same id, and there the builder ignores it.
            String NOTIFICATION_CHANNEL_ID = "channel_12";
            // IMPORTANCE_LOW posts without sound. Creating a channel that already exists with this
            // id does not reset it, so this can run on every broadcast.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "floatingNotificationChannel", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Tap to show floating controller");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
            Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setAutoCancel(true)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .addAction(R.drawable.ic_add_note, "Add Note", actionIntent)
                    .addAction(R.drawable.ic_add_event, "Add Event", eventActionIntent)
                    .addAction(R.drawable.ic_launcher_background, "Show floating button", floatingButtonIntent)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentInfo("INFO").build();

            // The fixed id 12 makes a repeated broadcast replace the notification instead of
            // stacking a new one.
            notificationManager.notify(12, notification);
        } else {
            // Before O the channel id given to the builder has no effect.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_12");
            builder.setAutoCancel(true).setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true)
                    .addAction(R.drawable.ic_add_note, "Add Note", actionIntent).addAction(R.drawable.ic_add_event, "Add Event", eventActionIntent)
                    .addAction(R.drawable.ic_launcher_background, "Show floating button", floatingButtonIntent)
                    .setContentTitle(context.getResources().getString(R.string.app_name)).setContentInfo("INFO");

            Objects.requireNonNull(notificationManager).notify(12, builder.build());
        }
    }
}
