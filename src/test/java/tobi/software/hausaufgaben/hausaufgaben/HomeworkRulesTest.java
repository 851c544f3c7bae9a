package tobi.software.hausaufgaben.hausaufgaben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tobi.software.hausaufgaben.hausaufgaben.HomeworkJobTest.row;
import static tobi.software.hausaufgaben.hausaufgaben.HomeworkJobTest.shownRows;
import static tobi.software.hausaufgaben.hausaufgaben.HomeworkJobTest.swipe;
import static tobi.software.hausaufgaben.overview.EnteredData.menu;
import static tobi.software.hausaufgaben.overview.EnteredData.next;
import static tobi.software.hausaufgaben.overview.EnteredData.pick;
import static tobi.software.hausaufgaben.overview.EnteredData.pickDate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;
import tobi.software.hausaufgaben.preferences.SettingsActivity;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/** The rules homework rests on: list order and headers by the settings, and the next-lesson date. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkRulesTest {

    /** Creates homework from page 3's FAB with a date chosen in the date picker. */
    private static void create(MainActivity main, String title, int day) {
        main.findViewById(R.id.fab).performClick();
        CreateHausaufgabenActivity create = next(main, CreateHausaufgabenActivity.class);
        create.findViewById(R.id.subject_row).performClick();
        ShadowLooper.idleMainLooper();
        pick(create, "fach_dialog", 0);
        create.findViewById(R.id.date_value).performClick();
        pickDate(new GregorianCalendar(2031, Calendar.MARCH, day));
        ((EditText) create.findViewById(R.id.title_input)).setText(title);
        assertTrue(menu(create, R.id.toolbar, R.id.action_save_entry));
    }

    /** Chooses the sort order in settings → Hausaufgaben and comes back to the list. */
    private static void chooseSortOrder(MainActivity main, int entry) {
        PreferenceFragment settings = HomeworkScreensTest.openHomeworkSettings(main);
        HomeworkScreensTest.tapPreference(settings, "sortierung_hausaufgaben");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(entry);
        ShadowLooper.idleMainLooper();
        settings.getActivity().finish();
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sortSettingOrdersTheListAndDropsHeaders() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Mathe");
        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);
        create(main, "A", 14);
        create(main, "B", 10);
        create(main, "C", 12);
        RecyclerView list = main.findViewById(R.id.fragment_home_list_view);
        swipe(list, row(list, "B"), true, new HomeworkJobTest.RecordingCanvas());

        // 0: open ones first, earliest first; done ones under their header.
        assertEquals("[Zu bearbeiten, C, A, Erledigt, B]", shownRows(list).toString());
        // 1: by date only, earliest first, without headers.
        chooseSortOrder(main, 1);
        assertEquals("[B, C, A]", shownRows(list).toString());
        // 3: by date only, latest first.
        chooseSortOrder(main, 3);
        assertEquals("[A, C, B]", shownRows(list).toString());
        // 2: open ones first, latest first, with the headers back.
        chooseSortOrder(main, 2);
        assertEquals("[Zu bearbeiten, A, C, Erledigt, B]", shownRows(list).toString());
    }

    private static long day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 10, 0, 0);
        return c.getTimeInMillis();
    }

    private static String dayOf(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd EEE", Locale.US).format(millis);
    }

    @Test
    public void nextLessonFollowsTheTimetableAndTheABWeek() throws Exception {
        MainActivity main = StartTest.startApp();
        Fach mathe = EnteredData.subject(main, "Mathe");
        // Mathe on Tuesdays of week B only (the timetable page is another job's screen).
        DatabaseAccess.setTimetableEntry(1, 0, 1, new Lesson(mathe, 0));

        // From a Wednesday of week A the next lesson is next week's Tuesday, in week B.
        long[] next = DatabaseAccess.findNextLessonDate(day(2026, Calendar.DECEMBER, 16), mathe, 0);
        assertEquals("2026-12-22 Tue", dayOf(next[0]));
        assertEquals(1, next[1]);
        // From a Wednesday of week B it is the Tuesday two weeks on.
        next = DatabaseAccess.findNextLessonDate(day(2026, Calendar.DECEMBER, 16), mathe, 1);
        assertEquals("2026-12-29 Tue", dayOf(next[0]));
        assertEquals(1, next[1]);
        // From a Friday the search starts in the next week, which is the other half.
        next = DatabaseAccess.findNextLessonDate(day(2026, Calendar.DECEMBER, 18), mathe, 0);
        assertEquals("2026-12-22 Tue", dayOf(next[0]));

        // In the form, choosing the subject moves the date to a Tuesday; the arrows step by two weeks.
        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);
        main.findViewById(R.id.fab).performClick();
        CreateHausaufgabenActivity create = next(main, CreateHausaufgabenActivity.class);
        create.findViewById(R.id.subject_row).performClick();
        ShadowLooper.idleMainLooper();
        pick(create, "fach_dialog", 0);
        TextView date = create.findViewById(R.id.date_value);
        SimpleDateFormat shown = new SimpleDateFormat("E, d. MMMM yyyy", Locale.getDefault());
        Calendar first = Calendar.getInstance();
        first.setTime(shown.parse(date.getText().toString()));
        assertEquals(Calendar.TUESDAY, first.get(Calendar.DAY_OF_WEEK));
        assertTrue(first.getTimeInMillis() > System.currentTimeMillis());
        create.findViewById(R.id.date_next).performClick();
        Calendar second = (Calendar) first.clone();
        second.add(Calendar.DAY_OF_MONTH, 14);
        assertEquals(shown.format(second.getTime()), date.getText().toString());
        create.findViewById(R.id.date_previous).performClick();
        assertEquals(shown.format(first.getTime()), date.getText().toString());
    }
}
