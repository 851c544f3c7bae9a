/*
 * Builds and cancels the ongoing timetable notification for one lesson, as the NotificationPoster
 * subclass that StundenplanJobIntentService uses. buildNotification turns the lesson and its times
 * into a notification whose sound, lock-screen visibility, priority and tap target follow the
 * timetable settings in AppPreferences, and buildChannel describes the channel it is posted on.
 * The other overrides return fixed values: every item is visible and active, and buildSummary
 * returns none.
 */
package tobi.software.hausaufgaben.notification.stundenplan;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.NotificationPoster;
import tobi.software.hausaufgaben.faecher.DetailFachActivity;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class StundenplanNotificationHelper extends NotificationPoster<StundenplanNotificationData> {

    public StundenplanNotificationHelper(Context context) {
        super(context);
    }

    @Override
    protected String getChannelId() {
        return "stundenplan_channel";
    }

    @Override
    protected boolean isActive(int flags) {
        return true;
    }

    @Override
    protected boolean isVisible(StundenplanNotificationData item) {
        return true;
    }

    @Override
    protected int getPriority(StundenplanNotificationData item) {
        return 0;
    }

    @Override
    protected int getSortKey(StundenplanNotificationData item) {
        return 0;
    }

    @Override
    protected int getSummaryId() {
        return -1;
    }

    @Override
    protected Notification buildSummary(int flags) {
        return null;
    }

    @Override
    protected Notification buildNotification(StundenplanNotificationData data, int priority, int flags) {
        // Any missing piece, including a lesson without a subject, falls through to the null
        // return; the title joins the times and subject name, so start "08:00" and end "08:45"
        // give "08:00 - 08:45  " followed by the name.
        if (data != null && data.stunde != null && data.stunde.getSubject() != null && data.times != null) {
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, getChannelId())
                            .setSmallIcon(R.drawable.ic_stundenplan)
                            .setColor(data.stunde.getSubject().getColor())
                            .setShowWhen(true)
                            .setOngoing(true)
                            .setContentTitle(data.times[0] + " - " + data.times[1] + "  " + data.stunde.getSubject().getName());

            //detailtext
            int multipleValues = 0;
            String details = "";
            // Detail and teacher are joined with " - " only when both are non-empty: "Room 4" and
            // "T" give "Room 4 - T", a teacher alone gives just "T", and neither leaves an empty
            // text.
            if (data.stunde.getDetail() != null && !data.stunde.getDetail().equals("")) {
                details += data.stunde.getDetail();
                multipleValues = 1;
            }
            if (data.stunde.getSubject().getTeacher() != null && !data.stunde.getSubject().getTeacher().equals("")) {
                if (multipleValues == 1)
                    details += " - ";
                details += data.stunde.getSubject().getTeacher();
            }
            builder.setContentText(details);//detail text

            // Lock-screen visibility is set to public only when the private option is off;
            // otherwise the builder keeps its default.
            if (!AppPreferences.timetableNotificationsPrivate)
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);


            if (!AppPreferences.timetableNotificationsSilent)
                builder.setDefaults(Notification.DEFAULT_ALL);

            // PRIORITY_MIN keeps the icon out of the status bar on versions before API 26, which
            // is how the show-icon option takes effect there.
            if (AppPreferences.timetableNotificationsShowIcon)
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            else
                builder.setPriority(Notification.PRIORITY_MIN);


            final PendingIntent contentIntent;
            if (AppPreferences.timetableNotificationsOpenTimetable) {//open Stundenplan MainActivity.class
                Intent intent = new Intent(this, MainActivity.class);
                // FLAG_UPDATE_CURRENT with request code 0 makes a reused PendingIntent carry the
                // newest extras.
                intent.putExtra("start_page", 2);//page id
                contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {//open DetailFachActivity.class
                Intent intent = new Intent(this, DetailFachActivity.class);
                intent.putExtra("id", data.stunde.getSubject().getId());

                // Building the back stack from DetailFachActivity's declared parents makes Back
                // from the subject screen lead into the app instead of out of it.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(DetailFachActivity.class);
                stackBuilder.addNextIntent(intent);
                contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.setContentIntent(contentIntent);

            return builder.build();
        }
        return null;
    }

    /**
     * The channel has low importance with lights, vibration and badge off; on API 26 and later
     * these channel settings govern its notifications in place of the priority and defaults set in
     * buildNotification.
     */
    @Override
    @TargetApi(26)
    protected NotificationChannel buildChannel() {
        final String channelName = getString(R.string.stundenplan_channel_name);
        final String channelDescription = getString(R.string.stundenplan_channel_description);
        final NotificationChannel channel =
                new NotificationChannel(getChannelId(), channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(channelDescription);
        channel.enableLights(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(false);
        return channel;
    }

    public void cancelNotification() {
        // Removes the notification posted with ID 0 and no tag; if the manager is unavailable
        // nothing happens.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null)
            notificationManager.cancel(0);
    }

}
