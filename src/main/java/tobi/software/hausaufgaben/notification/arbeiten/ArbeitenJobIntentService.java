/*
 * Runs the Arbeiten notification pass as background work: start() tags an Intent and enqueues it
 * under a fixed job id, and onHandleWork checks that tag before loading preferences and the
 * database and handing the tests to ArbeitenNotification.
 */
package tobi.software.hausaufgaben.notification.arbeiten;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.preferences.AppPreferences;

/**
 * A service to create notifications in the background.
 */
public class ArbeitenJobIntentService extends JobIntentService {

    /**
     * Enqueues a one-shot job that creates the Arbeiten notifications.
     */
    public static void start(Context c) {
        Intent i = new Intent(c, ArbeitenJobIntentService.class);
        i.setAction("ACTION_START_ARBEITEN_SERVICE");
        enqueue(c, i);
    }

    private static void enqueue(Context c, Intent i) {
        // Job id 1001 differs from the 1000 of the homework service, as JobIntentService expects a
        // distinct id per service class.
        enqueueWork(c, ArbeitenJobIntentService.class, 1001, i);
    }

    private void createNotifications(Context c) {
        // Both are set up here because the job reads them and can be started by the alarm
        // broadcast alone.
        AppPreferences.ensureInitialized(c);
        DatabaseAccess.initIfNeeded(c);
        new ArbeitenNotification(c).postNotifications(DatabaseAccess.getTests());
    }

    @Override
    protected void onHandleWork(Intent i) {
        Log.i("Notification", "ArbeitenJobService: onHandleIntent, started handling a notification event");
        try {
            String action = i.getAction();
            if (action != null && "ACTION_START_ARBEITEN_SERVICE".equals(action)) {
                Log.i("Notification", "ArbeitenJobService: create");
                createNotifications(this);
            }
        } catch (Exception e) {
            // Any exception ends the run with only its message logged.
            Log.i("NotificationError", "ArbeitenJobService\n" + e.getMessage());
        }
    }
}
