package tobi.software.hausaufgaben.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/**
 * The rules the timetable drives: the next and previous lesson date of a subject (create forms), the lesson
 * text of the day lists, and lesson times as the time dialog stores them. January 2026: Monday the 12th in
 * week A, the 19th in week B, the 26th in week A. The subject, lessons and holiday are made with the calls
 * the create screens and the timetable editor make.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class LessonDatesTest {
    private Fach mathe;

    @Before
    public void mathOnMondayInAAndWednesdayInB() {
        StartTest.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.initialize(app);
        DatabaseAccess.init(app, null);
        mathe = DatabaseAccess.getSubject(DatabaseAccess.addSubject("Mathe", "", new String[]{"R101", "R102"}, Color.BLUE, new int[]{1, 1}));
        DatabaseAccess.setTimetableEntry(0, 0, 0, new Lesson(mathe, 1));
        DatabaseAccess.setTimetableEntry(2, 2, 1, new Lesson(mathe, 0));
    }

    static long jan(int day) {
        Calendar date = Calendar.getInstance();
        date.set(2026, Calendar.JANUARY, day, 12, 0, 0);
        return date.getTimeInMillis();
    }

    /** The found date and its week, as "Wed 21 B". */
    static String shown(long[] found) {
        return new SimpleDateFormat("EEE dd", Locale.ENGLISH).format(new Date(found[0])) + (found[1] == 0 ? " A" : " B");
    }

    @Test
    public void nextAndPreviousLessonCrossWeekendsAndHolidaysIntoTheOtherWeek() {
        assertEquals("Wed 21 B", shown(DatabaseAccess.findNextLessonDate(jan(13), mathe, 0)));
        assertEquals("Mon 26 A", shown(DatabaseAccess.findNextLessonDate(jan(23), mathe, 1)));
        assertEquals("Mon 26 A", shown(DatabaseAccess.findNextLessonDate(jan(24), mathe, 1)));
        assertEquals("Mon 26 A", shown(DatabaseAccess.findNextLessonDate(jan(25), mathe, 1)));
        assertEquals("Wed 21 B", shown(DatabaseAccess.findPreviousLessonDate(jan(26), mathe, 0)));
        assertEquals("Wed 21 B", shown(DatabaseAccess.findPreviousLessonDate(jan(22), mathe, 1)));

        DatabaseAccess.addHoliday("Brückentag", jan(21), jan(21), Color.RED);
        assertEquals("Mon 26 A", shown(DatabaseAccess.findNextLessonDate(jan(13), mathe, 0)));
        assertEquals("Mon 12 A", shown(DatabaseAccess.findPreviousLessonDate(jan(26), mathe, 0)));
    }

    @Test
    public void fromASundayTheSearchStartsInTheWeekThatSundayBelongsTo() {
        // German weeks end on Sunday: the 25th lies in the B week of Wednesday the 21st.
        assertEquals("Wed 21 B", shown(DatabaseAccess.findPreviousLessonDate(jan(25), mathe, 1)));
        // US weeks start on Sunday: the 25th lies in the A week of Monday the 26th.
        Locale.setDefault(Locale.US);
        assertEquals("Mon 26 A", shown(DatabaseAccess.findNextLessonDate(jan(25), mathe, 0)));
        assertEquals("Wed 21 B", shown(DatabaseAccess.findPreviousLessonDate(jan(25), mathe, 0)));
    }

    @Test
    public void withoutAlternatingWeeksOnlyTheShownWeekCountsAndWithoutLessonsItIsTheNextDay() {
        AppPreferences.alternatingWeekEnabled = false;
        assertEquals("Mon 19 A", shown(DatabaseAccess.findNextLessonDate(jan(13), mathe, 0)));
        assertEquals("Mon 12 A", shown(DatabaseAccess.findPreviousLessonDate(jan(16), mathe, 0)));

        AppPreferences.alternatingWeekEnabled = true;
        Fach deutsch = DatabaseAccess.getSubject(DatabaseAccess.addSubject("Deutsch", "", new String[]{""}, Color.RED, new int[]{1, 1}));
        assertEquals("Wed 14 A", shown(DatabaseAccess.findNextLessonDate(jan(13), deutsch, 1)));
        assertEquals("Mon 12 A", shown(DatabaseAccess.findPreviousLessonDate(jan(13), deutsch, 1)));
    }

    @Test
    public void lessonTextIsTheRoomOfTheLessonInTheWeekOfThatDay() {
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Calendar otherMonday = (Calendar) monday.clone();
        otherMonday.add(Calendar.DAY_OF_MONTH, 7);
        if (Math.abs(otherMonday.get(Calendar.WEEK_OF_YEAR) - monday.get(Calendar.WEEK_OF_YEAR)) != 1) {
            otherMonday.add(Calendar.DAY_OF_MONTH, -14);
        }
        // This week is A: Monday's lesson is in R102; a week away is B, where Mathe has no Monday lesson.
        assertEquals("R102", DatabaseAccess.getLessonText(mathe, monday.getTimeInMillis()));
        assertEquals("R101, R102", DatabaseAccess.getLessonText(mathe, otherMonday.getTimeInMillis()));
        AppPreferences.toggleAlternatingWeek();
        assertEquals("R101, R102", DatabaseAccess.getLessonText(mathe, monday.getTimeInMillis()));
        assertEquals("R102", DatabaseAccess.getLessonText(mathe, otherMonday.getTimeInMillis()));
    }

    @Test
    public void lessonTimesAreStoredZeroPaddedAndReadBack() {
        assertArrayEquals(new String[]{"08:05", "09:50"}, DatabaseAccess.formatLessonTimes(1, 8, 5, 9, 50));
        assertArrayEquals(new int[]{8, 5, 9, 50}, DatabaseAccess.parseLessonTimes(1));
        DatabaseAccess.init(RuntimeEnvironment.getApplication(), null);
        assertArrayEquals(new String[]{"08:05", "09:50"}, DatabaseAccess.getLessonTimes()[1]);

        // A lesson without times offers the current time and no end.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int[] unset = DatabaseAccess.parseLessonTimes(2);
        assertEquals(hour, unset[0], 1);
        assertEquals(-1, unset[2]);
        assertEquals(-1, unset[3]);
    }
}
