/*
 * Runs the homework notification pass as background work: start() enqueues a tagged Intent under
 * job id 1000, and onHandleWork checks the tag, loads preferences and the database, keeps the
 * Homework entries of the homework list and hands them to HausaufgabenNotification to post.
 */
package tobi.software.hausaufgaben.notification.hausaufgaben;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.preferences.AppPreferences;

/**
 * A service to create notifications in the background.
 */
public class HausaufgabenJobIntentService extends JobIntentService {

    /**
     * Enqueues a one-shot job that creates the Homework notifications.
     */
    public static void start(Context c) {
        Intent i = new Intent(c, HausaufgabenJobIntentService.class);
        i.setAction("ACTION_START_HAUSAUFGABEN_SERVICE");
        HausaufgabenJobIntentService.enqueue(c, i);
    }

    private static void enqueue(Context c, Intent i) {
        // Job id 1000 differs from the 1001 of the test service, as JobIntentService expects a
        // distinct id per service class.
        enqueueWork(c, HausaufgabenJobIntentService.class, 1000, i);
    }

    private void postNotifications(Context c) {
        // Both are set up here because the job reads them and can be started by the alarm
        // broadcast alone.
        AppPreferences.ensureInitialized(c);
        DatabaseAccess.initIfNeeded(c);

        // Post the notifications
        HausaufgabenNotification hausaufgabenNotification = new HausaufgabenNotification(c);
        List<ListItem> items = DatabaseAccess.getHomeworks();
        // A null list posts nothing; an empty one still reaches postNotifications with no entries.
        if (items != null) {
            // Add homeworks
            ArrayList<Homework> homeworks = new ArrayList<>();
            for (ListItem item : items) {
                // Only Homework instances are kept, since HausaufgabenNotification casts every
                // entry to Homework.
                if (item instanceof Homework) {
                    homeworks.add((Homework) item);
                }
            }

            // Post notifications for the collected Homeworks
            hausaufgabenNotification.postNotifications(homeworks);
        }
    }

    @Override
    protected void onHandleWork(Intent i) {
        Log.i("Notification", "HausaufgabenJobService: onHandleIntent, started handling a notification event");
        try {
            String action = i.getAction();
            if (action != null && "ACTION_START_HAUSAUFGABEN_SERVICE".equals(action)) {
                Log.i("Notification", "HausaufgabenJobService: create");
                postNotifications(this);
            }
        } catch (Exception e) {
            // Any exception ends the run with only its message logged.
            Log.i("NotificationError", "HausaufgabenJobService\n" + e.getMessage());
        }
    }
}
