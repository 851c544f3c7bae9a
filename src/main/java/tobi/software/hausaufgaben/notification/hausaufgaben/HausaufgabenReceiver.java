/*
 * Keeps the daily homework reminder alarm and handles two broadcast actions: the alarm's action
 * starts HausaufgabenJobIntentService, and a notification's done button sends a per-homework check
 * action that saves that homework through DatabaseAccess and removes its notification.
 * updateSchedule sets or cancels the alarm from the homework settings, while
 * HausaufgabenNotification obtains the button's PendingIntent from createCheckIntent with the
 * entry's own notification id.
 */
package tobi.software.hausaufgaben.notification.hausaufgaben;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class HausaufgabenReceiver extends BroadcastReceiver {

    /**
     * Update the current notification schedule.
     */
    public static void updateSchedule(Context c) {
        AppPreferences.ensureInitialized(c);
        if (AppPreferences.homeworkNotifications) {
            scheduleAlarm(c);
        } else {
            cancelAlarm(c);
        }
    }

    private static void scheduleAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            PendingIntent pi = createPendingIntent(c);
            long start = computeNextTriggerTime(c);
            // Fires first at start, then every INTERVAL_DAY; scheduling again with an equal
            // PendingIntent replaces the earlier alarm rather than adding one.
            am.setRepeating(AlarmManager.RTC_WAKEUP, start, AlarmManager.INTERVAL_DAY, pi);
        }
    }

    private void markDoneAndDismiss(Context c, long id, int notification_id) {

        // The database is set up here because this path is reached from the button's broadcast,
        // not from the notification job.
        DatabaseAccess.initIfNeeded(c);

        // Mark Homework as Done
        DatabaseAccess.saveHomeworkById(id, true);

        // dismiss notification
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // notification_id is the entry id the button carried, so only that homework's
            // notification is removed and the group summary is left in place.
            notificationManager.cancel(notification_id);
        }
    }

    private static void cancelAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(createPendingIntent(c));
        }
    }

    private static PendingIntent createPendingIntent(Context c) {
        // Scheduling and cancelling build the same Intent with request code 0, so cancel matches
        // the alarm set earlier.
        Intent i = new Intent(c, HausaufgabenReceiver.class);
        i.setAction("ACTION_CREATE_HAUSAUFGABEN_NOTIFICATION");
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent createCheckIntent(Context c, long id, int notification_id) {
        Intent i = new Intent(c, HausaufgabenReceiver.class);
        // The homework id in the action keeps each check intent distinct; with shared request code
        // 0 and FLAG_UPDATE_CURRENT, equal intents would share one PendingIntent and every button
        // would carry the extras written last. onReceive matches the prefix with contains.
        i.setAction("ACTION_CHECK_HAUSAUFGABE." + String.valueOf(id));
        i.putExtra("hausaufgabenreceiver.extra.id", id);
        i.putExtra("hausaufgabenreceiver.extra.notification_id", notification_id);
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long computeNextTriggerTime(Context c) {
        AppPreferences.ensureInitialized(c);
        int hour = AppPreferences.homeworkReminderHour;
        int minute = AppPreferences.homeworkReminderMinute;

        // Get Calendar
        Calendar trigger = MainActivity.setToNoon(Calendar.getInstance());
        // Example: with a 7:30 setting at 9:00, today's 7:30 has passed, so one day is added and
        // the first alarm is tomorrow at 7:30; at 6:00 it stays today.
        trigger.set(Calendar.HOUR_OF_DAY, hour);
        trigger.set(Calendar.MINUTE, minute);

        // If is before NOW
        if (trigger.before(Calendar.getInstance())) trigger.add(Calendar.DAY_OF_WEEK, 1);

        return trigger.getTimeInMillis();
    }

    @Override
    public void onReceive(Context context, Intent i) {
        Log.i("Notification", "HausaufgabenReceiver onReceive");
        String action = i.getAction();
        if (action != null) {
            if ("ACTION_CREATE_HAUSAUFGABEN_NOTIFICATION".equals(action)) {
                Log.i("Notification", "onReceive: create Hausaufgaben notification");
                HausaufgabenJobIntentService.start(context);
            } else if (action.contains("ACTION_CHECK_HAUSAUFGABE")) {
                Log.i("Notification", "Hausaufgaben: check");
                // Missing extras fall back to 0 for both ids.
                markDoneAndDismiss(
                        context,
                        i.getLongExtra("hausaufgabenreceiver.extra.id", 0),
                        i.getIntExtra("hausaufgabenreceiver.extra.notification_id", 0)
                );
            }
        }
    }
}
