/*
 * Schedules local notifications as alarms that broadcast to a concrete subclass of this receiver,
 * and posts each one when its broadcast arrives. scheduleLocalNotification puts the alert id,
 * message and title into the broadcast intent, sets a one-shot or repeating alarm, and records the
 * id in shared preferences. cancelLocalNotification walks the recorded ids to cancel each alarm,
 * forgets them and clears posted notifications. onReceive reads the extras back and builds a
 * notification that opens the subclass's activity.
 */
package com.telrobex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications: scheduled with AlarmManager for a receiver subclass, which posts each one
 * when its alarm fires. The app's subclass names the icon and the activity a tap opens.
 */
public abstract class PushNotificationReceiver extends BroadcastReceiver {
    private static final String EXTRA_ALERT_ID = "alertId";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_TITLE = "title";
    private static final String CHANNEL_ID = "local_notifications";
    private static final String PREFS = "local_notifications";
    private static final String KEY_SCHEDULED = "scheduled";

    public abstract int getIconId();

    public abstract Class<?> getActivityClass();

    /**
     * The alert id is the PendingIntent request code, so each id gets its own alarm. Extras play
     * no part in matching intents, so scheduling the same id again replaces the old alarm,
     * FLAG_UPDATE_CURRENT stores the latest extras, and cancel can rebuild a match without any
     * extras.
     */
    private static PendingIntent alarmIntent(Context context, int alertId, Intent intent) {
        return PendingIntent.getBroadcast(context, alertId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts the message after the delay, and again every repeat interval when that is above 0. A
     * new schedule under the same alert id replaces the old one.
     */
    public static void scheduleLocalNotification(Context context, Class<?> receiverClass, int alertId,
                                                 String msg, String title, int delayInSeconds, int repeatInSeconds) {
        Intent intent = new Intent(context, receiverClass)
                .putExtra(EXTRA_ALERT_ID, alertId)
                .putExtra(EXTRA_MESSAGE, msg)
                .putExtra(EXTRA_TITLE, title);
        PendingIntent pending = alarmIntent(context, alertId, intent);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Measured on the elapsed-realtime clock, which keeps counting during sleep and ignores
        // wall-clock changes. The 1000L keeps the product in long: a delay of 3000000 seconds
        // would overflow an int.
        long triggerAt = SystemClock.elapsedRealtime() + delayInSeconds * 1000L;
        if (repeatInSeconds > 0) {
            // The WAKEUP variant wakes the device to deliver the broadcast; a repeat interval of 0
            // or less gives a single alarm.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, repeatInSeconds * 1000L, pending);
        } else {
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending);
        }
        // Copied into a new set because the set returned by getStringSet must not be modified; ids
        // are stored as strings because only string sets can be saved.
        Set<String> scheduled = new HashSet<String>(prefs(context).getStringSet(KEY_SCHEDULED, new HashSet<String>()));
        scheduled.add(Integer.toString(alertId));
        prefs(context).edit().putStringSet(KEY_SCHEDULED, scheduled).apply();
    }

    /**
     * Cancels every notification scheduled for the receiver.
     */
    public static void cancelLocalNotification(Context context, Class<?> receiverClass) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each stored id is parsed back, and an intent without extras is enough to match its
        // alarm. The ids are not stored per receiver class, so every recorded id is cancelled
        // against the class passed in.
        for (String id : prefs(context).getStringSet(KEY_SCHEDULED, new HashSet<String>())) {
            alarms.cancel(alarmIntent(context, Integer.parseInt(id), new Intent(context, receiverClass)));
        }
        // Forgets every recorded id, and then removes all of the app's posted notifications, not
        // only this receiver's.
        prefs(context).edit().remove(KEY_SCHEDULED).apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android 8.0 and later require a channel. Creating it again on every broadcast only
        // updates the name of the existing channel, which here is the notification's title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    intent.getStringExtra(EXTRA_TITLE), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context, which
        // has no task of its own.
        Intent open = new Intent(context, getActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is used for every tap intent, so all notifications share one
        // PendingIntent; the intent that opens the activity carries no extras.
        builder.setSmallIcon(getIconId())
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The alert id doubles as the notification id, so a repeat of the same alert replaces its
        // earlier notification; a missing extra falls back to 0.
        manager.notify(intent.getIntExtra(EXTRA_ALERT_ID, 0), builder.build());
    }
}
