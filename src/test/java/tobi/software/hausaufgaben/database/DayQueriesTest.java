/*
 * Tests the DatabaseAccess day queries and the database upgrade. Homework and tests entered
 * through the screens are looked up by day across month and year ends. A schema-version-100 file
 * is written by hand before the app starts, and its timetable must come out converted to one row
 * per hour. getLessonText is checked over 300 weeks in two locales for the A/B week alternation.
 */
package tobi.software.hausaufgaben.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;

/** The day queries the overview and the calendar rest on, and the A/B week of later weeks. */
@RunWith(RobolectricTestRunner.class)
public class DayQueriesTest {

    /**
     * Casts each item of the day's list to Homework; any other ListItem type would throw.
     */
    private static List<String> homeworkTitles(Calendar day) {
        List<String> titles = new ArrayList<>();
        for (ListItem item : DatabaseAccess.getHomeworkForDay(day.getTimeInMillis()))
            titles.add(((Homework) item).getTitle());
        return titles;
    }

    @Test
    public void matchesDaysAcrossMonthAndYearEnds() {
        MainActivity main = StartTest.startApp();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        EnteredData.subject(main, "Chemie");
        EnteredData.homework(main, "Silvester", 0, new GregorianCalendar(year, Calendar.DECEMBER, 31));
        EnteredData.homework(main, "Neujahr", 0, new GregorianCalendar(year + 1, Calendar.JANUARY, 1));
        EnteredData.test(main, "Januar", 0, new GregorianCalendar(year + 1, Calendar.JANUARY, 31));

        // 23:59 on 31 December still counts as that day, and midnight on 1 January counts as the
        // next day.
        assertEquals(java.util.Arrays.asList("Silvester"), homeworkTitles(new GregorianCalendar(year, Calendar.DECEMBER, 31, 23, 59)));
        assertEquals(java.util.Arrays.asList("Neujahr"), homeworkTitles(new GregorianCalendar(year + 1, Calendar.JANUARY, 1, 0, 0)));
        // 1 January of the current year finds nothing, so the year is part of the match, not only
        // month and day.
        assertEquals(java.util.Collections.<String>emptyList(), homeworkTitles(new GregorianCalendar(year, Calendar.JANUARY, 1, 12, 0)));
        // The test on 31 January is found up to 23:59 and gone at midnight on 1 February; 31
        // December of that year, the same day of month, has none.
        assertEquals(1, DatabaseAccess.getExamsForDay(new GregorianCalendar(year + 1, Calendar.JANUARY, 31, 23, 59).getTimeInMillis()).size());
        assertEquals(0, DatabaseAccess.getExamsForDay(new GregorianCalendar(year + 1, Calendar.FEBRUARY, 1, 0, 0).getTimeInMillis()).size());
        assertEquals(0, DatabaseAccess.getExamsForDay(new GregorianCalendar(year + 1, Calendar.DECEMBER, 31, 12, 0).getTimeInMillis()).size());
    }

    @Test
    public void anOldFileKeepsItsTimetableThroughTheUpgrade() {
        // A file of schema version 100 with what the upgrade reads: the timetable has one row per
        // day with four hour pairs, and Friday has no row.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("hausaufgaben_list.db");
        // The databases directory may not exist yet in a fresh test application.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE faecher_list(fach_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("CREATE TABLE hausaufgaben_list(_id INTEGER PRIMARY KEY AUTOINCREMENT, faellig INTEGER)");
        old.execSQL("CREATE TABLE arbeiten_list(arbeit_id INTEGER PRIMARY KEY AUTOINCREMENT, arbeit_datum INTEGER)");
        old.execSQL("CREATE TABLE stundenplan_list(tag_id INTEGER, stundenplan_12 INTEGER, stundenplan_34 INTEGER, stundenplan_56 INTEGER, stundenplan_89 INTEGER)");
        StringBuilder expected = new StringBuilder();
        // Each hour is expected as "day:0:hour=subject", in week half 0 with subjects 5 to 8 by
        // column, so day 0 gives "0:0:0=5 0:0:1=6 0:0:2=7 0:0:3=8 ".
        for (int day = 0; day < 4; day++) {
            old.execSQL("INSERT INTO stundenplan_list VALUES(" + day + ", 5, 6, 7, 8)");
            for (int hour = 0; hour < 4; hour++)
                expected.append(day).append(":0:").append(hour).append("=").append(5 + hour).append(" ");
        }
        // The stored version 100 is what the app sees as the file's schema version when it opens
        // it.
        old.setVersion(100);
        old.close();

        StartTest.startApp();
        // Each hour is now a row of week A, in the current columns.
        StringBuilder stored = new StringBuilder();
        // A separate read-only connection reads the converted table; ordering by day and hour
        // lines the rows up with the expected text.
        Cursor rows = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY).rawQuery(
                "SELECT tag_id, stundenplan_ab, stundenplan_stunde, stundenplan_fach, stundenplan_raum_index FROM stundenplan_list ORDER BY tag_id, stundenplan_stunde", null);
        while (rows.moveToNext())
            stored.append(rows.getInt(0)).append(":").append(rows.getInt(1)).append(":").append(rows.getInt(2)).append("=").append(rows.getInt(3)).append(" ");
        rows.close();
        assertEquals(expected.toString(), stored.toString());
    }

    @Test
    public void laterWeeksAlternateBetweenTheWeekHalves() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Physik", "R1", "R2");
        // every weekday's first lesson in the current week half, in room R1
        EnteredData.lessons(main, 1);
        // The only subject entered.
        Fach subject = DatabaseAccess.getSubjects().get(0);

        // The default locale decides Calendar's first day of week and so the Wednesday arithmetic,
        // so the run is repeated under Locale.GERMANY; the start locale is restored in finally so
        // later tests are unaffected.
        Locale start = Locale.getDefault();
        try {
            for (Locale locale : new Locale[]{start, Locale.GERMANY}) {
                Locale.setDefault(locale);
                // 300 weeks span several year ends.
                for (int week = 0; week < 300; week++) {
                    // the Wednesday of the week that lies week weeks ahead
                    Calendar day = Calendar.getInstance();
                    day.add(Calendar.DAY_OF_MONTH, 7 * week + (Calendar.WEDNESDAY - day.getFirstDayOfWeek() + 7) % 7
                            - (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7);
                    // the lesson's room in the same half, else all the subject's rooms
                    assertEquals(locale + " " + day.getTime(), week % 2 == 0 ? "R1" : "R1, R2",
                            DatabaseAccess.getLessonText(subject, day.getTimeInMillis()));
                }
            }
        } finally {
            Locale.setDefault(start);
        }
    }
}
