package com.renrobex.drumate.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.renrobex.drumate.R;
import com.renrobex.drumate.activity.DrumateMainActivity;

import java.util.Calendar;

/**
 * Runs when a day alarm fires. It posts the reminder, vibrates, and schedules the same alarm again
 * a week later.
 */
public class DrumateReminderReceiver extends BroadcastReceiver {

    private static final String TAG = "DrumateReminderReceiver";

    // Pattern constants for vibration pattern
    private static final long DELAY_MS = 0;
    private static final long TIME_ON_MS = 30;
    private static final long TIME_OFF_MS = 200;
    /**
     * Starts at once: vibrate 30 ms, pause 200 ms, vibrate 30 ms, giving two short pulses.
     */
    private static final long PATTERN[] = {DELAY_MS, TIME_ON_MS, TIME_OFF_MS, TIME_ON_MS};

    // Notification ID constant and notification channel ID constant for API 26+
    private static final int NOTIFICATION_ID = 0;
    /**
     * The builder and the channel must use the same ID. On API 26+ a notification posted to a
     * channel that has not been created is not shown.
     */
    private static final String CHANNEL_ID = "reminders_channel";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.notification_text))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // Explicit intent required when notification is tapped. Intent is set to Main activity
        Intent notificationIntent = new Intent(context, DrumateMainActivity.class);

        // Create task stack builder and add DrumateMain activity as parent
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Builds the back stack from the manifest parents of the main activity, so Back from a
        // tapped notification follows that hierarchy.
        taskStackBuilder.addParentStack(DrumateMainActivity.class);

        // set notification intent to be at the top of the stack
        taskStackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every reminder
        // notification.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        // Create instance of NotificationManager and issue the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Check SDK 26+ for Oreo Notification Channel support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Use string resources to set Channel Name and Description
            String name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Created on every alarm before notify. Re-creating a channel that already exists does
            // not reset importance the user has changed.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Create channel
            notificationManager.createNotificationChannel(channel);

        }

        // Issue notification
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // Issue vibration to user
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // -1 plays the pattern once without repeating.
        vibrator.vibrate(PATTERN, -1);

        // reset alarm by one week -- for repeat function
        Calendar calendar = Calendar.getInstance();
        // Measured from when the broadcast is handled. An alarm delivered at 08:02 next fires a
        // week later at 08:02.
        calendar.add(Calendar.WEEK_OF_MONTH, 1);

        // Reuse the received intent so the same alarm is rescheduled
        PendingIntent pendingWeeklyIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The received intent still carries the "<id><day>" action, so this replaces the same
        // alarm AlarmHelper created, and AlarmHelper can still update or cancel it.
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // re-set alarm for one week ahead -- weekly repeat function
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingWeeklyIntent);

    }
}
