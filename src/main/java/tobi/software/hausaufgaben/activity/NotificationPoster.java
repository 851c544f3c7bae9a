package tobi.software.hausaufgaben.activity;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Posts the notifications of one kind (homework, tests, timetable) on its own channel. Subclasses
 * build the notifications and decide which items are due; this class does the posting.
 *
 * @param <T> the kind of item one notification is built for
 */
public abstract class NotificationPoster<T> extends ContextWrapper {

    public NotificationPoster(Context base) {
        super(base);
    }

    /**
     * Channels exist from Android O on; before that this does nothing.
     */
    public void registerChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(buildChannel());
        }
    }

    /**
     * Posts one notification for every item that is notifiable and visible and whose day
     * (getNotifyTimeFor, -1 when not due soon) is active. The items are posted in the order of
     * getSortKey. If any was posted and the subclass has a summary, the summary follows.
     */
    public void postNotifications(List<T> items) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        List<T> sorted = new ArrayList<>(items);
        Collections.sort(sorted, (a, b) -> Integer.compare(getSortKey(a), getSortKey(b)));

        int count = 0;
        for (T item : sorted) {
            int day = getNotifyTimeFor(item);
            if (isNotifiableFor(item) && isVisible(item) && day >= 0 && isActive(day)) {
                int id = getNotificationIdFor(item);
                Notification notification = buildNotification(item, day, id);
                if (notification != null) {
                    notificationManager.notify(id, notification);
                    count++;
                }
            }
        }

        if (count > 0 && getSummaryId() >= 0) {
            Notification summary = buildSummary(count);
            if (summary != null)
                notificationManager.notify(getSummaryId(), summary);
        }
    }

    /**
     * Posts the notification of a single item under getNotificationIdFor(item), without a summary.
     */
    public void postNotification(T item) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null && isVisible(item)) {
            int id = getNotificationIdFor(item);
            Notification notification = buildNotification(item, getPriority(item), id);
            if (notification != null)
                notificationManager.notify(id, notification);
        }
    }

    protected abstract String getChannelId();

    @TargetApi(Build.VERSION_CODES.O)
    protected abstract NotificationChannel buildChannel();

    /**
     * Whether notifications are wanted for an item due in the given number of days.
     */
    protected abstract boolean isActive(int day);

    /**
     * The id of the group summary, or a negative value for no summary.
     */
    protected abstract int getSummaryId();

    protected abstract Notification buildSummary(int count);

    /**
     * @param which the days until the item is due (postNotifications) or its priority
     *              (postNotification)
     * @param id    the id the notification is posted under
     * @return the notification, or null to post nothing
     */
    protected abstract Notification buildNotification(T item, int which, int id);

    protected int getNotificationIdFor(T item) {
        return 0;
    }

    protected boolean isNotifiableFor(T item) {
        return true;
    }

    protected int getNotifyTimeFor(T item) {
        return 0;
    }

    protected boolean isVisible(T item) {
        return true;
    }

    protected int getPriority(T item) {
        return 0;
    }

    protected int getSortKey(T item) {
        return 0;
    }
}
