/*
 * Runs timetable notification work in the background: the static helpers enqueue either a start
 * request, carrying a weekday index and a lesson index, or a cancel request, and onHandleWork
 * picks the branch by intent action. A start request loads settings and the database, looks up the
 * lesson's times and the lesson for the right half of an alternating timetable, and hands both to
 * StundenplanNotificationHelper to post. A cancel request asks the same helper to remove the
 * notification, and errors are logged and dropped.
 */
package tobi.software.hausaufgaben.notification.stundenplan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.Calendar;

import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.stundenplan.Lesson;

public class StundenplanJobIntentService extends JobIntentService {

    private static final String ACTION_START_STUNDENPLAN = "ACTION_START_STUNDENPLAN_SERVICE";
    private static final String ACTION_CANCEL_STUNDENPLAN = "ACTION_START_STUNDENPLAN_CANCEL_SERVICE";

    private static final String EXTRA_TAG = "stundenplanjobintentservice.extra.tag";
    private static final String EXTRA_STUNDE = "stundenplanjobintentservice.extra.stunde";


    /**
     * Enqueues removal of the timetable notification; StundenplanReceiver calls it at lesson end
     * and whenever it clears its alarms.
     */
    public static void cancelStundenplan(Context context) {
        Intent intent = new Intent(context, StundenplanJobIntentService.class);
        intent.setAction(ACTION_CANCEL_STUNDENPLAN);
        enqueue(context, intent);
    }

    /**
     * tag is a weekday index with Monday as 0 and stunde a lesson index within the day;
     * onHandleWork reads both back.
     */
    public static void startStundenplan(Context context, int tag, int stunde) {
        Intent intent = new Intent(context, StundenplanJobIntentService.class);
        intent.setAction(ACTION_START_STUNDENPLAN);
        intent.putExtra(StundenplanJobIntentService.EXTRA_TAG, tag);
        intent.putExtra(StundenplanJobIntentService.EXTRA_STUNDE, stunde);

        enqueue(context, intent);
    }


    /**
     * Every request uses job ID 1002, since JobIntentService expects one fixed ID for all work
     * given to the same class.
     */
    private static void enqueue(Context context, Intent intent) {
        enqueueWork(context, StundenplanJobIntentService.class, 1002, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i("Notification", "StundenplanJobService: onHandleIntent, started handling a notification event");

        try {
            String action = intent.getAction();
            if (action != null && ACTION_START_STUNDENPLAN.equals(action)) {
                Log.i("Notification", "StundenplanJobService: create");
                // A missing extra falls back to 0, the first lesson on Monday.
                final int tag = intent.getIntExtra(EXTRA_TAG, 0);
                final int stunde = intent.getIntExtra(EXTRA_STUNDE, 0);
                showNotification(this, tag, stunde);
            } else if (action != null && ACTION_CANCEL_STUNDENPLAN.equals(action)) {
                Log.i("Notification", "StundenplanJobService: cancel");
                cancelNotification();
            }
        } catch (Exception e) {
            // Any exception, such as an index outside the timetable arrays, is only logged, so
            // that request ends without a notification.
            Log.i("NotificationError", "StundenplanJobService\n" + e.getMessage());
        }
    }

    private void showNotification(Context context, int tag, int stunde) {
        AppPreferences.ensureInitialized(context);
        DatabaseAccess.initIfNeeded(context);
        Lesson uebergabeStunde = null;
        String[] uebergabeStundeTime = null;

        // A lesson index at or past lessonsPerDay leaves both the lesson and its times null, which
        // buildNotification answers with no notification.
        if (stunde < AppPreferences.lessonsPerDay) {
            String[][] lessonTimes = DatabaseAccess.getLessonTimes();
            Lesson[][][] timetable = DatabaseAccess.getTimetable();

            if (lessonTimes != null)
                uebergabeStundeTime = lessonTimes[stunde];

            // The lesson is on the next day with weekday index tag, which may lie in a later week;
            // a week an odd distance from now takes the other half, as DatabaseAccess.getLessonText does.
            Calendar day = Calendar.getInstance();
            // Day-of-week values start with Sunday as 1, so subtracting 2 maps Monday to 0 like
            // tag; on a Wednesday (2) with tag 0 this adds (0 - 2 + 7) % 7 = 5 days, and a tag
            // equal to today adds 0.
            day.add(Calendar.DATE, (tag - (day.get(Calendar.DAY_OF_WEEK) - 2) + 7) % 7);
            int weeksAhead = MainActivity.weeksBetween(Calendar.getInstance(), day);

            // Only the first cell is checked before indexing [tag][stunde][week]; with alternating
            // weeks on and an odd weeksAhead, (alternatingWeek + 1) % 2 turns half 1 into 0 and 0
            // into 1.
            if (timetable != null && timetable[0] != null && timetable[0][0] != null)
                uebergabeStunde = timetable[tag][stunde][(AppPreferences.alternatingWeekEnabled && weeksAhead % 2 != 0) ? (AppPreferences.alternatingWeek + 1) % 2 : AppPreferences.alternatingWeek];
        }


        StundenplanNotificationHelper helper = new StundenplanNotificationHelper(this);
        StundenplanNotificationData notificationData = new StundenplanNotificationData(uebergabeStunde, uebergabeStundeTime);
        helper.postNotification(notificationData);
    }

    private void cancelNotification() {
        StundenplanNotificationHelper helper = new StundenplanNotificationHelper(this);
        helper.cancelNotification();
    }

}
