package tobi.software.hausaufgaben.notification.stundenplan;

import tobi.software.hausaufgaben.stundenplan.Lesson;

/**
 * Either field may be null. buildNotification then returns null.
 */
class StundenplanNotificationData {
    public Lesson stunde;
    /**
     * Filled from one entry of DatabaseAccess.getLessonTimes().
     */
    public String[] details; // { start, end }


    StundenplanNotificationData(Lesson stunde, String[] details) {
        this.stunde = stunde;
        this.details = details;
    }
}
