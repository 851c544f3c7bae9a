/*
 * Callbacks that AppPreferences calls on every registered listener, one per settings group;
 * onGradeSystemChanged also receives the previous best and worst grade.
 */
package tobi.software.hausaufgaben.preferences;

public interface PreferenceListener
{
    void onAlternatingWeekChanged();
    void onHomeworkChanged();
    void onTestsChanged();
    void onNotificationsChanged();
    void onCalendarChanged();
    void onHolidaysChanged();
    void onGradesChanged();
    void onGeneralChanged();
    void onTimetableChanged();
    void onGradeSystemChanged(float oldBest, float oldWorst);
}
