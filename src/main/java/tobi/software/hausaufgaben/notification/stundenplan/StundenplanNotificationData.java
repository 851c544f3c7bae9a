/*
 * Carries one lesson and its start and end times from the job service to the notification helper.
 */
package tobi.software.hausaufgaben.notification.stundenplan;

import tobi.software.hausaufgaben.stundenplan.Lesson;

class StundenplanNotificationData {
    public Lesson stunde;
    public String[] times; // { start, end }


    StundenplanNotificationData(Lesson stunde, String[] times) {
        this.stunde = stunde;
        this.times = times;
    }
}
