/*
 * Drives the test (Arbeit) screens the way a person would, under Robolectric. Each test starts the
 * app with StartTest.startApp, enters a subject through EnteredData and opens the Arbeiten page
 * from the drawer. It then works through CreateArbeitActivity, DetailArbeitActivity,
 * CreateNoteActivity and the settings screens, checking both the shown views and what
 * DatabaseAccess returns. Robolectric only records an activity started for a result, so the test
 * builds it from the recorded intent, operates it, and hands its result code and intent back with
 * receiveResult. The helpers createTest, openDetail and addGrade bundle the repeated steps, and
 * idle runs queued main-looper work so dialogs and list changes exist before the next check.
 */
package tobi.software.hausaufgaben.arbeiten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tobi.software.hausaufgaben.overview.EnteredData.inDays;
import static tobi.software.hausaufgaben.overview.EnteredData.menu;
import static tobi.software.hausaufgaben.overview.EnteredData.next;
import static tobi.software.hausaufgaben.overview.EnteredData.pick;
import static tobi.software.hausaufgaben.overview.EnteredData.pickDate;
import static tobi.software.hausaufgaben.overview.EnteredData.press;
import static tobi.software.hausaufgaben.overview.EnteredData.tapInDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.noten.CreateNoteActivity;
import tobi.software.hausaufgaben.overview.EnteredData;
import tobi.software.hausaufgaben.preferences.SettingsActivity;

/** Tests (Arbeiten): created, listed, graded, deleted with undo and restored, all through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ArbeitenTest {

    /**
     * Runs one test through its whole life: created from the page's FAB, shown as a row, graded on
     * its detail screen, deleted there and brought back with the undo action on the main screen.
     */
    @Test
    public void createListGradeDeleteAndUndo() {
        MainActivity main = StartTest.startApp();
        // A subject must exist, since createTest picks entry 0 of the subject dialog.
        EnteredData.subject(main, "Mathe");
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        assertTrue(StartTest.currentPage(main) instanceof ArbeitenFragment);
        // The empty-list view is held on to here and checked again after create, delete and undo,
        // so the page must show and hide this same view in place.
        TextView empty = main.findViewById(R.id.no_entries_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().endsWith(main.getString(R.string.arbeit_hinzufuegen)));

        main.findViewById(R.id.fab).performClick();
        createTest(main, "Analysis", "Ableitungen", inDays(5));
        assertEquals(View.GONE, empty.getVisibility());
        View row = row(main, "Analysis");
        assertEquals("Mathe", text(row, R.id.name_textview));
        assertEquals("Ableitungen", text(row, R.id.topics_textview));
        // With one test stored, index 0 is the test just created; its id is compared with the test
        // found through the grade, before delete and after undo.
        Arbeit stored = DatabaseAccess.getTests().get(0);
        assertEquals("Analysis", stored.getTitle());
        // isChecked is true right after createTest, which taps the reminder switch once.
        assertTrue(stored.isChecked());

        DetailArbeitActivity detail = openDetail(main, "Analysis");
        assertEquals("Ableitungen", text(detail.getWindow().getDecorView(), R.id.detail_description));
        assertEquals(detail.getString(R.string.erinnerung_an), text(detail.getWindow().getDecorView(), R.id.detail_reminder));
        // Grade 2 at weight 50; the returned id is the grade's own row, used below to look up the
        // linked test.
        long noteId = addGrade(detail, "2", "50");
        // The grade is shown with two decimals in the default locale, so 2 reads "2.00", or "2,00"
        // under a German locale.
        assertEquals(String.format(Locale.getDefault(), "%.02f", 2f), text(detail.getWindow().getDecorView(), R.id.note_view));
        assertEquals("50%", text(detail.getWindow().getDecorView(), R.id.weight_view));
        // Once a grade exists, the detail FAB that addGrade uses to add one is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.fab).getVisibility());
        // The grade is linked back to the test: the lookup by grade id yields the stored test.
        assertEquals(stored.getId(), DatabaseAccess.getTestsForGradeId(noteId).get(0).getId());
        // The test is 5 days away, so the "2" here is the grade, which the row shows in its
        // days-left field once graded; the main list has updated while the detail screen was on
        // top.
        assertEquals("2", text(row(main, "Analysis"), R.id.days_left_textview));

        menu(detail, R.id.toolbar, R.id.action_delete_entry);
        press(detail, "delete_dialog", DialogInterface.BUTTON_POSITIVE);
        // Confirming the delete closes the detail screen and removes the test from the database.
        assertTrue(detail.isFinishing());
        assertTrue(DatabaseAccess.getTests().isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The undo snackbar is looked up on the main screen, not on the closing detail screen.
        View undo = main.findViewById(R.id.snackbar_action);
        assertEquals(main.getString(R.string.rueckgaengig), ((TextView) undo).getText().toString());
        undo.performClick();
        // idle lets any posted list update run before the row is looked up.
        idle();
        assertEquals("2", text(row(main, "Analysis"), R.id.days_left_textview));
        // Undo brings back the same id with its grade link intact.
        assertEquals(stored.getId(), DatabaseAccess.getTestsForGradeId(noteId).get(0).getId());
    }

    /**
     * Two tests created from different places, the Arbeiten page's FAB and the overview's create
     * dialog, must be listed by date, not by creation order.
     */
    @Test
    public void listsTestsByDateWhicheverWayTheyWereCreated() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Deutsch");
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        main.findViewById(R.id.fab).performClick();
        createTest(main, "Erörterung", "", inDays(12));

        // The overview's FAB offers the test among the types.
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        main.findViewById(R.id.fab).performClick();
        idle();
        // The overview FAB shows its type choice as a dialog fragment tagged "create_dialog"; the
        // idle above lets it be added first.
        DialogFragment types = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("create_dialog");
        TextView testChoice = types.getDialog().findViewById(R.id.homework_radio);
        assertEquals(main.getString(R.string.arbeit), testChoice.getText().toString());
        // Tapping the choice with id homework_radio, which carries the test label, starts
        // CreateArbeitActivity, which createTest then picks up.
        testChoice.performClick();
        idle();
        createTest(main, "Gedichte", "", inDays(3));

        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        RecyclerView rv = main.findViewById(R.id.recycler);
        // Gedichte, due in 3 days and created second, comes before Erörterung, due in 12;
        // getChildAt relies on both rows being laid out in list order.
        assertEquals("Gedichte", text(rv.getChildAt(0), R.id.title_textview));
        assertEquals("Erörterung", text(rv.getChildAt(1), R.id.title_textview));
    }

    /**
     * Tapping the grade area opens a dialog with edit and delete: edit opens CreateNoteActivity
     * with the grade filled in, and delete asks first and then clears the grade from the test.
     */
    @Test
    public void gradeDialogEditsAndDeletesAsLabelled() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Physik");
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        main.findViewById(R.id.fab).performClick();
        createTest(main, "Optik", "Linsen", inDays(2));
        DetailArbeitActivity detail = openDetail(main, "Optik");
        long noteId = addGrade(detail, "3", "100");

        // Edit: the grade opens in the grade editor, and the changed grade is shown.
        detail.findViewById(R.id.infoAreaContent).performClick();
        idle();
        tapInDialog(detail, "note_detail_dialog", R.id.report_edit_details_grade);
        // The edit option starts the grade editor for a result rather than changing the grade in
        // place.
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(CreateNoteActivity.class.getName(), edit.intent.getComponent().getClassName());
        CreateNoteActivity editor = Robolectric.buildActivity(CreateNoteActivity.class, edit.intent).setup().get();
        EditText gradeInput = editor.findViewById(R.id.noteEditField);
        // The stored grade 3 comes back as a float, hence "3.0" in the field.
        assertEquals("3.0", gradeInput.getText().toString());
        gradeInput.setText("1.5");
        menu(editor, R.id.toolbar, R.id.action_save_note);
        // The editor's result is delivered to the detail screen by hand, since Robolectric only
        // records the start.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        assertEquals(String.format(Locale.getDefault(), "%.02f", 1.5f), text(detail.getWindow().getDecorView(), R.id.note_view));
        // 1.5 is exact in binary, so a zero delta holds.
        assertEquals(1.5f, DatabaseAccess.getGradeById(noteId).getGrade(), 0f);

        // Delete: after confirming, the test has no grade and offers to add one again.
        detail.findViewById(R.id.infoAreaContent).performClick();
        idle();
        tapInDialog(detail, "note_detail_dialog", R.id.report_delete_details_grade);
        // Delete needs a second confirmation in the dialog tagged "note_delete_dialog" before
        // anything is removed.
        press(detail, "note_delete_dialog", DialogInterface.BUTTON_POSITIVE);
        assertNull(DatabaseAccess.getGradeById(noteId));
        // The test's id comes from the detail screen's "id" extra; the test's own grade reference
        // must be cleared as well as the grade row.
        assertNull(DatabaseAccess.getTestById(detail.getIntent().getLongExtra("id", -1)).getNote());
        // Without a grade the grade controls hide and the add FAB returns.
        assertEquals(View.GONE, detail.findViewById(R.id.note_controls_wrap).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fab).getVisibility());
    }

    /**
     * Edits a graded test, deletes it and restores it from the settings' deleted-tests screen; the
     * restored test must carry the edited title and still point at its grade.
     */
    @Test
    public void restoreFromSettingsKeepsTheEditedTestAndItsGrade() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Chemie");
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        main.findViewById(R.id.fab).performClick();
        createTest(main, "Säuren", "", inDays(4));
        DetailArbeitActivity detail = openDetail(main, "Säuren");
        long noteId = addGrade(detail, "4", "50");

        // Edit the test from its detail screen.
        menu(detail, R.id.toolbar, R.id.action_edit_entry);
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        // The recorded edit intent is built into CreateArbeitActivity, which must open with the
        // stored title.
        CreateArbeitActivity editor = Robolectric.buildActivity(CreateArbeitActivity.class, edit.intent).setup().get();
        EditText title = editor.findViewById(R.id.title_input);
        assertEquals("Säuren", title.getText().toString());
        title.setText("Säuren und Basen");
        menu(editor, R.id.toolbar, R.id.action_save_entry);
        shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        // row throws if no card has the new title, so this also checks that the main page's list
        // took the edit.
        assertEquals("Säuren und Basen", text(row(main, "Säuren und Basen"), R.id.title_textview));

        menu(detail, R.id.toolbar, R.id.action_delete_entry);
        press(detail, "delete_dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(DatabaseAccess.getTests().isEmpty());

        // Settings -> Arbeiten -> deleted tests.
        SettingsActivity headers = EnteredData.openSettings(main);
        ListView headerList = headers.getListView();
        // Searches the settings headers for the one whose fragment is ArbeitenPreferenceFragment;
        // if several matched, the last would win.
        int position = -1;
        for (int i = 0; i < headerList.getAdapter().getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headerList.getAdapter().getItem(i);
            if (SettingsActivity.ArbeitenPreferenceFragment.class.getName().equals(header.fragment))
                position = i;
        }
        // A tap on that header position opens its preference page.
        headerList.performItemClick(null, position, headerList.getAdapter().getItemId(position));
        idle();
        // On a phone the page replaces the header list in the same screen.
        PreferenceFragment page = (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
        assertTrue(page instanceof SettingsActivity.ArbeitenPreferenceFragment);
        // The preference is found by key, then the list row holding that same object is tapped, as
        // a person would, to start the deleted-tests screen.
        Preference retrieve = page.findPreference("start_activity_retrieve_deleted_arbeiten");
        ListView prefList = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < prefList.getAdapter().getCount(); i++) {
            // Compared by identity with the instance the fragment returned.
            if (prefList.getAdapter().getItem(i) == retrieve)
                prefList.performItemClick(null, i, prefList.getAdapter().getItemId(i));
        }
        // The deleted-tests screen is built from the intent recorded on the settings activity.
        RetrieveArbeitenActivity restore = Robolectric.buildActivity(RetrieveArbeitenActivity.class, shadowOf(headers).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView deleted = restore.findViewById(R.id.recycler);
        // The list is laid out at a fixed size so its first child exists before it is read.
        layout(deleted);
        assertEquals("Säuren und Basen", text(deleted.getChildAt(0), R.id.title_textview));
        deleted.getChildAt(0).performClick();
        idle();
        // Tapping the deleted test shows a confirmation dialog tagged "retrieve_dialog".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) restore.getSupportFragmentManager().findFragmentByTag("retrieve_dialog")).getDialog();
        assertEquals(restore.getString(R.string.arbeit_wiederherstellen), text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message must name the test in German quotes and its subject; the full message is the
        // assertion's failure text.
        assertTrue(message, message.startsWith("Die Arbeit „Säuren und Basen“") && message.contains("Chemie"));
        press(restore, "retrieve_dialog", DialogInterface.BUTTON_POSITIVE);
        // With the only deleted test restored, the deleted-tests list is empty.
        assertEquals(View.VISIBLE, restore.findViewById(R.id.no_entries_view).getVisibility());

        // The restored card is back on the main page under its edited title.
        assertEquals("4", text(row(main, "Säuren und Basen"), R.id.days_left_textview));
        // The grade link survives delete and restore, and the grade row itself is still stored.
        assertEquals("Säuren und Basen", DatabaseAccess.getTestsForGradeId(noteId).get(0).getTitle());
        assertNotNull(DatabaseAccess.getGradeById(noteId));
    }

    /** Tests added while the page is shown are listed in place; on a short screen the page opens at the first test still to come, with its own date and days left. */
    @Test
    @Config(qualifiers = "h300dp")
    public void opensAtTheFirstComingTestWithItsDate() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Englisch");
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        // Four tests are created out of date order, one already 2 days past; sorted by date they
        // run -2, 3, 6, 9.
        for (int days : new int[]{6, 9, -2, 3}) {
            main.findViewById(R.id.fab).performClick();
            createTest(main, "In " + days, "", inDays(days));
        }
        // each card added while the page is shown holds the test stored at its place
        RecyclerView rv = main.findViewById(R.id.recycler);
        for (int i = 0; i < rv.getChildCount(); i++) {
            int position = rv.getChildAdapterPosition(rv.getChildAt(i));
            // Children without an adapter position, or beyond the stored list, are skipped; every
            // other card must show the title stored at its position in getTests.
            if (position >= 0 && position < DatabaseAccess.getTests().size())
                assertEquals(DatabaseAccess.getTests().get(position).getTitle(), text(rv.getChildAt(i), R.id.title_textview));
        }
        // Leaving for the calendar and coming back builds the page anew, which is when it opens at
        // the first coming test.
        StartTest.tapDrawer(main, R.id.dra_kalendar);
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        idle();
        rv = main.findViewById(R.id.recycler);
        // On the 300dp-high screen the first fully visible card is checked; the past test at -2
        // sorts above it.
        View first = rv.findViewHolderForAdapterPosition(((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition()).itemView;
        assertEquals("In 3", text(first, R.id.title_textview));
        // The date follows the "d. MMM" pattern in the default locale.
        assertEquals(new SimpleDateFormat("d. MMM", Locale.getDefault()).format(inDays(3).getTime()), text(first, R.id.dateTextView));
        // Days left carry a plus sign for a test still to come.
        assertEquals("+3", text(first, R.id.days_left_textview));
    }

    // --- the person's steps ---

    /** Fills CreateArbeitActivity: the only subject from the picker, title, topics, reminder on and a date from the date picker. */
    private static void createTest(MainActivity main, String title, String topics, Calendar date) {
        // next hands back the CreateArbeitActivity started by the tap made before this call.
        CreateArbeitActivity create = next(main, CreateArbeitActivity.class);
        create.findViewById(R.id.subject_row).performClick();
        // idle lets the subject dialog appear before its position 0 is picked.
        idle();
        pick(create, "fach_dialog", 0);
        ((EditText) create.findViewById(R.id.title_input)).setText(title);
        ((EditText) create.findViewById(R.id.note_input)).setText(topics);
        // One tap toggles the reminder switch from its starting state.
        create.findViewById(R.id.reminder_switch).performClick();
        create.findViewById(R.id.date_value).performClick();
        // pickDate sets the date in the picker that the date row opened.
        pickDate(date);
        menu(create, R.id.toolbar, R.id.action_save_entry);
        // Saving must finish the editor; if it stays open, the save did not go through.
        assertTrue(create.isFinishing());
    }

    /** Taps the list row of the test, which opens its detail screen. */
    private static DetailArbeitActivity openDetail(MainActivity main, String title) {
        row(main, title).performClick();
        return next(main, DetailArbeitActivity.class);
    }

    /** The detail FAB opens CreateNoteActivity; grade and weight typed and saved; the result goes back. Returns the grade's id. */
    private static long addGrade(DetailArbeitActivity detail, String grade, String weight) {
        detail.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        // Only an intent for CreateNoteActivity is accepted here.
        assertEquals(CreateNoteActivity.class.getName(), request.intent.getComponent().getClassName());
        CreateNoteActivity create = Robolectric.buildActivity(CreateNoteActivity.class, request.intent).setup().get();
        ((EditText) create.findViewById(R.id.noteEditField)).setText(grade);
        ((EditText) create.findViewById(R.id.gradeWeightField)).setText(weight);
        // Saving finishes the editor and sets the result that is passed on below.
        menu(create, R.id.toolbar, R.id.action_save_note);
        assertTrue(create.isFinishing());
        Intent result = shadowOf(create).getResultIntent();
        // The result is delivered to the detail screen, which then shows the grade.
        shadowOf(detail).receiveResult(request.intent, shadowOf(create).getResultCode(), result);
        idle();
        // The new grade's id comes back in the "result_noteId" extra, or -1 if that extra is
        // absent.
        return result.getLongExtra("result_noteId", -1);
    }

    // --- view helpers ---

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs what falls due, so posted dialog and
        // list work has happened before the next check.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private static void layout(View view) {
        // Measures and lays out at a fixed 1080 by 1920 px so a RecyclerView creates its child
        // views before they are read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The row of page 4 that shows the title. */
    private static View row(MainActivity main, String title) {
        // Searches only the cards currently laid out, passing over children without a title view;
        // on a miss the error lists every title seen, which makes a failure readable.
        RecyclerView rv = main.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View title1 = rv.getChildAt(i).findViewById(R.id.title_textview);
            if (title1 != null) {
                shown.add(((TextView) title1).getText().toString());
                if (title.equals(shown.get(shown.size() - 1)))
                    return rv.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not listed; shown: " + shown);
    }

    private static String text(View root, int id) {
        // A missing id gives a NullPointerException rather than an assertion message.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
