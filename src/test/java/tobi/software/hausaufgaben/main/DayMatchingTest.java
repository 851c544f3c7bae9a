package tobi.software.hausaufgaben.main;

import static org.junit.Assert.assertArrayEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** findNextMatchingDay, which dates homework against today, across month and year ends. */
public class DayMatchingTest {

    private static Calendar at(int year, int month, int day, int hour) {
        return new GregorianCalendar(year, month, day, hour, 30);
    }

    @Test
    public void countsDaysAcrossMonthAndYearEnds() {
        // a day ahead of the item: later times of day and earlier ones count the same
        assertArrayEquals(new int[]{3, -1}, MainActivity.findNextMatchingDay(at(2027, Calendar.JANUARY, 2, 1), at(2026, Calendar.DECEMBER, 30, 23), 14));
        assertArrayEquals(new int[]{3, 1}, MainActivity.findNextMatchingDay(at(2026, Calendar.DECEMBER, 30, 23), at(2027, Calendar.JANUARY, 2, 1), 14));
        assertArrayEquals(new int[]{1, -1}, MainActivity.findNextMatchingDay(at(2028, Calendar.MARCH, 1, 8), at(2028, Calendar.FEBRUARY, 29, 20), 14));
        assertArrayEquals(new int[]{0, 0}, MainActivity.findNextMatchingDay(at(2026, Calendar.DECEMBER, 31, 0), at(2026, Calendar.DECEMBER, 31, 23), 14));
        // the same date a year apart is no match, and beyond the range gives -1
        assertArrayEquals(new int[]{-1, -1}, MainActivity.findNextMatchingDay(at(2027, Calendar.DECEMBER, 31, 12), at(2026, Calendar.DECEMBER, 31, 12), 14));
        assertArrayEquals(new int[]{-1, 1}, MainActivity.findNextMatchingDay(at(2026, Calendar.DECEMBER, 1, 12), at(2027, Calendar.JANUARY, 1, 12), 14));
    }
}
