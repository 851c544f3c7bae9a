/*
 * Checks that the calendar page, left open in MainActivity, follows a holiday being deleted and
 * then restored. The holiday entered through EnteredData is deleted from its detail screen on the
 * holidays page, the calendar must lose today's bar, and the holiday is then restored through
 * settings, the holidays header and the deleted-holidays screen. The calendar is never reopened
 * afterwards, so the bar has to come back on the page already shown. EnteredData.startNext runs an
 * action and returns the activity it started, and EnteredData.layout measures the screens before
 * their views are read.
 */
package tobi.software.hausaufgaben.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.customUiElements.ColoredLineBackgroundSpan;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;

/** A holiday restored from the settings while the calendar is the page underneath. */
@RunWith(RobolectricTestRunner.class)
public class CalendarHolidayTest {

    /**
     * Lays out the main screen and finds today's cell among the visible CheckedTextView day cells
     * by calling their non-public getDate reflectively. It reports whether that cell's text
     * carries a ColoredLineBackgroundSpan, the holiday bar. A hidden cell for today is passed
     * over, and finding no visible one is an error.
     */
    private static boolean todayHasBar(MainActivity main) throws Exception {
        EnteredData.layout(main);
        MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
        for (CheckedTextView view : EnteredData.findAll(calendar, CheckedTextView.class)) {
            Method getDate = view.getClass().getDeclaredMethod("getDate");
            getDate.setAccessible(true);
            if (view.isShown() && CalendarDay.today().equals(getDate.invoke(view))) {
                CharSequence text = view.getText();
                return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ColoredLineBackgroundSpan.class).length > 0;
            }
        }
        throw new AssertionError("no cell for today");
    }

    @Test
    public void aRestoredHolidayReachesTheShownCalendar() throws Exception {
        MainActivity main = StartTest.startApp();
        EnteredData.holiday(main, "Pfingsten");
        // page 7: open the holiday and delete it
        StartTest.tapDrawer(main, R.id.dra_ferien);
        EnteredData.layout(main);
        RecyclerView holidays = StartTest.currentPage(main).getView().findViewById(R.id.recycler_view);
        // startNext runs the tap on the first holiday card and returns the detail activity it
        // started.
        Activity detail = EnteredData.startNext(main, () -> holidays.findViewHolderForAdapterPosition(0).itemView.performClick());
        EnteredData.menu(detail, R.id.toolbar, R.id.delete_ferien);

        StartTest.tapDrawer(main, R.id.dra_kalendar);
        // After the delete, the calendar shows no bar on today.
        assertFalse(todayHasBar(main));

        // settings, holidays, deleted holidays: restore it
        PreferenceActivity settings = (PreferenceActivity) EnteredData.startNext(main, () -> StartTest.tapDrawer(main, R.id.dra_einstellungen));
        ListView headers = settings.getListView();
        int position = -1;
        // The holidays header is found by the end of its fragment class name; the last match wins.
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            if (((PreferenceActivity.Header) headers.getAdapter().getItem(i)).fragment.endsWith("FerienPreferenceFragment"))
                position = i;
        }
        final int ferien = position;
        // The tap passes a freshly built header view along with its position.
        headers.performItemClick(headers.getAdapter().getView(ferien, null, headers), ferien, ferien);
        EnteredData.layout(settings);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        Preference retrieve = fragment.findPreference("start_activity_retrieve_deleted_ferien");
        // The preference's click listener is called directly, and the activity it starts is
        // returned.
        Activity deleted = EnteredData.startNext(settings, () -> retrieve.getOnPreferenceClickListener().onPreferenceClick(retrieve));
        ((RecyclerView) deleted.findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        EnteredData.layout(deleted);
        DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) deleted).getSupportFragmentManager().findFragmentByTag("retrieve_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // back on the calendar the holiday has its bar again
        assertEquals(1, DatabaseAccess.getHolidays().size());
        assertTrue(todayHasBar(main));
    }
}
