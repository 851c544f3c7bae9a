/*
 * Keeps one daily alarm for test reminders: updateSchedule sets it at the configured time when
 * test notifications are on and cancels it otherwise, and when its broadcast arrives onReceive
 * starts ArbeitenJobIntentService.
 */
package tobi.software.hausaufgaben.notification.arbeiten;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class ArbeitenReceiver extends BroadcastReceiver {

    /**
     * Update the current notification schedule.
     */
    public static void updateSchedule(Context c) {
        AppPreferences.ensureInitialized(c);
        if (AppPreferences.testNotifications) {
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

    private static void cancelAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(createPendingIntent(c));
        }
    }

    private static PendingIntent createPendingIntent(Context c) {
        // Scheduling and cancelling build the same Intent with request code 0, so cancel matches
        // the alarm set earlier.
        Intent i = new Intent(c, ArbeitenReceiver.class);
        i.setAction("ACTION_CREATE_ARBEITEN_NOTIFICATION");
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long computeNextTriggerTime(Context c) {
        AppPreferences.ensureInitialized(c);
        int hour = AppPreferences.testReminderHour;
        int minute = AppPreferences.testReminderMinute;

        // Get Calendar
        Calendar reminderTime = MainActivity.setToNoon(Calendar.getInstance());
        // Example: with a 7:30 setting at 9:00, today's 7:30 has passed, so one day is added and
        // the first alarm is tomorrow at 7:30; at 6:00 it stays today.
        reminderTime.set(Calendar.HOUR_OF_DAY, hour);
        reminderTime.set(Calendar.MINUTE, minute);

        // If is before NOW
        if (reminderTime.before(Calendar.getInstance())) reminderTime.add(Calendar.DAY_OF_WEEK, 1);

        return reminderTime.getTimeInMillis();
    }

    @Override
    public void onReceive(Context context, Intent i) {
        Log.i("Notification", "ArbeitenReceiver onReceive");
        String action = i.getAction();
        if (action != null) {
            // Only the alarm's action starts the job; other actions are ignored.
            if ("ACTION_CREATE_ARBEITEN_NOTIFICATION".equals(action)) {
                Log.i("Notification", "onReceive: create Arbeiten notification");
                ArbeitenJobIntentService.start(context);
            }
        }
    }
}
