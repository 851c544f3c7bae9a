/*
 * Keeps the app's settings as static fields, loads them from the default SharedPreferences and
 * tells registered PreferenceListener objects which groups of settings changed. initialize or
 * ensureInitialized must run before any method that reads or writes storage, because those methods
 * use the shared prefs handle. reload runs applyChanges, which walks all stored keys and copies
 * each known key into its field. It records one change flag per group, works out the grade range
 * and some dependent flags, then calls the matching listener methods. toggleAlternatingWeek,
 * setCurrentGradeGroup and saveCalendarSettings work the other way: they update a field and write
 * it straight to storage.
 */
package tobi.software.hausaufgaben.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import tobi.software.hausaufgaben.customUiElements.TimePickerPreference;

/**
 * All members are static, so the class is used without instances and holds one shared copy of the
 * settings for the whole process.
 */
public class AppPreferences {

    // Allgemeine Einstellungen
    private static SharedPreferences prefs;

    /**
     * Code sees these initial values before initialize runs. A field also keeps its value when its
     * key is not in storage, because applyChanges only visits keys that exist.
     */
    public static int startPage = 1;
    public static boolean gotoPreviousOnBack = true;
    public static boolean doubleClickToFinish = false;
    public static boolean alwaysExitOnLongBack = false;

    // Hausaufgaben Einstellungen
    public static int homeworkSortOrder = 0;
    /**
     * applyChanges can force homeworkHeader to false when the homework sort order is 1 or 3,
     * whatever the stored header value is.
     */
    public static boolean homeworkHeader = true, homeworkFilter = true;
    public static int dateRangeList = 14, dateRangeDetail = 20, dateRangeDueSoon = 3;

    // Probeleistungen Einstellungen
    public static boolean testFilter = true, testReplaceWithNote = true, testShowAbbreviationIfNoGrade = true;
    /**
     * The same three day counts as the homework ones, stored under keys with an _arbeiten suffix.
     */
    public static int testDateRangeList = 14, testDateRangeDetail = 20, testDateRangeDueSoon = 3;

    // Stundenplan Einstellungen
    public static int lessonsPerDay = 6;
    public static boolean alternatingWeekEnabled = true;
    public static int defaultLessonLength = 45;
    /**
     * toggleAlternatingWeek keeps this at 0 or 1. When loaded from the int key ab_woche,
     * applyChanges copies the stored number unchanged.
     */
    public static int alternatingWeek = 0;
    public static boolean timeInTimetable = true;

    /**
     * Flips the week, stores it and notifies listeners. prefs must already be set.
     */
    public static void toggleAlternatingWeek() {
        // (x+1)%2 turns 0 into 1 and 1 into 0; a stored value such as 4 becomes (4+1)%2 = 1.
        alternatingWeek = (alternatingWeek+1)%2;
        Log.i("Stundenplan", "AB: " + alternatingWeek);
        // apply updates the in-memory SharedPreferences at once and writes to disk asynchronously.
        // A following reload therefore finds the stored value equal to the field and raises no
        // timetable notification for it.
        prefs.edit().putInt("ab_woche", alternatingWeek).apply();
        // Listeners get the dedicated alternating-week callback only here; applyChanges never
        // calls onAlternatingWeekChanged.
        for (PreferenceListener l : listeners) {
            l.onAlternatingWeekChanged();
        }
    }

    // Noten Einstellungen
    public static int gradesSortOrder = 0;
    public static boolean gradesHeader = true, gradesAverageSection = true;
    /**
     * The grade range of the active grading scheme. Only applyChanges writes these, deriving them
     * from the notensystem keys; for example, scheme 1 gives best 15 and worst 0.
     */
    public static float bestGrade = 1, worstGrade = 6;
    public static boolean gradesFilter = true, gradesCircleSubjectColor = false, gradesAverageOverallToPoint = false, gradesAverageWeekly = false;
    public static int gradesAverageIntervals = 10;
    public static int currentGradeGroup = 0;
    /**
     * Stores the chosen grade group without calling any listener. The field is assigned before
     * apply, so readers see the new value immediately.
     */
    public static void setCurrentGradeGroup(int currentGradeGroup) {
        SharedPreferences.Editor editor = prefs.edit();
        AppPreferences.currentGradeGroup = currentGradeGroup;
        editor.putInt("current_noten_gruppe", AppPreferences.currentGradeGroup);
        editor.apply();
    }

    // Ferien Einstellungen
    public static int holidayDateRangeDetail = 14;
    /**
     * Parsed from string preferences; a change to any of the three holiday values flags the
     * holiday group.
     */
    public static int holidayBarThickness = 20, holidayBarYOffset = 20;

    // Benachrichtigungen
    public static boolean notificationsEnabled = false;

    // Benachrichtigungen Stundenplan
    public static boolean timetableNotifications = false;
    /**
     * Parsed from a string preference; a change flags the notifications group.
     */
    public static int timetableReminderMinutes = 10;
    public static boolean timetableNotificationsSilent = true;
    public static boolean timetableNotificationsShowIcon = true;
    public static boolean timetableNotificationsOpenTimetable = false;
    public static boolean timetableNotificationsPrivate = false;

    // Benachrichtigungen Hausaufgaben
    public static boolean homeworkNotifications = false;
    /**
     * Hour and minute are split from one stored time string whose getter fallback is "15:00".
     */
    public static int homeworkReminderHour = 15, homeworkReminderMinute = 0;
    /**
     * Four flags indexed 0 to 3, filled from a stored set of index strings; the initial array
     * marks only index 0.
     */
    public static boolean[] homeworkReminderDays = new boolean[]{true, false, false, false};
    public static boolean homeworkNotificationsSilent = false, homeworkNotificationsPrivate = false;

    // Benachrichtigungen Arbeiten
    public static boolean testNotifications = false;
    public static int testReminderHour = 15, testReminderMinute = 0;
    /**
     * Same layout as homeworkReminderDays; the initial array marks indices 0 and 2.
     */
    public static boolean[] testReminderDays = new boolean[]{true, false, true, false};
    public static boolean testNotificationsSilent = false, testNotificationsPrivate = false;

    // Kalender Einstellungen
    public static boolean calendarShowHomework = true, calendarShowCheckedHomework = false, calendarShowTests = true, calendarShowHolidays = true;
    public static boolean calendarListShowHomework = true, calendarListShowTests = true, calendarListShowTimetable = true;

    /**
     * Callbacks run in list order. The list is iterated directly, so a listener that adds or
     * removes listeners inside a callback triggers a ConcurrentModificationException.
     */
    private static ArrayList<PreferenceListener> listeners = new ArrayList<>();

    /**
     * Binds to the app's default SharedPreferences and loads every stored value without notifying
     * listeners, so the first load produces no callbacks.
     */
    public static void initialize(Context context) {
        Log.i("Prefs", "init");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        reload(false);
    }

    /**
     * Appends to the end of the callback order. Adding the same listener twice makes it receive
     * each callback twice.
     */
    public static void addListener(PreferenceListener listener) {
        listeners.add(listener);
    }

    /**
     * index sets the position in the callback order; for example, 0 makes this listener run first.
     * An index larger than the current size throws IndexOutOfBoundsException.
     */
    public static void addListenerAt(PreferenceListener listener, int index) {
        listeners.add(index, listener);
    }

    /**
     * Rereads all stored values. Pass true after storage changed elsewhere, so that listeners
     * learn which groups now differ.
     */
    public static void reload(boolean notifyListeners) {
        applyChanges(notifyListeners);
    }

    /**
     * values must hold at least seven entries in the order of the seven calendar fields. A shorter
     * array throws ArrayIndexOutOfBoundsException before the editor is applied.
     */
    public static void saveCalendarSettings(boolean[] values) {
        SharedPreferences.Editor editor = prefs.edit();
        calendarShowHomework = values[0];
        calendarShowCheckedHomework = values[1];
        calendarShowTests = values[2];
        calendarShowHolidays = values[3];
        calendarListShowHomework = values[4];
        calendarListShowTests = values[5];
        calendarListShowTimetable = values[6];
        // These keys match the case labels in applyChanges, so a later reload finds the same
        // values and raises no second calendar notification.
        editor.putBoolean("calendar_show_hausaufgaben", calendarShowHomework);
        editor.putBoolean("calendar_show_checked_ha", calendarShowCheckedHomework);
        editor.putBoolean("calendar_show_arbeiten", calendarShowTests);
        editor.putBoolean("calendar_show_ferien", calendarShowHolidays);
        editor.putBoolean("calendar_list_show_hausaufgaben", calendarListShowHomework);
        editor.putBoolean("calendar_list_show_arbeiten", calendarListShowTests);
        editor.putBoolean("calendar_list_show_stundenplan", calendarListShowTimetable);
        editor.apply();
        // Notifies listeners once and directly, without going through applyChanges.
        for (PreferenceListener l : listeners) {
            l.onCalendarChanged();
        }
    }

    /**
     * Does nothing once prefs is set. Otherwise listeners are cleared before loading, so
     * registrations made while prefs was null are dropped and must be made again afterwards.
     */
    public static void ensureInitialized(Context context)
    {
        if (prefs == null) {
            listeners.clear();
            initialize(context);
        }
    }

    /**
     * Removes the first equal entry; a listener that is not registered is ignored.
     */
    public static void removeListener(PreferenceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Compares each stored value against its field, assigns only the differences and sets one flag
     * per group; the flags then decide which listener methods run. Keys without a matching case
     * are skipped.
     */
    private static void applyChanges(boolean notifyListeners) {
        boolean
                notifyGeneral = false,
                notifyHomework = false,
                notifyTests = false,
                notifyTimetable = false,
                notifyNotifications = false,
                notifyCalendar = false,
                notifyFerien = false,
                notifyNoten = false,
                notifyNotenSystem = false;

        // The grade scheme inputs are gathered in locals because the key order of the map is not
        // defined, so the range can only be resolved after all keys were seen. With no notensystem
        // key stored, scheme 0 applies; missing custom keys leave best and worst at 0.
        int notensystem = 0;
        float best = 0, worst = 0;


        // Each visited key exists, so the fallbacks passed to the getters below never take effect.
        // A value stored with a different type than its getter expects throws ClassCastException.
        for (String key : prefs.getAll().keySet()) {
            switch (key) {

                //region General

                case "startseite": {
                    String s = prefs.getString(key, "1");
                    // List preferences store numbers as strings, so each one is parsed here; a
                    // non-numeric string throws NumberFormatException out of reload.
                    int i = Integer.valueOf(s);
                    // Only a real difference flags the group, so reloading unchanged storage calls
                    // no listener.
                    if (i != startPage) {
                        startPage = i;
                        notifyGeneral = true;
                    }
                }
                break;
                case "goto_previous_on_back": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != gotoPreviousOnBack) {
                        gotoPreviousOnBack = b;
                        notifyGeneral = true;
                    }
                }
                break;
                case "double_click_to_finish": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != doubleClickToFinish) {
                        doubleClickToFinish = b;
                        notifyGeneral = true;
                    }
                }
                break;
                case "always_exit_on_long_back": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != alwaysExitOnLongBack) {
                        alwaysExitOnLongBack = b;
                        notifyGeneral = true;
                    }
                }
                break;

                //endregion General

                //region Hausaufgaben

                case "sortierung_hausaufgaben": {
                    // This sort order is checked later against 1 and 3 to switch the homework
                    // header off.
                    String s = prefs.getString(key, "0");
                    int i = Integer.valueOf(s);
                    if (i != homeworkSortOrder) {
                        homeworkSortOrder = i;
                        notifyHomework = true;
                    }
                }
                break;
                case "header_hausaufgaben": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != homeworkHeader) {
                        homeworkHeader = b;
                        notifyHomework = true;
                    }
                }
                break;
                case "create_ha_filter": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != homeworkFilter) {
                        homeworkFilter = b;
                        notifyHomework = true;
                    }
                }
                break;
                case "range_date_as_date_list": {
                    String s = prefs.getString(key, "14");
                    int i = Integer.valueOf(s);
                    if (i != dateRangeList) {
                        dateRangeList = i;
                        notifyHomework = true;
                    }
                }
                break;
                case "range_date_as_date_detail": {
                    String s = prefs.getString(key, "20");
                    int i = Integer.valueOf(s);
                    if (i != dateRangeDetail) {
                        dateRangeDetail = i;
                        notifyHomework = true;
                    }
                }
                break;
                case "range_date_due_soon": {
                    String s = prefs.getString(key, "3");
                    int i = Integer.valueOf(s);
                    if (i != dateRangeDueSoon) {
                        dateRangeDueSoon = i;
                        notifyHomework = true;
                    }
                }
                break;

                //endregion Hausaufgaben

                //region Arbeiten

                case "create_arbeiten_filter": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != testFilter) {
                        testFilter = b;
                        notifyTests = true;
                    }
                }
                break;
                case "arbeiten_replace_with_note": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != testReplaceWithNote) {
                        testReplaceWithNote = b;
                        notifyTests = true;
                    }
                }
                break;
                case "arbeiten_show_kuerzel_wenn_keine_note": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != testShowAbbreviationIfNoGrade) {
                        testShowAbbreviationIfNoGrade = b;
                        notifyTests = true;
                    }
                }
                break;
                case "range_date_as_date_list_arbeiten": {
                    String s = prefs.getString(key, "14");
                    int i = Integer.valueOf(s);
                    if (i != testDateRangeList) {
                        testDateRangeList = i;
                        notifyTests = true;
                    }
                }
                break;
                case "range_date_as_date_detail_arbeiten": {
                    String s = prefs.getString(key, "20");
                    int i = Integer.valueOf(s);
                    if (i != testDateRangeDetail) {
                        testDateRangeDetail = i;
                        notifyTests = true;
                    }
                }
                break;
                case "range_date_due_soon_arbeiten": {
                    String s = prefs.getString(key, "3");
                    int i = Integer.valueOf(s);
                    if (i != testDateRangeDueSoon) {
                        testDateRangeDueSoon = i;
                        notifyTests = true;
                    }
                }
                break;

                //endregion Arbeiten

                //region Stundenplan

                case "anzahl_stunden_tag": {
                    String s = prefs.getString(key, "6");
                    int i = Integer.valueOf(s);
                    if (i != lessonsPerDay) {
                        lessonsPerDay = i;
                        notifyTimetable = true;
                    }
                }
                break;
                case "ab_woche_aktiviert": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != alternatingWeekEnabled) {
                        alternatingWeekEnabled = b;
                        notifyTimetable = true;
                    }
                }
                break;
                case "ab_woche": {
                    // toggleAlternatingWeek stores this as an int, unlike the string-backed list
                    // values, so it is read with getInt.
                    int i = prefs.getInt(key, 0);
                    if (i != alternatingWeek) {
                        alternatingWeek = i;
                        notifyTimetable = true;
                    }
                }
                break;
                case "zeit_in_stundenplan": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != timeInTimetable) {
                        timeInTimetable = b;
                        notifyTimetable = true;
                    }
                }
                break;
                case "default_length_per_lesson": {
                    String s = prefs.getString(key, "45");
                    int i = Integer.valueOf(s);
                    if (i != defaultLessonLength) {
                        defaultLessonLength = i;
                        notifyTimetable = true;
                    }
                }
                break;

                //endregion Stundenplan

                //region Benachrichtigungen

                case "notifications": {
                    // This is the master switch. If it is false after any notifications change,
                    // the three per-type switches are cleared after the loop.
                    boolean b = prefs.getBoolean(key, false);
                    if (b != notificationsEnabled) {
                        notificationsEnabled = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_stundenplan": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != timetableNotifications) {
                        timetableNotifications = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_stundenplan_reminder_minutes_before_lesson": {
                    String s = prefs.getString(key, "10");
                    int i = Integer.valueOf(s);
                    if (i != timetableReminderMinutes) {
                        timetableReminderMinutes = i;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_stundenplan_silent": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != timetableNotificationsSilent) {
                        timetableNotificationsSilent = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_stundenplan_show_icon": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != timetableNotificationsShowIcon) {
                        timetableNotificationsShowIcon = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_stundenplan_open_timetable": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != timetableNotificationsOpenTimetable) {
                        timetableNotificationsOpenTimetable = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_stundenplan_private": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != timetableNotificationsPrivate) {
                        timetableNotificationsPrivate = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_hausaufgaben": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != homeworkNotifications) {
                        homeworkNotifications = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_hausaufgaben_reminder_time": {
                    // TimePickerPreference supplies hour and minute from the stored string. Both
                    // are compared, so a change in either one, for example 15:00 to 15:30, flags
                    // the group.
                    String s = prefs.getString(key, "15:00");
                    int hour = TimePickerPreference.getHour(s);
                    int minute = TimePickerPreference.getMinute(s);
                    if (hour != homeworkReminderHour || minute != homeworkReminderMinute) {
                        homeworkReminderHour = hour;
                        homeworkReminderMinute = minute;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_hausaufgaben_wann": {
                    // Each string in the set is an index into a four-slot array; for example,
                    // {"0","2"} yields [true,false,true,false]. Slots not named stay false, and an
                    // index of 4 or more throws ArrayIndexOutOfBoundsException.
                    Set<String> set = prefs.getStringSet(key, null);
                    boolean[] arr = new boolean[4];
                    for (String ss : set) {
                        Log.i("Prefs", "wann true: " + ss);
                        arr[Integer.valueOf(ss)] = true;
                    }
                    // Arrays.equals compares contents, so a new but equal array is not treated as
                    // a change. On a change, the field takes the fresh array reference.
                    if (!Arrays.equals(arr, homeworkReminderDays)) {
                        homeworkReminderDays = arr;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_hausaufgaben_silent": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != homeworkNotificationsSilent) {
                        homeworkNotificationsSilent = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_hausaufgaben_private": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != homeworkNotificationsPrivate) {
                        homeworkNotificationsPrivate = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_arbeiten": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != testNotifications) {
                        testNotifications = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_arbeiten_reminder_time": {
                    String s = prefs.getString(key, "15:00");
                    int hour = TimePickerPreference.getHour(s);
                    int minute = TimePickerPreference.getMinute(s);
                    if (hour != testReminderHour || minute != testReminderMinute) {
                        testReminderHour = hour;
                        testReminderMinute = minute;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_arbeiten_wann": {
                    // Decodes the set of index strings the same way as the homework reminder days.
                    Set<String> set = prefs.getStringSet(key, null);
                    boolean[] arr = new boolean[4];
                    for (String ss : set) {
                        Log.i("Prefs", "wann true: " + ss);
                        arr[Integer.valueOf(ss)] = true;
                    }
                    if (!Arrays.equals(arr, testReminderDays)) {
                        testReminderDays = arr;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_arbeiten_silent": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != testNotificationsSilent) {
                        testNotificationsSilent = b;
                        notifyNotifications = true;
                    }
                }
                break;
                case "notifications_arbeiten_private": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != testNotificationsPrivate) {
                        testNotificationsPrivate = b;
                        notifyNotifications = true;
                    }
                }
                break;

                //endregion Benachrichtigungen

                //region Kalender

                case "calendar_show_hausaufgaben": {
                    // These calendar keys are the ones saveCalendarSettings writes, so values
                    // saved there reload unchanged.
                    boolean b = prefs.getBoolean(key, true);
                    if (b != calendarShowHomework) {
                        calendarShowHomework = b;
                        notifyCalendar = true;
                    }
                }
                break;
                case "calendar_show_checked_ha": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != calendarShowCheckedHomework) {
                        calendarShowCheckedHomework = b;
                        notifyCalendar = true;
                    }
                }
                break;
                case "calendar_show_arbeiten": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != calendarShowTests) {
                        calendarShowTests = b;
                        notifyCalendar = true;
                    }
                }
                break;
                case "calendar_show_ferien": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != calendarShowHolidays) {
                        calendarShowHolidays = b;
                        notifyCalendar = true;
                    }
                }
                break;
                case "calendar_list_show_hausaufgaben": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != calendarListShowHomework) {
                        calendarListShowHomework = b;
                        notifyCalendar = true;
                    }
                }
                break;
                case "calendar_list_show_arbeiten": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != calendarListShowTests) {
                        calendarListShowTests = b;
                        notifyCalendar = true;
                    }
                }
                break;
                case "calendar_list_show_stundenplan": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != calendarListShowTimetable) {
                        calendarListShowTimetable = b;
                        notifyCalendar = true;
                    }
                }
                break;

                //endregion Kalender

                //region Ferien

                case "ferien_calendar_bar_thickness": {
                // Holiday bar values are parsed from strings like the other list preferences.
                String s = prefs.getString(key, "20");
                    int i = Integer.valueOf(s);
                    if (i != holidayBarThickness) {
                        holidayBarThickness = i;
                        notifyFerien = true;
                    }
                }
                break;
                case "ferien_calendar_bar_y_offset": {
                    String s = prefs.getString(key, "20");
                    int i = Integer.valueOf(s);
                    if (i != holidayBarYOffset) {
                        holidayBarYOffset = i;
                        notifyFerien = true;
                    }
                }
                break;
                case "range_date_as_date_detail_ferien": {
                    String s = prefs.getString(key, "14");
                    int i = Integer.valueOf(s);
                    if (i != holidayDateRangeDetail) {
                        holidayDateRangeDetail = i;
                        notifyFerien = true;
                    }
                }
                break;

                //endregion Ferien

                //region Noten

                case "sortierung_noten": {
                String s = prefs.getString(key, "0");
                    int i = Integer.valueOf(s);
                    if (i != gradesSortOrder) {
                        gradesSortOrder = i;
                        notifyNoten = true;
                    }
                }
                break;
                case "header_noten": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != gradesHeader) {
                        gradesHeader = b;
                        notifyNoten = true;
                    }
                }
                break;
                case "average_section_noten": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != gradesAverageSection) {
                        gradesAverageSection = b;
                        notifyNoten = true;
                    }
                }
                break;
                case "create_noten_filter": {
                    boolean b = prefs.getBoolean(key, true);
                    if (b != gradesFilter) {
                        gradesFilter = b;
                        notifyNoten = true;
                    }
                }
                break;
                case "noten_circle_fach_color": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != gradesCircleSubjectColor) {
                        gradesCircleSubjectColor = b;
                        notifyNoten = true;
                    }
                }
                break;
                case "noten_average_overall_to_this_point": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != gradesAverageOverallToPoint) {
                        gradesAverageOverallToPoint = b;
                        notifyNoten = true;
                    }
                }
                break;
                case "noten_average_wochen": {
                    boolean b = prefs.getBoolean(key, false);
                    if (b != gradesAverageWeekly) {
                        gradesAverageWeekly = b;
                        notifyNoten = true;
                    }
                }
                break;
                case "noten_average_anzahl_intervalle": {
                    String s = prefs.getString(key, "10");
                    int i = Integer.valueOf(s);
                    if (i != gradesAverageIntervals) {
                        gradesAverageIntervals = i;
                        notifyNoten = true;
                    }
                }
                break;
                case "current_noten_gruppe": {
                    // Updates the field silently: no group flag is set, so reload never announces
                    // a grade group change.
                    int i = prefs.getInt(key, 0);
                    if (i != currentGradeGroup) {
                        currentGradeGroup = i;
                    }
                }
                break;

                //endregion Noten

                //region Notensystem

                case "notensystem": {
                    // Only stored in the local; the scheme decides the range after the loop.
                    String s = prefs.getString(key, "0");
                    notensystem = Integer.valueOf(s);
                }
                break;
                case "notensystem_beste_note": {
                    String s = prefs.getString(key, "1");
                    // Becomes the best grade only under scheme 3; every other scheme overwrites
                    // it.
                    best = Float.valueOf(s);
                }
                break;
                case "notensystem_schlechteste_note": {
                    String s = prefs.getString(key, "6");
                    worst = Float.valueOf(s);
                }
                break;

                //endregion Notensystem

            }
        }
        // Captured before the range is replaced, so that onGradeSystemChanged can give listeners
        // the previous range.
        float oldBest = bestGrade, oldWorst = worstGrade;
        // Fixed schemes set the range directly: 0 gives best 1 and worst 6, 1 gives 15 and 0, and
        // 2 gives 100 and 0. Scheme 3 keeps the two custom values read above. Any other number
        // sets both to 0.
        switch(notensystem)
        {
            case 0:
            {
                best = 1;
                worst = 6;
            }
            break;
            case 1:
            {
                best = 15;
                worst = 0;
            }
            break;
            case 2:
            {
                best = 100;
                worst = 0;
            }
            break;
            case 3:
            {
                // nothing as you set those
            }
            break;
            default:
            {
                best = 0;
                worst = 0;
            }
            break;
        }

        // An exact float comparison. Switching from scheme 0 to scheme 1 changes both values but
        // still raises only the one grade system notification.
        if (best != bestGrade) {
            bestGrade = best;
            notifyNotenSystem = true;
        }
        if (worst != worstGrade) {
            worstGrade = worst;
            notifyNotenSystem = true;
        }

        // Forces the header off in memory only, not in storage, and only when a homework setting
        // changed in this pass. For example, on first load with stored sort order 3, the change
        // from 0 to 3 sets the flag, so the header ends up false even if it is stored as true.
        if (notifyHomework && (homeworkSortOrder == 1 || homeworkSortOrder == 3))
            homeworkHeader = false;

        // Same pattern for grades: the header is turned off in memory when the current sort order,
        // as a string, appears in sortOrdersWithoutHeader, and only when a grades setting changed in this
        // pass.
        if (notifyNoten)
        {
            for (String s : SettingsActivity.NotenPreferenceFragment.sortOrdersWithoutHeader)
            {
                if (s.equals(String.valueOf(gradesSortOrder)))
                {
                    gradesHeader = false;
                    break;
                }
            }
        }

        // Clears the per-type switches in memory when the master switch is off and any
        // notification setting changed. Storage keeps the per-type values, so turning the master
        // switch on later makes the next pass copy them back, because they now differ from the
        // cleared fields.
        if (notifyNotifications && !notificationsEnabled) {
            timetableNotifications = false;
            homeworkNotifications = false;
            testNotifications = false;
        }

        // Groups are announced in a fixed order: general, timetable, homework, tests,
        // notifications, calendar, holidays, grades, then grade system. Each flagged callback runs
        // once per registered entry.
        if (notifyListeners) {
            if (notifyGeneral) {
                Log.i("Prefs", "notify general");
                for (PreferenceListener l : listeners) {
                    l.onGeneralChanged();
                }
            }
            if (notifyTimetable) {
                Log.i("Prefs", "notify stundenplan");
                for (PreferenceListener l : listeners) {
                    l.onTimetableChanged();
                }
            }
            if (notifyHomework) {
                Log.i("Prefs", "notify hausaufgaben");
                for (PreferenceListener l : listeners) {
                    l.onHomeworkChanged();
                }
            }
            if (notifyTests) {
                Log.i("Prefs", "notify arbeiten");
                for (PreferenceListener l : listeners) {
                    l.onTestsChanged();
                }
            }
            if (notifyNotifications) {
                Log.i("Prefs", "notify notification");
                for (PreferenceListener l : listeners) {
                    l.onNotificationsChanged();
                }
            }
            if (notifyCalendar) {
                Log.i("Prefs", "notify calendar");
                for (PreferenceListener l : listeners) {
                    l.onCalendarChanged();
                }
            }
            if (notifyFerien) {
                Log.i("Prefs", "notify ferien");
                for (PreferenceListener l : listeners) {
                    l.onHolidaysChanged();
                }
            }
            if (notifyNoten) {
                Log.i("Prefs", "notify noten");
                for (PreferenceListener l : listeners) {
                    l.onGradesChanged();
                }
            }
            // Listeners receive the old range; the new one is already in bestGrade and worstGrade.
            if (notifyNotenSystem) {
                Log.i("Prefs", "notify notenSysten");
                for (PreferenceListener l : listeners) {
                    l.onGradeSystemChanged(oldBest, oldWorst);
                }
            }
        }
    }
}
