/*
 * Builds the homework notifications for NotificationPoster: the overrides taking an Object cast it
 * to Homework and supply its notification id, whether it qualifies, its notify value and an entry
 * notification with a done button, alongside a group summary and, from API 26, the channel.
 * Entries use channel "hausaufgaben_channel" and, on Android N and newer, group
 * "hausaufgaben_notifications" with summary id 1. The done button targets HausaufgabenReceiver;
 * silence, privacy and reminder days come from the static AppPreferences homework settings.
 */
package tobi.software.hausaufgaben.notification.hausaufgaben;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Calendar;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.NotificationPoster;
import tobi.software.hausaufgaben.hausaufgaben.DetailHausaufgabenActivity;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class HausaufgabenNotification extends NotificationPoster {

    public HausaufgabenNotification(Context c) { super(c); }

    protected int getNotificationId(Homework h) {
        // Entry ids are even (id 3 gives 3 * 2 + 10 = 16) while test entries get odd ids, so the
        // two kinds do not collide, and for ids from 0 up they stay above the summary ids 1 and 2;
        // the long id is cast to int before doubling.
        return (int) h.getId() * 2 + 10;
    }

    @Override
    protected Notification buildNotification(Object o, int daysLeft, int id) {
        return buildEntryNotification((Homework) o, daysLeft, id);
    }

    /**
     * @param h The Homework for which to construct the data for the notification.
     * @return The Notification object to show.
     */
    protected Notification buildEntryNotification(Homework h, int daysLeft, int id) {
        // The id of the channel.
        String id_channel = this.getChannelId();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, id_channel);

        // Icon
        notification.setSmallIcon(R.drawable.ic_done_24px);
        notification.setColor(h.getSubject().getColor());

        // General Notification
        notification.setShowWhen(false);
        notification.setAutoCancel(true);
        // daysLeft is prepended unpadded, e.g. 2 and "Math" give "2Math"; single-digit counts sort
        // in numeric order as text.
        notification.setSortKey(daysLeft + h.getSubject().getName());

        // Before N there is no bundling, so each entry sets its own priority and sound; from N on
        // entries are grouped and GROUP_ALERT_SUMMARY leaves alerting to the summary from
        // buildSummary.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notification.setPriority(NotificationCompat.PRIORITY_HIGH);
            if(!AppPreferences.homeworkNotificationsSilent){
                notification.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
        }else{
            notification.setGroup("hausaufgaben_notifications");
            notification.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }
        // Public unless the notifications are set to private
        if(!AppPreferences.homeworkNotificationsPrivate) {
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        notification.setContentTitle(h.getSubject().getName());
        notification.setContentText(h.getTitle());
        notification.setSubText(String.format(Locale.getDefault(), getString(R.string.in_x_tagen_faellig), daysLeft));
        // The button sends the homework id and this notification's id to HausaufgabenReceiver,
        // which marks the homework done and cancels this entry.
        notification.addAction(R.drawable.ic_check_24px, getString(R.string.gemacht), HausaufgabenReceiver.createCheckIntent(this, h.getId(), id));

        // PendingIntent for the Specific Hausaufgabe
        Intent detailsIntent = new Intent(this, DetailHausaufgabenActivity.class);
        // Every entry uses request code 0 with FLAG_UPDATE_CURRENT, so without a per-id action
        // their intents would count as equal and one PendingIntent's extras would serve all
        // entries.
        detailsIntent.setAction(String.valueOf(h.getId())); // action is included to uniquely identify the intent
        detailsIntent.putExtra("id", h.getId());

        // Give first intent to go back that mainscreen
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The manifest parent stack goes in before the detail intent, so Back from the detail
        // screen leads to its parent.
        stackBuilder.addParentStack(DetailHausaufgabenActivity.class);
        stackBuilder.addNextIntent(detailsIntent);

        //Create the PendingIntent and add to Notification Builder
        PendingIntent detailPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(detailPendingIntent);

        return notification.build();
    }

    @Override
    protected String getChannelId() {
        return "hausaufgaben_channel";
    }

    @Override
    protected boolean isActive(int day) {
        boolean[] days = AppPreferences.homeworkReminderDays;
        // Day counts 1 to 4 map to the four reminder switches in order, reading a slot only when
        // its day matches: day 3 reads days[2] alone, and any other count is inactive.
        return (day == 1 && days[0]) || (day == 2 && days[1]) || (day == 3 && days[2]) || (day == 4 && days[3]);
    }

    @Override
    protected int getSummaryId() {
        return 1;
    }

    @Override
    protected int getNotificationIdFor(Object o) {
        // Passing anything but a Homework to these Object adapters throws ClassCastException.
        return getNotificationId((Homework) o);
    }

    @Override
    protected Notification buildSummary(int count) {
        // The id of the channel.
        String id_channel = this.getChannelId();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, id_channel);

        // Icon
        notification.setSmallIcon(R.drawable.ic_done_24px);
        notification.setColor(getResources().getColor(R.color.colorPrimary));

        // Summary
        notification.setGroup("hausaufgaben_notifications");
        notification.setGroupSummary(true);
        notification.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        notification.setAutoCancel(true);
        // Priority and sound are set here on every API level, since on N and newer the summary is
        // the group member that alerts.
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        if(!AppPreferences.homeworkNotificationsSilent){
            notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        // Public unless the notifications are set to private
        if(!AppPreferences.homeworkNotificationsPrivate) {
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        notification.setSubText(String.format(Locale.getDefault(), getString(R.string.x_hausaufgaben), count));
        return notification.build();
    }

    /**
     * Sticky homework never qualifies, even when marked as a reminder.
     */
    protected boolean isNotifiable(Homework h) {
        // Only show notification if homework was made a reminder
        return !h.isSticky() && h.isReminder();
    }

    protected int getNotifyTime(Homework h) {
        int[] next = MainActivity.findNextMatchingDayMillis(Calendar.getInstance(),  h.getDueDate(), 5);
        // findNextMatchingDayMillis receives now, the due date and 5; its first result is returned
        // only when its second is positive, otherwise -1.
        return next[1] > 0 ? next[0] : -1;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected NotificationChannel buildChannel() {
        String channel_name = getString(R.string.hausaufgaben_channel_name);
        String channel_description = getString(R.string.hausaufgaben_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(getChannelId(), channel_name, importance);
        channel.setDescription(channel_description);
        channel.enableLights(true);
        channel.setLightColor(getColor(R.color.colorPrimary));
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);

        return channel;
    }

    @Override
    protected boolean isNotifiableFor(Object o) { return isNotifiable((Homework) o); }

    @Override
    protected int getNotifyTimeFor(Object o) { return getNotifyTime((Homework) o); }
}
