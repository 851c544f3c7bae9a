/*
 * Checks the timetable part of settings through the real app. Timetable lessons are entered in the
 * editor, and settings are opened from the drawer at header 1. The tests check both the stored
 * lessons, through StundenplanJobTest.storedLessons, and the timetable page MainActivity shows.
 * The first test swaps and copies the weeks; the second changes lesson count, time column and week
 * setting, then returns a result to MainActivity and checks the grid size and the last cell. The
 * static settingsIntent field keeps the starting intent so it can be handed back through
 * receiveResult.
 */
package tobi.software.hausaufgaben.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;
import tobi.software.hausaufgaben.stundenplan.EditStundenplanActivity;
import tobi.software.hausaufgaben.stundenplan.StundenplanJobTest;

/** Settings → Stundenplan: copying and swapping the weeks, and the grid following the timetable settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w411dp-h1000dp")
public class StundenplanSettingsTest {

    /**
     * Set by openTimetableSettings and handed back to MainActivity to act out the return from
     * settings.
     */
    static Intent settingsIntent;

    /** Opens settings from the drawer and taps the Stundenplan header. */
    static PreferenceFragment openTimetableSettings(MainActivity main) {
        StartTest.tapDrawer(main, R.id.dra_einstellungen);
        settingsIntent = shadowOf(main).getNextStartedActivity();
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ListView list = headers.getListView();
        // Takes the laid-out row at position 1, so the header list must be built and that row
        // visible.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ShadowLooper.idleMainLooper();
        // On a phone the header's screen replaces the header list in the same activity.
        return (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference with this key in the settings list. */
    static void tap(PreferenceFragment fragment, String key) {
        // Unlike SettingsTest.tap, it clicks only rows on screen, keeps scanning after a match,
        // and does nothing at all if the key is absent.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // Maps the adapter position to a child index; a row above or below the visible
                // range gives a null view.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static String name(RecyclerView page, int position) {
        // Reads the subject name shown in the page's cell at that adapter position.
        return ((TextView) StundenplanJobTest.cell(page, position).findViewById(R.id.nameView)).getText().toString();
    }

    @Test
    public void swapAndCopyActOnTheStoredTimetable() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Mathe", "R101");
        EnteredData.subject(main, "Deutsch", "R202");
        EditStundenplanActivity edit = StundenplanJobTest.openEditor(main);
        StundenplanJobTest.enterTwoLessons(edit);
        // Leaving the editor stores the lessons entered there.
        edit.onBackPressed();
        assertEquals("0000 2211 ", StundenplanJobTest.storedLessons(main));

        PreferenceFragment settings = openTimetableSettings(main);
        tap(settings, "stundenplan_swap_ab");
        assertEquals("2201 0010 ", StundenplanJobTest.storedLessons(main));
        RecyclerView page = main.findViewById(R.id.stundenplanView);
        // Lets the page behind settings redraw before its cells are read.
        ShadowLooper.idleMainLooper();
        // With five columns, cell 21 is row 4, column 1, and cell 7 is row 1, column 2.
        assertEquals("Deutsch", name(page, 21));
        assertEquals("", name(page, 7));

        tap(settings, "stundenplan_copy_a_to_b");
        // The copy asks for confirmation in a support AlertDialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2201 2211 ", StundenplanJobTest.storedLessons(main));
        // Switches the page to the other week; cells 21 and 7 show the same names as before.
        StundenplanJobTest.tapMenu(main, R.id.weekToggle);
        assertEquals("Deutsch", name(page, 21));
        assertEquals("", name(page, 7));
    }

    @Test
    public void theGridFollowsLessonCountTimeColumnAndWeekSetting() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Mathe", "R101");
        StartTest.tapDrawer(main, R.id.dra_stundenplan);

        PreferenceFragment settings = openTimetableSettings(main);
        // Opens the edit-text dialog; the new count is typed into its field and confirmed with the
        // framework dialog's positive button.
        tap(settings, "anzahl_stunden_tag");
        ((EditTextPreference) settings.findPreference("anzahl_stunden_tag")).getEditText().setText("8");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both are checkbox preferences, so each tap flips its current value.
        tap(settings, "zeit_in_stundenplan");
        tap(settings, "ab_woche_aktiviert");
        // RESULT_OK here makes MainActivity reload the settings and rebuild the page.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        // 5 day columns, a header row and 8 lesson rows; no week toggle.
        RecyclerView page = main.findViewById(R.id.stundenplanView);
        // 45 = 5 × (1 + 8): one header row and eight lesson rows, each five days wide.
        assertEquals(45, page.getAdapter().getItemCount());
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.weekToggle).isVisible());

        // Friday's 8th lesson is the last cell, in the editor and on the page.
        EditStundenplanActivity edit = StundenplanJobTest.openEditor(main);
        assertFalse(((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_current_week).isVisible());
        StundenplanJobTest.pickSubject(edit, "Mathe");
        RecyclerView editGrid = edit.findViewById(R.id.timetable_rv);
        // Scrolls so cell 44 is attached before it is looked up and clicked.
        editGrid.scrollToPosition(44);
        ShadowLooper.idleMainLooper();
        View last = StundenplanJobTest.cell(editGrid, 44);
        last.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Mathe", ((TextView) StundenplanJobTest.cell(editGrid, 44).findViewById(R.id.timetable_tv_lesson_subject)).getText().toString());
        edit.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("4700 ", StundenplanJobTest.storedLessons(main));
        page.scrollToPosition(44);
        ShadowLooper.idleMainLooper();
        // Cell 44 is row 8, column 4, Friday's 8th lesson; cell 43, Thursday's 8th, stays empty.
        assertEquals("Mathe", name(page, 44));
        assertEquals("", name(page, 43));
    }
}
