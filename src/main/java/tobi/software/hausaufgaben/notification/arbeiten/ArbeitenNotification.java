/*
 * Builds the Arbeiten notifications for NotificationPoster: the overrides taking an Object cast it
 * to Arbeit and supply its notification id, whether it qualifies, its notify value and its entry
 * notification, alongside a group summary and, from API 26, the channel. Entries use channel
 * "arbeiten_channel" and, on Android N and newer, group "arbeiten_notifications" with summary id
 * 2. Silence, privacy and reminder days come from the static AppPreferences test settings.
 */
package tobi.software.hausaufgaben.notification.arbeiten;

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
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.NotificationPoster;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.arbeiten.DetailArbeitActivity;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class ArbeitenNotification extends NotificationPoster {

    public ArbeitenNotification(Context c) {
        super(c);
    }

    protected int getNotificationId(Arbeit arbeit) {
        // Entry ids are odd (id 3 gives 3 * 2 + 11 = 17) while homework entries get even ids, so
        // the two kinds do not overwrite each other, and for ids from 0 up they stay above the
        // summary ids 1 and 2; the long id is cast to int before doubling.
        return (int) arbeit.getId() * 2 + 11;
    }

    @Override
    protected Notification buildNotification(Object o, int which, int id) {
        return buildEntryNotification((Arbeit) o, which, id);
    }

    /**
     * @param arbeit The Arbeit for which to construct the data for the notification.
     * @return The Notification object to show.
     */
    protected Notification buildEntryNotification(Arbeit arbeit, int which, int id) {
        // The id of the channel.
        String id_channel = this.getChannelId();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, id_channel);

        // Icon
        notification.setSmallIcon(R.drawable.ic_done_24px);
        notification.setColor(arbeit.getSubject().getColor());

        // General Notification
        notification.setShowWhen(false);
        notification.setAutoCancel(true);
        // Zero-padding keeps day counts in numeric order as text: which 7 gives "07Math", sorted
        // before "14Math", whereas an unpadded "7" would sort after "14".
        notification.setSortKey(String.format(Locale.US, "%02d", which) +arbeit.getSubject().getName());

        // Before N there is no bundling, so each entry sets its own priority and sound; from N on
        // entries are grouped and GROUP_ALERT_SUMMARY leaves alerting to the summary from
        // buildSummary.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notification.setPriority(NotificationCompat.PRIORITY_HIGH);
            if(!AppPreferences.testNotificationsSilent){
                notification.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
        }else{
            notification.setGroup("arbeiten_notifications");
            notification.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }

        notification.setContentTitle(arbeit.getSubject().getName());
        notification.setContentText(arbeit.getTitle());
        notification.setSubText(String.format(Locale.getDefault(), getString(R.string.notification_faellig_in), which));

        // Public unless the notifications are set to private
        if(!AppPreferences.testNotificationsPrivate) {
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        // PendingIntent for the Specific Arbeit
        Intent detailsIntent = new Intent(this, DetailArbeitActivity.class);
        detailsIntent.setAction(String.valueOf(arbeit.getId())); // action is included to uniquely identify the intent
        detailsIntent.putExtra("id", arbeit.getId());

        // The manifest parent stack goes in before the detail intent, so Back from the detail
        // screen leads to its parent; since every entry uses request code 0 with
        // FLAG_UPDATE_CURRENT, only the per-id action keeps their PendingIntents apart.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DetailArbeitActivity.class);
        stackBuilder.addNextIntent(detailsIntent);

        //Create the PendingIntent and add to Notification Builder
        PendingIntent detailPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(detailPendingIntent);

        return notification.build();
    }

    @Override
    protected String getChannelId() {
        return "arbeiten_channel";
    }

    @Override
    protected boolean isActive(int day) {
        boolean[] days = AppPreferences.testReminderDays;
        // Maps day counts 1, 2, 7 and 14 to the four reminder switches in order, reading a slot
        // only when its day matches: day 7 reads days[2] alone, and any other count is inactive.
        return (day == 1 && days[0]) || (day == 2 && days[1]) || (day == 7 && days[2]) || (day == 14 && days[3]);
    }

    @Override
    protected int getSummaryId() {
        return 2;
    }

    @Override
    protected int getNotificationIdFor(Object o) {
        // Passing anything but an Arbeit to these Object adapters throws ClassCastException.
        return getNotificationId((Arbeit) o);
    }

    @Override
    protected Notification buildSummary(int count) {
        Log.i("Notification", "create Arbeiten Summary");
        // The id of the channel.
        String id_channel = this.getChannelId();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, id_channel);

        // Icon
        notification.setSmallIcon(R.drawable.ic_done_24px);
        notification.setColor(getResources().getColor(R.color.colorPrimary));

        // Summary
        notification.setGroup("arbeiten_notifications");
        notification.setGroupSummary(true);
        notification.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        notification.setAutoCancel(true);
        // Priority and sound are set here on every API level, since on N and newer the summary is
        // the group member that alerts.
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        if(!AppPreferences.testNotificationsSilent){
            notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        // Public unless the notifications are set to private
        if(!AppPreferences.testNotificationsPrivate) {
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        notification.setSubText(String.format(Locale.getDefault(), getString(R.string.notification_arbeiten_anzahl), count));

        return notification.build();
    }

    protected boolean isNotifiable(Arbeit arbeit) {
        // Only tests whose checked flag is set qualify.
        return arbeit.isChecked();
    }

    protected int getNotifyTime(Arbeit arbeit) {
        int[] next = MainActivity.findNextMatchingDayMillis(Calendar.getInstance(), arbeit.getDate(), 20);
        // findNextMatchingDayMillis receives now, the test date and 20; its first result is
        // returned only when its second is positive, otherwise -1.
        return next[1] > 0 ? next[0] : -1;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected NotificationChannel buildChannel() {
        String channel_name = getString(R.string.arbeit_channel_name);
        String channel_description = getString(R.string.arbeit_channel_description);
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
    protected boolean isNotifiableFor(Object o) {
        return isNotifiable((Arbeit) o);
    }

    @Override
    protected int getNotifyTimeFor(Object o) {
        return getNotifyTime((Arbeit) o);
    }
}
