/*
 * Robolectric tests that drive the reminder path end to end. Preferences switch reminders on, then
 * the app start or a boot broadcast schedules alarms in the shadow AlarmManager. The helpers find
 * an alarm by receiver class and action, fire it, check that its receiver queued a job under the
 * expected id, and then run the service's onHandleWork themselves. Each test then reads the posted
 * notifications back from the shadow NotificationManager by id, where homework ids are id*2+10,
 * test ids are id*2+11, the two summaries are 1 and 2, and the lesson notification is 0.
 */
package tobi.software.hausaufgaben.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.notification.arbeiten.ArbeitenJobIntentService;
import tobi.software.hausaufgaben.notification.hausaufgaben.HausaufgabenJobIntentService;
import tobi.software.hausaufgaben.notification.hausaufgaben.HausaufgabenReceiver;
import tobi.software.hausaufgaben.notification.stundenplan.StundenplanJobIntentService;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/** Reminders: alarms scheduled from the settings fire, and the jobs post what is due. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Application context for every helper; system services fetched from it are the shadowed ones
     * the assertions inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Turns on the master switch and all three reminder kinds, and picks slots "0" and "1" for
     * tests. apply updates the in-memory preferences at once, so later reads see the values.
     */
    private void switchNotificationsOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications", true)
                .putBoolean("notifications_hausaufgaben", true)
                .putBoolean("notifications_arbeiten", true)
                .putBoolean("notifications_stundenplan", true)
                .putStringSet("notifications_arbeiten_wann", new HashSet<>(Arrays.asList("0", "1")))
                .apply();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Both the receiver class name and the action of the intent saved in the PendingIntent must
     * match. Returns the first match, or null when nothing is scheduled, which the cancellation
     * check relies on.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (receiver.getName().equals(intent.getComponent().getClassName()) && action.equals(intent.getAction()))
                return alarm;
        }
        return null;
    }

    /** Fires the alarm as the system does and runs the job its receiver enqueued. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm, int jobId, Class<? extends JobIntentService> service, Intent work) throws Exception {
        // fireAlarm sends the pending broadcast, and idling the main looper lets the receiver's
        // onReceive run and enqueue its work.
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job under jobId shows the receiver enqueued work with that id; the job itself
        // is never run by the scheduler here.
        assertNotNull(jobs.getPendingJob(jobId));
        // A fresh service instance runs the work instead. onHandleWork is protected, so it is
        // called through reflection with the intent the caller built, not with the intent that was
        // enqueued.
        JobIntentService instance = Robolectric.buildService(service).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(instance, work);
    }

    /**
     * Noon of the day that lies the given number of days ahead, e.g. inDays(1) is tomorrow at
     * 12:00.
     */
    private static long inDays(int days) {
        Calendar day = MainActivity.setToNoon(Calendar.getInstance());
        day.add(Calendar.DATE, days);
        return day.getTimeInMillis();
    }

    @Test
    public void postsHomeworkTestAndLessonReminders() throws Exception {
        switchNotificationsOn();
        MainActivity activity = StartTest.startApp();
        long math = DatabaseAccess.addSubject("Mathe", "Frau Berg", new String[]{"R12"}, 0xff3366cc, new int[]{1, 1});
        DatabaseAccess.addHomework("Seite 12", "", math, false, inDays(1), true);
        // This homework has no reminder, so it must not be posted; the count of two below depends
        // on it.
        DatabaseAccess.addHomework("Ohne Erinnerung", "", math, false, inDays(1), false);
        DatabaseAccess.addTest("Brüche", "", math, inDays(2), true);
        // Puts the subject in lesson 0 of days 0 to 4 for both week indices, 0 and 1.
        for (int day = 0; day < 5; day++)
            for (int week = 0; week < 2; week++)
                DatabaseAccess.setTimetableEntry(day, 0, week, new Lesson(DatabaseAccess.getSubjectById(math), 0));
        DatabaseAccess.setLessonTimes(0, new String[]{"0:01", "23:59"});
        // Sets up the alarms from the preferences written above.
        StartNotificationServiceReceiver.start(activity);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        fire(alarmFor(HausaufgabenReceiver.class, "ACTION_CREATE_HAUSAUFGABEN_NOTIFICATION"), 1000,
                HausaufgabenJobIntentService.class, new Intent("ACTION_START_HAUSAUFGABEN_SERVICE"));
        // The id is derived from the last reminder homework found. For example, homework id 1
        // gives notification 12: id*2+10 is always even, and the test ids, id*2+11, are always
        // odd, so the two never collide.
        long homeworkId = -1;
        for (Object item : DatabaseAccess.getHomeworks())
            if (item instanceof Homework && ((Homework) item).isReminder())
                homeworkId = ((Homework) item).getId() * 2 + 10;
        Notification posted = notifications.getNotification((int) homeworkId);
        assertNotNull(posted);
        assertEquals("Mathe", shadowOf(posted).getContentTitle().toString());
        assertEquals("Seite 12", shadowOf(posted).getContentText().toString());
        // Id 1 is the homework summary.
        assertNotNull(notifications.getNotification(1));
        // Only the homework with a reminder, plus the summary.
        assertEquals(1 + 1, notifications.size());
        // Its "done" action marks that homework done and removes the entry.
        posted.actions[0].actionIntent.send();
        // Lets the broadcast sent by the action run before the notification and database are
        // checked.
        ShadowLooper.idleMainLooper();
        assertNull(notifications.getNotification((int) homeworkId));
        for (Object item : DatabaseAccess.getHomeworks())
            if (item instanceof Homework && ((Homework) item).isReminder())
                assertTrue(((Homework) item).isSticky());

        fire(alarmFor(tobi.software.hausaufgaben.notification.arbeiten.ArbeitenReceiver.class, "ACTION_CREATE_ARBEITEN_NOTIFICATION"), 1001,
                ArbeitenJobIntentService.class, new Intent("ACTION_START_ARBEITEN_SERVICE"));
        // The only stored test, so index 0.
        long testId = DatabaseAccess.getTests().get(0).getId();
        assertNotNull(notifications.getNotification((int) testId * 2 + 11));
        // Id 2 is the test summary.
        assertNotNull(notifications.getNotification(2));

        ShadowAlarmManager.ScheduledAlarm lesson = alarmFor(tobi.software.hausaufgaben.notification.stundenplan.StundenplanReceiver.class, "ACTION_CREATE_STUNDENPLAN_NOTIFICATION");
        // The receiver's extras are copied under the service's keys, because fire hands the job
        // the test's own intent rather than forwarding the alarm's.
        Intent alarmIntent = shadowOf(lesson.operation).getSavedIntent();
        fire(lesson, 1002, StundenplanJobIntentService.class, new Intent("ACTION_START_STUNDENPLAN_SERVICE")
                .putExtra("stundenplanjobintentservice.extra.tag", alarmIntent.getIntExtra("stundenplanreceiver.extra.tag", -1))
                .putExtra("stundenplanjobintentservice.extra.stunde", alarmIntent.getIntExtra("stundenplanreceiver.extra.stunde", -1)));
        // The lesson reminder is posted under id 0.
        Notification lessonNotification = notifications.getNotification(0);
        assertNotNull(lessonNotification);
        assertTrue(shadowOf(lessonNotification).getContentTitle().toString().endsWith("Mathe"));
        // Content text joins the room and the teacher with " - ".
        assertEquals("R12 - Frau Berg", shadowOf(lessonNotification).getContentText().toString());
    }

    @Test
    public void schedulesAtTheReminderTimeAndCancelsWhenSwitchedOff() {
        switchNotificationsOn();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("notifications_hausaufgaben_reminder_time", "0:00").apply();
        MainActivity activity = StartTest.startApp();
        // Scheduled by the app start, with the reminder time set to 0:00 beforehand.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(HausaufgabenReceiver.class, "ACTION_CREATE_HAUSAUFGABEN_NOTIFICATION");
        // 0:00 has passed today, so the first reminder is tomorrow at 0:00, then daily.
        Calendar expected = MainActivity.setToNoon(Calendar.getInstance());
        // Starting from noon and setting only the hour keeps the minutes and seconds as setToNoon
        // left them.
        expected.add(Calendar.DATE, 1);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // Switched off in the settings: back in the app the alarm is gone.
        StartTest.tapDrawer(activity, tobi.software.hausaufgaben.R.id.dra_einstellungen);
        // The settings intent is taken so a result can be returned to it.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_hausaufgaben", false).apply();
        // Delivering RESULT_OK to MainActivity stands in for leaving the settings; the alarm must
        // be gone afterwards.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertNull(alarmFor(HausaufgabenReceiver.class, "ACTION_CREATE_HAUSAUFGABEN_NOTIFICATION"));

        // After a reboot the receiver sets the alarms up again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_hausaufgaben", true).apply();
        // Reloads AppPreferences before the boot broadcast, so onReceive runs after the preference
        // is switched back on.
        AppPreferences.reload(false);
        // onReceive is called directly with BOOT_COMPLETED instead of sending a broadcast.
        new StartNotificationServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarmFor(HausaufgabenReceiver.class, "ACTION_CREATE_HAUSAUFGABEN_NOTIFICATION"));
    }

    @Test
    public void remindsOnlyOnTheChosenDaysBefore() {
        // Only slot "2" is chosen; no switch is set, because this test posts directly without
        // alarms.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("notifications_hausaufgaben_wann", new HashSet<>(Arrays.asList("2"))).apply();
        MainActivity activity = StartTest.startApp();
        long math = DatabaseAccess.addSubject("Mathe", "", new String[0], 0xff3366cc, new int[]{1, 1});
        DatabaseAccess.addHomework("in einem Tag", "", math, false, inDays(1), true);
        DatabaseAccess.addHomework("in drei Tagen", "", math, false, inDays(3), true);
        java.util.ArrayList<Homework> homeworks = new java.util.ArrayList<>();
        for (Object item : DatabaseAccess.getHomeworks())
            if (item instanceof Homework)
                homeworks.add((Homework) item);
        // Calls postNotifications straight away, with no alarm or job involved.
        new tobi.software.hausaufgaben.notification.hausaufgaben.HausaufgabenNotification(activity).postNotifications(homeworks);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Slot "2" is three days before: only that homework and the summary are posted.
        assertEquals(2, notifications.size());
        // A notification must exist exactly when the title is "in drei Tagen": assertEquals
        // compares the two booleans.
        for (Homework homework : homeworks)
            assertEquals(homework.getTitle().equals("in drei Tagen"), notifications.getNotification((int) homework.getId() * 2 + 10) != null);
    }
}
