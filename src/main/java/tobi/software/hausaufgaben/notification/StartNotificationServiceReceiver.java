package tobi.software.hausaufgaben.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tobi.software.hausaufgaben.notification.arbeiten.ArbeitenReceiver;
import tobi.software.hausaufgaben.notification.hausaufgaben.HausaufgabenReceiver;
import tobi.software.hausaufgaben.notification.stundenplan.StundenplanReceiver;

/**
 * Alarms do not survive a reboot, so after booting all notification schedules are set up again.
 */
public class StartNotificationServiceReceiver extends BroadcastReceiver {

    /**
     * Brings the homework, test and timetable schedules up to date. Each one reads its own setting
     * and schedules or cancels its alarms.
     */
    public static void start(Context context) {
        HausaufgabenReceiver.updateSchedule(context);
        ArbeitenReceiver.updateSchedule(context);
        StundenplanReceiver.scheduleNotifications(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            start(context);
    }
}
