/*
 * Exercises the homework screens around the list through the started app: the detail screen opened
 * from a row, the create and edit form, the homework settings page and the screen for restoring
 * deleted homework. Each test starts the app, adds the subject "Mathe", drives views and dialogs
 * with the helpers from HomeworkJobTest and EnteredData, and checks results both in the database
 * via stored and in the visible list. openHomeworkSettings and tapPreference are also used by the
 * rules test to change the sort order. Results between activities are handed back by hand through
 * the shadow's receiveResult.
 */
package tobi.software.hausaufgaben.hausaufgaben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tobi.software.hausaufgaben.hausaufgaben.HomeworkJobTest.fillAndSave;
import static tobi.software.hausaufgaben.hausaufgaben.HomeworkJobTest.row;
import static tobi.software.hausaufgaben.hausaufgaben.HomeworkJobTest.shownRows;
import static tobi.software.hausaufgaben.hausaufgaben.HomeworkJobTest.stored;
import static tobi.software.hausaufgaben.hausaufgaben.HomeworkJobTest.swipe;
import static tobi.software.hausaufgaben.overview.EnteredData.dialog;
import static tobi.software.hausaufgaben.overview.EnteredData.menu;
import static tobi.software.hausaufgaben.overview.EnteredData.next;
import static tobi.software.hausaufgaben.overview.EnteredData.pick;
import static tobi.software.hausaufgaben.overview.EnteredData.pickDate;
import static tobi.software.hausaufgaben.overview.EnteredData.press;
import static tobi.software.hausaufgaben.overview.EnteredData.tapInDialog;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;
import tobi.software.hausaufgaben.preferences.SettingsActivity;

/** The homework screens a person uses besides the list: detail, form, settings and restore. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkScreensTest {

    /**
     * The cast means id must name a TextView or one of its subclasses, such as the EditText note
     * input.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens settings from the drawer and taps the header "Hausaufgaben". */
    static PreferenceFragment openHomeworkSettings(MainActivity main) {
        SettingsActivity headers = EnteredData.openSettings(main);
        ListView list = headers.getListView();
        // Every header whose title resource is the homework header is clicked; the loop does not
        // stop at the first match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
            if (header.titleRes == R.string.pref_header_hausaufgaben) shadowOf(list).performItemClick(i);
        }
        ShadowLooper.idleMainLooper();
        // The first fragment in the settings activity is taken as the homework preference page
        // opened by that click.
        return (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row of the preference with key. */
    static void tapPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only adapter items that are preferences are matched by key; each matching row is
            // clicked.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Idling lets the dialog or activity started by the click appear before the caller looks
        // for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void detailShowsMarksDoneEditsCopiesSharesAndDeletes() {
        MainActivity main = StartTest.startApp();
        Fach mathe = EnteredData.subject(main, "Mathe");

        // Created from the overview FAB's type dialog, with a date from the picker.
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        // On the overview page the FAB first opens a type dialog; choosing the standard type leads
        // to the homework form.
        main.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        tapInDialog(main, "create_dialog", R.id.standard_type_radio);
        CreateHausaufgabenActivity create = next(main, CreateHausaufgabenActivity.class);
        create.findViewById(R.id.subject_row).performClick();
        ShadowLooper.idleMainLooper();
        pick(create, "fach_dialog", 0);
        create.findViewById(R.id.date_value).performClick();
        // pickDate answers the date picker opened by tapping the date field.
        pickDate(new GregorianCalendar(2031, Calendar.MARCH, 14));
        create.findViewById(R.id.reminder_switch).performClick();
        ((EditText) create.findViewById(R.id.title_input)).setText("Vokabeln");
        ((EditText) create.findViewById(R.id.note_input)).setText("Lektion 4");
        assertTrue(menu(create, R.id.toolbar, R.id.action_save_entry));
        Homework saved = stored(mathe, "Vokabeln");
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(saved.getDueDate());
        // Year, month and day are packed into one number so the time of day does not matter: 2031
        // * 10000 + 2 * 100 + 14 = 20310214, as Calendar.MARCH is 2.
        assertEquals(2031 * 10000 + Calendar.MARCH * 100 + 14,
                due.get(Calendar.YEAR) * 10000 + due.get(Calendar.MONTH) * 100 + due.get(Calendar.DAY_OF_MONTH));
        assertTrue(saved.isReminder());

        // A tap on the row opens the detail screen.
        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);
        RecyclerView list = main.findViewById(R.id.fragment_home_list_view);
        row(list, "Vokabeln").performClick();
        DetailHausaufgabenActivity detail = next(main, DetailHausaufgabenActivity.class);
        CollapsingToolbarLayout toolbar = detail.findViewById(R.id.toolbar_layout);
        assertEquals("Vokabeln", toolbar.getTitle().toString());
        assertEquals("Mathe", text(detail, R.id.detail_subject_name));
        assertEquals("Lektion 4", text(detail, R.id.detail_description));
        // The detail screen shows the due date with the full weekday name in the default locale.
        assertEquals(new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault()).format(new Date(saved.getDueDate())),
                text(detail, R.id.date));

        // The FAB marks it done, and a second tap takes that back.
        detail.findViewById(R.id.fab).performClick();
        assertTrue(stored(mathe, "Vokabeln").isSticky());
        assertEquals("Erledigt", text(detail, R.id.time));
        detail.findViewById(R.id.fab).performClick();
        assertFalse(stored(mathe, "Vokabeln").isSticky());

        // Copy: tap the title, then "kopieren".
        toolbar.performClick();
        ShadowLooper.idleMainLooper();
        press(detail, "action_bar_dialog", DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Vokabeln", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Share as text and as a calendar entry.
        assertTrue(menu(detail, R.id.toolbar, R.id.action_share_entry));
        // The examtype_radio choice shares plain text through a chooser, whose wrapped send intent
        // sits in EXTRA_INTENT; standard_radio below starts a calendar insert instead.
        tapInDialog(detail, "share_dialog", R.id.examtype_radio);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mathe – Hausaufgabe", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Vokabeln:\nLektion 4"));
        assertTrue(menu(detail, R.id.toolbar, R.id.action_share_entry));
        tapInDialog(detail, "share_dialog", R.id.standard_radio);
        Intent calendar = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Mathe – Vokabeln", calendar.getStringExtra(android.provider.CalendarContract.Events.TITLE));

        // Edit opens the form filled; the saved change shows on the detail screen and in the list.
        assertTrue(menu(detail, R.id.toolbar, R.id.action_edit_entry));
        // peekNextStartedActivity reads the intent without removing it, keeping it for the
        // receiveResult call below while next opens the form.
        Intent editIntent = shadowOf(detail).peekNextStartedActivity();
        CreateHausaufgabenActivity edit = next(detail, CreateHausaufgabenActivity.class);
        EditText title = edit.findViewById(R.id.title_input);
        assertEquals("Vokabeln", title.getText().toString());
        assertEquals("Lektion 4", text(edit, R.id.note_input));
        assertEquals("Mathe", text(edit, R.id.subject_name));
        title.setText("Vokabeln lernen");
        assertTrue(menu(edit, R.id.toolbar, R.id.action_save_entry));
        assertTrue(edit.isFinishing());
        // Delivering RESULT_OK makes the detail screen show the edited title; the check on the
        // stored entry shows editing kept the due date.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("Vokabeln lernen", toolbar.getTitle().toString());
        assertEquals(saved.getDueDate(), stored(mathe, "Vokabeln lernen").getDueDate());
        // The list behind the detail screen shows the new title as well.
        assertNotNull(row(list, "Vokabeln lernen"));

        // Delete, after the question.
        assertTrue(menu(detail, R.id.toolbar, R.id.action_delete_entry));
        // The positive button of the delete question removes the entry from the database and the
        // list and closes the detail screen.
        press(detail, "delete_dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertNull(stored(mathe, "Vokabeln lernen"));
        assertNull(row(list, "Vokabeln lernen"));
    }

    @Test
    public void formRefusesSavingWithoutSubjectAndAsksBeforeDiscarding() {
        MainActivity main = StartTest.startApp();
        Fach mathe = EnteredData.subject(main, "Mathe");
        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);

        // The empty list's text ends in a link that opens the form.
        TextView empty = main.findViewById(R.id.fragment_home_empty_list_indicator);
        assertEquals("Keine Hausaufgaben eingetragen. Hausaufgabe hinzufügen", empty.getText().toString());
        // The indicator's text is a Spanned whose first clickable span covers only the trailing
        // link words; calling its onClick directly opens the form.
        Spanned link = (Spanned) empty.getText();
        ClickableSpan[] spans = link.getSpans(0, link.length(), ClickableSpan.class);
        assertEquals("Hausaufgabe hinzufügen", link.subSequence(link.getSpanStart(spans[0]), link.getSpanEnd(spans[0])).toString());
        spans[0].onClick(empty);
        CreateHausaufgabenActivity create = next(main, CreateHausaufgabenActivity.class);
        ((EditText) create.findViewById(R.id.title_input)).setText("Referat");
        // Saving without a subject is handled but the form stays open and explains why in a
        // snackbar.
        assertTrue(menu(create, R.id.toolbar, R.id.action_save_entry));
        assertFalse(create.isFinishing());
        assertEquals("Du musst ein Fach wählen", text(create, android.support.design.R.id.snackbar_text));

        // Back with changes asks; "verwerfen" leaves without saving.
        create.onBackPressed();
        ShadowLooper.idleMainLooper();
        press(create, "discard_dialog", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(create.isFinishing());
        assertTrue(DatabaseAccess.getHomeworksForSubject(mathe.getId()).isEmpty());

        // Back without changes leaves at once.
        main.findViewById(R.id.fab).performClick();
        create = next(main, CreateHausaufgabenActivity.class);
        // An untouched form closes at once and shows no discard dialog, so dialog returns null.
        create.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(create.isFinishing());
        assertNull(dialog(create, "discard_dialog"));

        // "speichern" in the question saves.
        main.findViewById(R.id.fab).performClick();
        create = next(main, CreateHausaufgabenActivity.class);
        create.findViewById(R.id.subject_row).performClick();
        ShadowLooper.idleMainLooper();
        pick(create, "fach_dialog", 0);
        ((EditText) create.findViewById(R.id.title_input)).setText("Referat");
        create.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The positive button in the same question saves the entry before leaving.
        press(create, "discard_dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
        assertNotNull(stored(mathe, "Referat"));
    }

    @Test
    public void restoreFromSettingsBringsDeletedHomeworkBack() {
        MainActivity main = StartTest.startApp();
        Fach mathe = EnteredData.subject(main, "Mathe");
        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);
        main.findViewById(R.id.fab).performClick();
        fillAndSave(next(main, CreateHausaufgabenActivity.class), 0, "Gedicht", "auswendig");
        RecyclerView list = main.findViewById(R.id.fragment_home_list_view);
        // A left swipe deletes the entry, which is what makes it available to restore.
        swipe(list, row(list, "Gedicht"), false, new HomeworkJobTest.RecordingCanvas());
        assertNull(stored(mathe, "Gedicht"));

        PreferenceFragment settings = openHomeworkSettings(main);
        // This preference opens the restore screen from the settings activity, not from the main
        // activity.
        tapPreference(settings, "start_activity_retrieve_deleted_has");
        RetrieveHausaufgabeActivity retrieve = next(settings.getActivity(), RetrieveHausaufgabeActivity.class);
        RecyclerView deleted = retrieve.findViewById(R.id.recycler_view);
        assertEquals("[Gedicht]", shownRows(deleted).toString());
        // Tapping a deleted row asks first; the positive button restores it.
        row(deleted, "Gedicht").performClick();
        ShadowLooper.idleMainLooper();
        press(retrieve, "retrieve_dialog", DialogInterface.BUTTON_POSITIVE);

        // The restored entry keeps its note; it leaves the deleted list, whose empty view then
        // shows, and returns under the open header of the main list.
        Homework back = stored(mathe, "Gedicht");
        assertEquals("auswendig", back.getDescription());
        assertEquals("[]", shownRows(deleted).toString());
        assertEquals(android.view.View.VISIBLE, retrieve.findViewById(R.id.empty_view).getVisibility());
        assertEquals("[Zu bearbeiten, Gedicht, Erledigt]", shownRows(list).toString());
    }
}
