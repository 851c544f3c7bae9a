/*
 * Tests the calendar page (CalendarFragment) on data entered through EnteredData. Day cells are
 * checked for their spans: DotsLineBackgroundSpan for homework and tests,
 * ColoredLineBackgroundSpan for holidays. The tests also cover the list shown for a selected day,
 * lessons shown only in weeks of the same A/B half, the today action, and the visibility dialog
 * with the shared-preference flags it writes. cell pages the month view as a person swipes and
 * finds a cell through its reflective getDate, and each change is followed by EnteredData.layout
 * so the views are measured before they are read.
 */
package tobi.software.hausaufgaben.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tobi.software.hausaufgaben.overview.EnteredData.inDays;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.customUiElements.ColoredLineBackgroundSpan;
import tobi.software.hausaufgaben.customUiElements.DotsLineBackgroundSpan;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;

/** Page 1 on data entered through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** The Wednesday of the week that lies the given number of weeks ahead. */
    private static Calendar wednesdayInWeeks(int weeks) {
        // Offset = 7·weeks + days from week start to Wednesday − days from week start to today.
        // For example, with Monday first and today a Friday, weeks 1 gives 7 + 2 − 4 = 5, and
        // Friday + 5 is next week's Wednesday; with Sunday first it gives 7 + 3 − 5 = 5, the same
        // day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 7 * weeks + (Calendar.WEDNESDAY - day.getFirstDayOfWeek() + 7) % 7
                - (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7);
        return day;
    }

    /** The day's cell, after paging the month view to the day's month as a person swipes. */
    private static View cell(MainActivity main, Calendar day) throws Exception {
        MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
        // Pages one month at a time toward the day, choosing the direction with isBefore and
        // laying out after each step so the new month's cells exist.
        while (calendar.getCurrentDate().getMonth() != day.get(Calendar.MONTH)) {
            if (calendar.getCurrentDate().isBefore(CalendarDay.from(day)))
                calendar.goToNext();
            else
                calendar.goToPrevious();
            EnteredData.layout(main);
        }
        // Returns the visible cell whose date, read through the non-public getDate, equals the
        // day.
        for (CheckedTextView view : EnteredData.findAll(calendar, CheckedTextView.class)) {
            Method getDate = view.getClass().getDeclaredMethod("getDate");
            getDate.setAccessible(true);
            if (view.isShown() && CalendarDay.from(day).equals(getDate.invoke(view)))
                return view;
        }
        throw new AssertionError("no cell for " + day.getTime());
    }

    private static boolean marked(View cell, Class<?> span) {
        // A cell counts as marked when its text is Spanned and holds at least one span of the
        // given class.
        CharSequence text = ((TextView) cell).getText();
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), span).length > 0;
    }

    /**
     * Opens the visibility dialog, taps entries 0 and 4 and confirms; the asserts in the test show
     * these are the two homework switches, so a second call turns them back on.
     */
    private static void toggleHomeworkSwitches(MainActivity main) {
        EnteredData.menu(main, R.id.toolbar, R.id.calendar_visibility);
        for (int position : new int[]{0, 4})
            EnteredData.pick(main, "calendar_visibility_menu_dialog", position);
        EnteredData.press(main, "calendar_visibility_menu_dialog", DialogInterface.BUTTON_POSITIVE);
        EnteredData.layout(main);
    }

    @Test
    public void marksEnteredDaysAndListsThemWhenSelected() throws Exception {
        MainActivity main = StartTest.startApp();
        // One subject with room R9, used for the entries and for the lesson texts.
        EnteredData.subject(main, "Bio", "R9");
        EnteredData.lessons(main, 1);
        EnteredData.homework(main, "Referat", 0, inDays(3));
        EnteredData.test(main, "Klausur", 0, inDays(4));
        EnteredData.holiday(main, "Ferien");

        StartTest.tapDrawer(main, R.id.dra_kalendar);
        EnteredData.layout(main);
        assertTrue(StartTest.currentPage(main) instanceof CalendarFragment);
        // dots for homework and tests, bars for the holiday (today and tomorrow)
        assertTrue(marked(cell(main, inDays(3)), DotsLineBackgroundSpan.class));
        assertTrue(marked(cell(main, inDays(4)), DotsLineBackgroundSpan.class));
        assertFalse(marked(cell(main, inDays(2)), DotsLineBackgroundSpan.class));
        assertTrue(marked(cell(main, inDays(1)), ColoredLineBackgroundSpan.class));
        assertFalse(marked(cell(main, inDays(2)), ColoredLineBackgroundSpan.class));

        // selecting the day lists its homework
        cell(main, inDays(3)).performClick();
        EnteredData.layout(main);
        View page = StartTest.currentPage(main).getView();
        List<String> shown = EnteredData.texts(page);
        assertTrue(shown.toString(), shown.contains("Referat") && !shown.contains("Klausur"));
        // The selected-day label uses the dd.MM.yy pattern.
        assertEquals(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(inDays(3).getTime()),
                ((TextView) main.findViewById(R.id.selectedDay)).getText().toString());

        // lessons of the current week half (room R9) on the weekdays of weeks an even distance away
        for (int weeks = 1; weeks <= 2; weeks++) {
            cell(main, wednesdayInWeeks(weeks)).performClick();
            EnteredData.layout(main);
            // Only week 2, an even distance away, lists the R9 lesson.
            assertEquals(weeks == 2, EnteredData.texts(page).contains("R9"));
        }

        // "today" returns to today, a holiday
        EnteredData.menu(main, R.id.toolbar, R.id.calendar_today);
        EnteredData.layout(main);
        // The today action selects today's date.
        assertEquals(CalendarDay.today(), ((MaterialCalendarView) main.findViewById(R.id.calendarView)).getSelectedDate());
        shown = EnteredData.texts(page);
        assertTrue(shown.toString(), shown.contains("Ferien") && !shown.contains("Referat"));

        // the visibility dialog: homework off in the month view and in the day list
        toggleHomeworkSwitches(main);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.getBoolean("calendar_show_hausaufgaben", true));
        assertFalse(prefs.getBoolean("calendar_list_show_hausaufgaben", true));
        // With false as the fallback, this passes only if the test and timetable flags are stored
        // as true.
        assertTrue(prefs.getBoolean("calendar_show_arbeiten", false) && prefs.getBoolean("calendar_list_show_stundenplan", false));
        assertFalse(prefs.getBoolean("calendar_show_checked_ha", true));
        // Day 3's homework dot is gone, while day 4's test dot stays.
        assertFalse(marked(cell(main, inDays(3)), DotsLineBackgroundSpan.class));
        assertTrue(marked(cell(main, inDays(4)), DotsLineBackgroundSpan.class));
        cell(main, inDays(3)).performClick();
        EnteredData.layout(main);
        assertFalse(EnteredData.texts(page).contains("Referat"));

        // and on again
        toggleHomeworkSwitches(main);
        assertTrue(prefs.getBoolean("calendar_show_hausaufgaben", false) && prefs.getBoolean("calendar_list_show_hausaufgaben", false));
        assertTrue(marked(cell(main, inDays(3)), DotsLineBackgroundSpan.class));
        // The list for day 3, still the selected day, shows the homework again without a new tap.
        assertTrue(EnteredData.texts(page).contains("Referat"));
    }
}
