/*
 * Keeps the timetable notification in step with the timetable by finding the next lesson and
 * setting two wake-up alarms for it: one at its start minus the reminder minutes, which asks
 * StundenplanJobIntentService to post, and one at its end, which asks it to cancel. The end alarm
 * also schedules the following lesson, so the alarms chain from lesson to lesson.
 * scheduleNotifications starts this chain or clears it, depending on the timetable notification
 * preference.
 */
package tobi.software.hausaufgaben.notification.stundenplan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.stundenplan.Lesson;

public class StundenplanReceiver extends BroadcastReceiver {
    private static final String ACTION_CREATE_STUNDENPLAN = "ACTION_CREATE_STUNDENPLAN_NOTIFICATION";
    private static final String ACTION_CANCEL_STUNDENPLAN = "ACTION_CANCEL_STUNDENPLAN_NOTIFICATION";

    private static final String EXTRA_TAG = "stundenplanreceiver.extra.tag";
    private static final String EXTRA_STUNDE = "stundenplanreceiver.extra.stunde";


    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means one create PendingIntent whose extras are
     * replaced on each call; PendingIntent matching ignores extras, so cancelAlarms can pass 0, 0
     * and still hit the scheduled one.
     */
    private static PendingIntent createNotificationIntent(Context context, int tag, int stunde) {
        Intent intent = new Intent(context, StundenplanReceiver.class);
        intent.setAction(ACTION_CREATE_STUNDENPLAN);

        intent.putExtra(StundenplanReceiver.EXTRA_TAG, tag);
        intent.putExtra(StundenplanReceiver.EXTRA_STUNDE, stunde);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    public static void scheduleNotifications(Context context) {
        AppPreferences.ensureInitialized(context);
        //check if enabled
        if (AppPreferences.timetableNotifications)
            StundenplanReceiver.scheduleNextStunde(context);
        else
            StundenplanReceiver.cancelAlarms(context);
    }

    /**
     * stundenplandata is {weekday index, lesson index, alarm time, end time} from findNextStunde;
     * null clears everything instead.
     */
    private static void scheduleAlarms(Context context, long[] stundenplandata) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            if (stundenplandata != null) {
                // An alarm set with an equal PendingIntent replaces the earlier one, so at most
                // one create and one cancel alarm exist; a time already past fires at once.
                am.set(AlarmManager.RTC_WAKEUP,
                        stundenplandata[2],
                        StundenplanReceiver.createNotificationIntent(context, (int) stundenplandata[0], (int) stundenplandata[1]));
                am.set(AlarmManager.RTC_WAKEUP,
                        stundenplandata[3],
                        StundenplanReceiver.createCancelIntent(context));
            } else {
                StundenplanReceiver.cancelAlarms(context);
            }
        }
    }

    private static void scheduleNextStunde(Context context) {
        long[] stundenplandata = StundenplanReceiver.findNextStunde(context);
        // When the reminder time is still ahead, the notification showing belongs to an earlier
        // lesson and is cleared; for a lesson already under way it is left alone, and the create
        // alarm, now in the past, fires straight away.
        if (stundenplandata != null) {

            //if the next notification time is still ahead -> cancel the current notification
            if (stundenplandata[2] > new Date().getTime())
                StundenplanReceiver.cancelAlarms(context);

            StundenplanReceiver.scheduleAlarms(context, stundenplandata);
        } else {
            //no upcoming lesson
            StundenplanReceiver.cancelAlarms(context);
        }
    }

    /**
     * Called from the end alarm; it skips both the preference check in scheduleNotifications and
     * the up-front cancel in scheduleNextStunde.
     */
    private static void rescheduleNextStunde(Context context) {
        scheduleAlarms(context, findNextStunde(context));
    }

    private static void cancelAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(createNotificationIntent(context, 0, 0));
            am.cancel(StundenplanReceiver.createCancelIntent(context));

            StundenplanJobIntentService.cancelStundenplan(context);
        }
    }

    private static PendingIntent createCancelIntent(Context context) {
        Intent intent = new Intent(context, StundenplanReceiver.class);
        intent.setAction(ACTION_CANCEL_STUNDENPLAN);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Walks forward from today for the first lesson with a subject whose reminder time or end time
     * is after now, skipping weekends and holidays, and gives up with null after 52 passes of the
     * loop.
     */
    private static long[] findNextStunde(Context context) {
        Log.i("Not", "getnextStunde");
        AppPreferences.ensureInitialized(context);
        DatabaseAccess.initIfNeeded(context);
        Calendar calendar = Calendar.getInstance();
        Calendar nextDate = Calendar.getInstance();
        int daysAdded = 0;
        while (true) {
            // Sunday maps to -1 and Saturday to 5, so Monday to Friday are 0 to 4.
            int dayOfWeek = nextDate.get(Calendar.DAY_OF_WEEK) - 2;
            if (dayOfWeek < 0 || dayOfWeek >= 5) {
                //on a weekend day, move on to Monday of the following week
                nextDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // A Sunday that starts the week already has that Monday ahead of it.
                if (dayOfWeek >= 5 || nextDate.getFirstDayOfWeek() != Calendar.SUNDAY)
                    nextDate.add(Calendar.WEEK_OF_YEAR, 1);
            }

            if (!DatabaseAccess.isHoliday(nextDate.getTime())) {
                // A week an odd distance from now takes the other half, as DatabaseAccess.getLessonText does.
                int week = (AppPreferences.alternatingWeekEnabled && MainActivity.weeksBetween(calendar, nextDate) % 2 != 0) ? (AppPreferences.alternatingWeek + 1) % 2 : AppPreferences.alternatingWeek;

                for (int i = 0; i < AppPreferences.lessonsPerDay; i++) {

                    // The timetable is indexed [weekday][lesson][week half]; slots are tried in
                    // order, so the earliest matching lesson of the day wins.
                    Lesson stunde = DatabaseAccess.getTimetable()[nextDate.get(Calendar.DAY_OF_WEEK) - 2][i][week];
                    if (stunde != null && stunde.getSubject() != null) {//if the lesson has a subject

                        int[] times = DatabaseAccess.parseLessonTimes(i);
                        Calendar nextStunde = Calendar.getInstance();
                        nextStunde.setTimeInMillis(nextDate.getTimeInMillis());
                        MainActivity.setToNoon(nextStunde);
                        nextStunde.set(Calendar.HOUR_OF_DAY, times[0]);//from hours
                        // Calendar is lenient by default, so a negative minute rolls back into the
                        // previous hour: a start of 8:05 with a 10-minute reminder sets minute -5
                        // and gives 7:55.
                        nextStunde.set(Calendar.MINUTE, (times[1] - AppPreferences.timetableReminderMinutes));//from minutes

                        Calendar nextStundeEnd = Calendar.getInstance();
                        nextStundeEnd.setTimeInMillis(nextDate.getTimeInMillis());
                        MainActivity.setToNoon(nextStundeEnd);
                        nextStundeEnd.set(Calendar.HOUR_OF_DAY, times[2]);//to hours
                        nextStundeEnd.set(Calendar.MINUTE, times[3]);//to minutes

                        // Testing the end as well returns a lesson already running, so
                        // rescheduling mid-lesson still shows its notification.
                        if (nextStunde.after(calendar) || nextStundeEnd.after(calendar)) {//if lesson (-minutes till start) hasn't started yet or is in progress
                            Log.i("Notification", "next Stunde: " + i + "; ab: " + AppPreferences.alternatingWeek);
                            return new long[]{(nextDate.get(Calendar.DAY_OF_WEEK) - 2), i, nextStunde.getTimeInMillis(), nextStundeEnd.getTimeInMillis()};
                        }

                    }
                }
            }

            //continue with next day
            if (daysAdded > 50)
                return null;

            // daysAdded counts passes, not calendar days, since weekend jumps move further ahead.
            nextDate.add(Calendar.DAY_OF_WEEK, 1); //add one day to calendar
            daysAdded++;
        }
    }


    /**
     * Runs when an alarm fires; it only enqueues work for StundenplanJobIntentService and, for the
     * end alarm, sets up the next lesson's alarms.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Notification", "StundenplanReceiver onReceive");
        String action = intent.getAction();
        if (action == null)
            return;

        if (ACTION_CREATE_STUNDENPLAN.equals(action)) {
            Log.i("Notification", "onReceive: create Stundenplan notification");
            final int tag = intent.getIntExtra(EXTRA_TAG, 0);
            final int stunde = intent.getIntExtra(EXTRA_STUNDE, 0);
            StundenplanJobIntentService.startStundenplan(context, tag, stunde);
        } else if (ACTION_CANCEL_STUNDENPLAN.equals(action)) {
            Log.i("Notification", "Stundenplan: cancel");
            StundenplanJobIntentService.cancelStundenplan(context);
            StundenplanReceiver.rescheduleNextStunde(context);
        }
    }


}
