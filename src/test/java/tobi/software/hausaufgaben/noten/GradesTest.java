/*
 * Drives the grades feature as a person would under Robolectric: helpers tap drawer entries and
 * FABs, fill the subject and grade screens, pick entries from dialogs, and read the grades
 * RecyclerView back as text rows. Every test starts a fresh app through StartTest.startApp and
 * then asserts on the shown averages, rows and dialogs and on what DatabaseAccess stores. The
 * helpers idle the main looper after actions, so dialogs, listeners and started activities are in
 * place before the next step. Order matters: a subject must exist before a grade picks it, and
 * save asserts that the screen finishes, so an incomplete form fails the test there.
 */
package tobi.software.hausaufgaben.noten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tobi.software.hausaufgaben.overview.EnteredData.find;
import static tobi.software.hausaufgaben.overview.EnteredData.inDays;
import static tobi.software.hausaufgaben.overview.EnteredData.menu;
import static tobi.software.hausaufgaben.overview.EnteredData.next;
import static tobi.software.hausaufgaben.overview.EnteredData.pickDate;
import static tobi.software.hausaufgaben.overview.EnteredData.press;
import static tobi.software.hausaufgaben.overview.EnteredData.tapInDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.customUiElements.GradeChartDialog;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.DetailFachActivity;
import tobi.software.hausaufgaben.faecher.CreateFachActivity;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;
import tobi.software.hausaufgaben.preferences.AppPreferences;

/** Grades (page 5): entered through the app's screens, listed with their averages. */
@RunWith(RobolectricTestRunner.class)
public class GradesTest {

    // ---- what a person does ----

    /** Subjects page FAB → CreateFachActivity: name, written and oral share, save. */
    static void addSubject(MainActivity main, String name, String written, String oral) {
        StartTest.tapDrawer(main, R.id.dra_facher);
        main.findViewById(R.id.fab).performClick();
        // next, from EnteredData, yields the screen the FAB started as a CreateFachActivity, which
        // the test then fills.
        CreateFachActivity create = next(main, CreateFachActivity.class);
        ((EditText) create.findViewById(R.id.create_fach_name)).setText(name);
        ((EditText) create.findViewById(R.id.create_fach_first_value)).setText(written);
        ((EditText) create.findViewById(R.id.create_fach_second_value)).setText(oral);
        // assertTrue on menu's result makes the step fail here when triggering the toolbar's done
        // item reports false.
        assertTrue(menu(create, R.id.create_fach_toolbar, R.id.create_fach_done_item));
        ShadowLooper.idleMainLooper();
        // isFinishing shows that the save was accepted; a form the activity refuses would stay
        // open and stop the test at this point.
        assertTrue(create.isFinishing());
    }

    /** Grades page FAB → CreateNoteActivity. */
    static CreateNoteActivity openCreateNote(MainActivity main) {
        StartTest.tapDrawer(main, R.id.dra_noten);
        main.findViewById(R.id.fab).performClick();
        return next(main, CreateNoteActivity.class);
    }

    /** Fills the create screen: subject from the picker, grade, type; the weight follows the type unless given. */
    static void fillNote(CreateNoteActivity create, String subject, String grade, int type, String weight) {
        // Tapping the subject row opens the subject picker as a dialog fragment tagged
        // fach_dialog. Idling lets it show before its ListView is searched.
        create.findViewById(R.id.gradesFragNTitleRelContainer).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = find(dialogView(create, "fach_dialog"), ListView.class);
        clickListItem(list, subject);
        ((Spinner) create.findViewById(R.id.gradeTypeSpinner)).setSelection(type);
        // The type is chosen before the grade and the weight because choosing it fills the weight
        // field (100 for type 0, 50 for type 1, as the last test asserts). Idling lets that happen
        // now, so a weight given below overrides it rather than being overwritten.
        ShadowLooper.idleMainLooper();
        ((EditText) create.findViewById(R.id.noteEditField)).setText(grade);
        // null keeps the weight the chosen type put in.
        if (weight != null) {
            ((EditText) create.findViewById(R.id.gradeWeightField)).setText(weight);
        }
    }

    static void save(CreateNoteActivity create) {
        // menu triggers the toolbar's save item; idling and isFinishing then confirm that the
        // grade was accepted and the screen closes.
        assertTrue(menu(create, R.id.toolbar, R.id.action_save_note));
        ShadowLooper.idleMainLooper();
        assertTrue(create.isFinishing());
    }

    /** The date of the create screen moved back from the next lesson day (none set: tomorrow) to today. */
    static void dateBackToToday(CreateNoteActivity create) {
        TextView date = create.findViewById(R.id.date);
        create.findViewById(R.id.dateBack).performClick();
        // Today is formatted with the same pattern the screen shows, E, d. MMMM yyyy in the
        // default locale. The check fails if one back step overshoots or falls short.
        assertEquals(new SimpleDateFormat("E, d. MMMM yyyy", Locale.getDefault()).format(new Date()), date.getText().toString());
    }

    static void addGrade(MainActivity main, String subject, String grade, int type, String weight) {
        // Every grade added this way is dated today, so the list rows repeat today's day text.
        CreateNoteActivity create = openCreateNote(main);
        fillNote(create, subject, grade, type, weight);
        dateBackToToday(create);
        save(create);
    }

    /** A grade dated yesterday: the previous-date button once more. */
    static void addGradeOfYesterday(MainActivity main, String subject, String grade) {
        CreateNoteActivity create = openCreateNote(main);
        fillNote(create, subject, grade, 0, null);
        dateBackToToday(create);
        // The extra dateBack moves the grade to the day before today. The group test uses this to
        // put one grade outside a group that starts today.
        create.findViewById(R.id.dateBack).performClick();
        save(create);
    }

    static View dialogView(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        // The dialog is looked up by its fragment tag, and the tag doubles as the assertNotNull
        // message, so a failed lookup names the dialog. The decor view covers the dialog's whole
        // window.
        return dialog.getDialog().getWindow().getDecorView();
    }

    static void clickListItem(ListView list, String text) {
        // getView is called without a recycled view, so each row is inflated fresh and its texts
        // can be read without laying the list out. The matching row is clicked with its position
        // and id through performItemClick, which runs the list's item listener.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // contains compares whole TextView texts, not substrings, so Bio does not match a row
            // reading Biologie.
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no row carries the text.
        throw new AssertionError("no row " + text);
    }

    /**
     * Collects texts depth first in child order: a TextView adds its own text, a ViewGroup adds
     * those of all its descendants, and other views add nothing. An EditText is a TextView, so
     * typed content is included.
     */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** The rows the grades list shows, each as its texts joined by "|". */
    static List<String> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.list);
        // Measuring and laying out on a 1080 by 5000 px area makes the RecyclerView create rows
        // for all the entries these tests add; only laid-out children are read below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = texts(list.getChildAt(i));
            // Children holding no TextView at all are left out instead of becoming empty rows.
            if (!t.isEmpty()) {
                // Example: a grade row reads grade|day|subject|type, such as 4|day|Deutsch|Arbeit,
                // and a subject header reads name|average, such as Deutsch|4.0, or 4,0 in a German
                // locale.
                rows.add(String.join("|", t));
            }
        }
        return rows;
    }

    static View row(MainActivity main, String startsWith) {
        RecyclerView list = main.findViewById(R.id.list);
        // rows is called for its effect: it lays the list out, so getChildCount and getChildAt
        // below see the current rows.
        rows(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first row whose joined text starts with the prefix wins. Callers pass a grade
            // followed by |, such as 3|, which matches grade rows, while subject headers start
            // with the subject name.
            if (String.join("|", texts(list.getChildAt(i))).startsWith(startsWith)) {
                return list.getChildAt(i);
            }
        }
        // The message lists every shown row, so a failure tells what was there instead.
        throw new AssertionError("no row " + startsWith + " in " + rows(main));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String f1(double v) {
        // One decimal in the default locale, as the subject headers show. Example: Mathe's 7 / 3 =
        // 2.333 gives 2.3, or 2,3 in a German locale. f2 below gives the two decimals of the
        // average fields.
        return String.format(Locale.getDefault(), "%.01f", v);
    }

    static String f2(double v) {
        return String.format(Locale.getDefault(), "%.02f", v);
    }

    // ---- the job ----

    @Test
    public void gradesInTwoSubjectsShowTheirWeightedAverages() {
        MainActivity main = StartTest.startApp();
        // Mathe weighs written grades 2 to oral 1; Deutsch weighs them 1 to 1.
        addSubject(main, "Mathe", "2", "1");
        addSubject(main, "Deutsch", "1", "1");

        // Mathe: Arbeit 2 (weight 100 by default), Test 5 (weight 50), oral 1 -> written 3, oral 1,
        // subject (2 * 3 + 1 * 1) / 3.
        addGrade(main, "Mathe", "2", 0, null);
        // Type 1 is a Test and type 2 oral (Mündlich), as the rows below show. With Arbeit at
        // weight 100 and Test at 50, Mathe's written average is (2 * 100 + 5 * 50) / 150 = 3.
        addGrade(main, "Mathe", "5", 1, null);
        addGrade(main, "Mathe", "1", 2, null);
        // Deutsch: one Arbeit, entered through the overview's "create" type dialog.
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        main.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The overview FAB shows a dialog tagged create_dialog; tapping its test_radio starts
        // CreateNoteActivity, the grade form.
        tapInDialog(main, "create_dialog", R.id.test_radio);
        CreateNoteActivity create = next(main, CreateNoteActivity.class);
        fillNote(create, "Deutsch", "4", 0, null);
        dateBackToToday(create);
        // dateForward is checked to move exactly one day. The date then goes back to today, so all
        // four grades share today's date.
        create.findViewById(R.id.dateForward).performClick();
        assertEquals(new SimpleDateFormat("E, d. MMMM yyyy", Locale.getDefault()).format(inDays(1).getTime()), text(create, R.id.date));
        dateBackToToday(create);
        save(create);

        StartTest.tapDrawer(main, R.id.dra_noten);
        // mathe = (2 * 3 + 1 * 1) / 3 = 7/3 ≈ 2.33. The page average is the mean of the two
        // subjects, (2.33 + 4) / 2 ≈ 3.17, shown after the average sign.
        double mathe = (2 * 3.0 + 1 * 1.0) / 3;
        assertEquals(getString(main, R.string.durchschnitt_zeichen) + f2((mathe + 4) / 2), text(main, R.id.average));
        // The expected values are the mean of the written averages, (3 + 4) / 2 = 3.5, and the
        // single oral grade, 1.
        assertEquals(f2((3 + 4) / 2.0), text(main, R.id.subjectAverage));
        assertEquals(f2(1), text(main, R.id.totalAverage));
        assertEquals(View.VISIBLE, main.findViewById(R.id.average_container).getVisibility());
        // Grouped by subject, each header with the subject's average.
        String day = new SimpleDateFormat("d. MMM", Locale.getDefault()).format(new Date());
        // Expected order: the Deutsch header and its grade, then the Mathe header with its grades
        // 1, 2 and 5. Each grade row repeats today as d. MMM.
        assertEquals(Arrays.asList("Deutsch|" + f1(4), "4|" + day + "|Deutsch|Arbeit",
                "Mathe|" + f1(mathe), "1|" + day + "|Mathe|Mündlich", "2|" + day + "|Mathe|Arbeit",
                "5|" + day + "|Mathe|Test"), rows(main));
        // Four grades are stored: three for Mathe and one for Deutsch.
        assertEquals(4, DatabaseAccess.getGrades().size());

        // The chart receives this month's averages as its last point.
        main.findViewById(R.id.average_container).performClick();
        // Tapping the average container opens a GradeChartDialog. The loop finds it among the
        // fragments and searches its window for the LineChart; if none is found, chart stays null
        // and the next line fails.
        ShadowLooper.idleMainLooper();
        LineChart chart = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GradeChartDialog) {
                chart = find(((GradeChartDialog) f).getDialog().getWindow().getDecorView(), LineChart.class);
            }
        }
        // Three data sets are expected, and their last points carry the page average, 1 and 3.5 in
        // that order, matching the values asserted above.
        List<LineDataSet> sets = chart.getData().getDataSets();
        assertEquals(3, sets.size());
        float[] expected = {(float) ((mathe + 4) / 2), 1f, 3.5f};
        for (int i = 0; i < 3; i++) {
            List<Entry> entries = sets.get(i).getEntries();
            Entry last = entries.get(entries.size() - 1);
            // The last point's x is gradesAverageIntervals - 1, the index of the final interval.
            assertEquals(AppPreferences.gradesAverageIntervals - 1, last.getX(), 0);
            // Chart values are floats, so the 1e-4 tolerance absorbs the conversion from the
            // double average.
            assertEquals(expected[i], last.getY(), 1e-4);
        }
    }

    // ---- the rules and branches it rests on ----

    @Test
    public void theInfoDialogShowsAGradeAndEditsAndDeletesIt() {
        MainActivity main = StartTest.startApp();
        addSubject(main, "Bio", "1", "1");
        addGrade(main, "Bio", "3", 0, null);
        StartTest.tapDrawer(main, R.id.dra_noten);

        // 3| selects the grade row, whose text starts with the grade. Its click opens the dialog
        // tagged noten_detail_dialog.
        row(main, "3|").performClick();
        ShadowLooper.idleMainLooper();
        View info = dialogView(main, "noten_detail_dialog");
        assertEquals("Bio", ((TextView) info.findViewById(R.id.details_note_name)).getText().toString());
        // The grade is shown with two decimals, and the weight of an Arbeit as 100%.
        assertEquals(f2(3), ((TextView) info.findViewById(R.id.details_note_word_value)).getText().toString());
        assertEquals("Arbeit", ((TextView) info.findViewById(R.id.details_note_name_value)).getText().toString());
        assertEquals("100%", ((TextView) info.findViewById(R.id.details_note_weight)).getText().toString());

        // "Bearbeiten" opens the grade in the create screen; the change is saved and listed.
        info.findViewById(R.id.report_edit_details_grade).performClick();
        ShadowLooper.idleMainLooper();
        CreateNoteActivity edit = next(main, CreateNoteActivity.class);
        EditText grade = edit.findViewById(R.id.noteEditField);
        // The edit screen shows the stored grade as a float text, 3.0, rather than the 3 that was
        // typed.
        assertEquals("3.0", grade.getText().toString());
        grade.setText("4");
        save(edit);
        // After saving, the single stored grade, the page average and the second list row (the
        // first is the Bio header) all show 4.
        assertEquals(4f, DatabaseAccess.getGrades().get(0).getGrade(), 0);
        assertEquals(getString(main, R.string.durchschnitt_zeichen) + f2(4), text(main, R.id.average));
        assertTrue(rows(main).toString(), rows(main).get(1).startsWith("4|"));

        // "Löschen" asks, then deletes.
        row(main, "4|").performClick();
        ShadowLooper.idleMainLooper();
        dialogView(main, "noten_detail_dialog").findViewById(R.id.report_delete_details_grade).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button of the confirmation dialog performs the delete. Only then is the
        // list empty and its empty text visible.
        press(main, "note_delete_dialog", AlertDialog.BUTTON_POSITIVE);
        assertTrue(DatabaseAccess.getGrades().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.grades_empty_text).getVisibility());
    }

    @Test
    public void aGradeGroupFiltersThePageByItsPeriod() {
        MainActivity main = StartTest.startApp();
        addSubject(main, "Bio", "1", "1");
        addGrade(main, "Bio", "2", 0, null);
        // A second grade dated yesterday.
        addGradeOfYesterday(main, "Bio", "5");
        // The grades 2 of today and 5 of yesterday give an unfiltered average of (2 + 5) / 2 =
        // 3.5.
        StartTest.tapDrawer(main, R.id.dra_noten);
        assertEquals(getString(main, R.string.durchschnitt_zeichen) + f2(3.5), text(main, R.id.average));

        // A new group is named and covers today (the dates it starts with).
        main.findViewById(R.id.light_button_add).performClick();
        // The add button opens noten_gruppe_dialog. Pressing positive stores the named group with
        // the dates the dialog starts with, which cover today but not yesterday.
        ShadowLooper.idleMainLooper();
        ((EditText) dialogView(main, "noten_gruppe_dialog").findViewById(R.id.notenGruppernName)).setText("Heute");
        press(main, "noten_gruppe_dialog", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, DatabaseAccess.getNoteGroups().size());

        // Choosing it shows only today's grade and its average.
        Spinner groups = main.findViewById(R.id.noten_gruppe);
        // Index 0 of the spinner is the unfiltered choice, so the first group is item 1. After the
        // group is deleted, getCount is back to 1.
        assertEquals("Heute", groups.getAdapter().getItem(1).toString());
        groups.setSelection(1);
        ShadowLooper.idleMainLooper();
        // Filtered to today, only the grade 2 counts: average 2.00, and two rows, the Bio header
        // and that grade.
        assertEquals(getString(main, R.string.durchschnitt_zeichen) + f2(2), text(main, R.id.average));
        assertEquals(2, rows(main).size());

        // Editing it: a new name and a start date moved to yesterday through the date picker.
        main.findViewById(R.id.light_button_edit).performClick();
        ShadowLooper.idleMainLooper();
        View groupDialog = dialogView(main, "noten_gruppe_dialog");
        ((EditText) groupDialog.findViewById(R.id.notenGruppernName)).setText("Woche");
        // Tapping the start field opens a date picker, which pickDate sets to yesterday.
        groupDialog.findViewById(R.id.notenGruppernLayoutStart).performClick();
        ShadowLooper.idleMainLooper();
        java.util.Calendar yesterday = inDays(-1);
        pickDate(yesterday);
        press(main, "noten_gruppe_dialog", AlertDialog.BUTTON_POSITIVE);
        NoteGroup stored = DatabaseAccess.getNoteGroups().get(0);
        assertEquals("Woche", stored.getName());
        // The start date is stored as noon of the picked day, so comparing with getNoonMillis
        // ignores the picker's time of day.
        assertEquals(MainActivity.getNoonMillis(yesterday.getTimeInMillis()), stored.getStartDate());
        // Selecting item 1 again applies the changed dates. Both grades now fall inside, and the
        // average is 3.5 again.
        groups.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(getString(main, R.string.durchschnitt_zeichen) + f2(3.5), text(main, R.id.average));

        // Deleting it returns the page to all grades.
        main.findViewById(R.id.light_button_edit).performClick();
        ShadowLooper.idleMainLooper();
        // In the edit dialog the negative button deletes the group. The page goes back to three
        // rows: the header and both grades.
        press(main, "noten_gruppe_dialog", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(DatabaseAccess.getNoteGroups().isEmpty());
        assertEquals(1, groups.getCount());
        assertEquals(3, rows(main).size());
    }

    /** The subject's detail writes its average into the ring in solid digits, not in outlines. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xhdpi")
    public void theSubjectsRingWritesItsAverageInSolidDigits() {
        MainActivity main = StartTest.startApp();
        addSubject(main, "Bio", "1", "1");
        addGrade(main, "Bio", "2", 0, null);
        StartTest.tapDrawer(main, R.id.dra_facher);
        EnteredData.layout(main);
        ((RecyclerView) main.findViewById(R.id.fach_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 is the only subject, Bio, and clicking it starts DetailFachActivity.
        DetailFachActivity detail = next(main, DetailFachActivity.class);
        EnteredData.layout(detail);
        // The ring is drawn into an ARGB_8888 bitmap of its laid-out size. NATIVE graphics mode
        // makes the drawing produce real pixels to inspect.
        View ring = detail.findViewById(R.id.fach_grades_progress);
        Bitmap drawn = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(drawn));
        // black pixels whose four neighbours are black too: inside a filled stroke, never on a 1 px outline
        int inside = 0;
        // x and y skip the outer border, so each neighbour lookup stays inside the bitmap.
        for (int x = 1; x < drawn.getWidth() - 1; x++)
            for (int y = 1; y < drawn.getHeight() - 1; y++)
                if (drawn.getPixel(x, y) == 0xFF000000 && drawn.getPixel(x - 1, y) == 0xFF000000 && drawn.getPixel(x + 1, y) == 0xFF000000
                        && drawn.getPixel(x, y - 1) == 0xFF000000 && drawn.getPixel(x, y + 1) == 0xFF000000)
                    inside++;
        // More than 50 such pixels are required, so digits drawn only as thin outlines fail. The
        // message reports the count found.
        assertTrue("inner black pixels: " + inside, inside > 50);
    }

    /** Picks an entry of a list setting on a settings page: the row, then the entry in its dialog. */
    static void choose(android.preference.PreferenceFragment page, String key, String entry) {
        ListView prefs = page.getListView();
        Object preference = page.findPreference(key);
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            // Rows of the settings list are matched by identity against the Preference for the
            // key. The match is clicked as a person would, which opens that list preference's
            // dialog.
            if (prefs.getAdapter().getItem(i) == preference) {
                prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, prefs.getAdapter().getItemId(i));
            }
        }
        ShadowLooper.idleMainLooper();
        // The entry dialog is a framework AlertDialog, not the support one, taken as the latest
        // dialog Robolectric saw. clickListItem then picks the entry by its shown text.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        clickListItem(dialog.getListView(), entry);
    }

    @Test
    public void gradeSettingsSortTheListAndConvertEveryGradeToANewSystem() {
        MainActivity main = StartTest.startApp();
        addSubject(main, "Bio", "1", "1");
        addGrade(main, "Bio", "2", 0, null);
        addGradeOfYesterday(main, "Bio", "5");

        // Settings -> Noten: sorted by grade ascending, and the 15-0 points system.
        StartTest.tapDrawer(main, R.id.dra_einstellungen);
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        // Robolectric does not launch the settings intent, so SettingsActivity is built from it.
        // Its header list is then searched for the Noten header.
        android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity)
                Robolectric.buildActivity(tobi.software.hausaufgaben.preferences.SettingsActivity.class, toSettings).setup().get();
        clickListItem(settings.getListView(), getString(main, R.string.pref_header_noten));
        ShadowLooper.idleMainLooper();
        android.preference.PreferenceFragment page = null;
        // After the header click, the Noten page is looked for among the framework fragments. If
        // it is absent, page stays null and choose fails.
        for (android.app.Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof tobi.software.hausaufgaben.preferences.SettingsActivity.NotenPreferenceFragment) {
                page = (android.preference.PreferenceFragment) f;
            }
        }
        choose(page, "sortierung_noten", getString(main, R.string.pref_sort_noten_note_aufsteigend));
        choose(page, "notensystem", getString(main, R.string.pref_notensystem_15_0));
        settings.finish();
        // receiveResult delivers RESULT_OK for the settings request to the main activity, which
        // then offers the conversion in convert_noten_dialog.
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        // Asked on return; on yes every grade is mapped to the new scale: 2 of 1..6 is 12 of 15..0, 5 is 3.
        press(main, "convert_noten_dialog", AlertDialog.BUTTON_POSITIVE);
        StartTest.tapDrawer(main, R.id.dra_noten);
        // Sorted by grade, the subject headers are off.
        List<String> rows = rows(main);
        // Only two rows remain: with grade sorting no subject header is shown.
        assertEquals(rows.toString(), 2, rows.size());
        // Ascending order lists 3 before 12, and the average becomes (3 + 12) / 2 = 7.5.
        assertTrue(rows.toString(), rows.get(0).startsWith("3|") && rows.get(1).startsWith("12|"));
        assertEquals(getString(main, R.string.durchschnitt_zeichen) + f2(7.5), text(main, R.id.average));
    }

    @Test
    public void aGradeEnteredFromATestKeepsTheTestsSubjectAndDate() {
        MainActivity main = StartTest.startApp();
        addSubject(main, "Bio", "1", "1");
        // A test, entered on page 4.
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        main.findViewById(R.id.fab).performClick();
        tobi.software.hausaufgaben.arbeiten.CreateArbeitActivity createTest =
                next(main, tobi.software.hausaufgaben.arbeiten.CreateArbeitActivity.class);
        createTest.findViewById(R.id.subject_row).performClick();
        ShadowLooper.idleMainLooper();
        // The test gets the subject Bio through the same fach_dialog picker, and the title Zellen
        // to find it by later.
        clickListItem(find(dialogView(createTest, "fach_dialog"), ListView.class), "Bio");
        ((EditText) createTest.findViewById(R.id.title_input)).setText("Zellen");
        assertTrue(menu(createTest, R.id.toolbar, R.id.action_save_entry));
        // The single stored test is kept to compare its date and its linked grade at the end.
        tobi.software.hausaufgaben.arbeiten.Arbeit test = DatabaseAccess.getTests().get(0);

        // Its detail screen, opened from the list: the FAB enters its grade.
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        RecyclerView tests = find(StartTest.currentPage(main).getView(), RecyclerView.class);
        // The tests list is laid out like the grades list so its rows exist. The row containing
        // Zellen is clicked to start DetailArbeitActivity.
        tests.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        tests.layout(0, 0, 1080, 5000);
        for (int i = 0; i < tests.getChildCount(); i++) {
            if (texts(tests.getChildAt(i)).contains("Zellen")) {
                tests.getChildAt(i).performClick();
            }
        }
        tobi.software.hausaufgaben.arbeiten.DetailArbeitActivity detail =
                next(main, tobi.software.hausaufgaben.arbeiten.DetailArbeitActivity.class);
        detail.findViewById(R.id.fab).performClick();
        // The detail FAB starts the grade form. Robolectric does not launch it, so the form is
        // built from that intent.
        Intent toCreate = shadowOf(detail).getNextStartedActivity();
        CreateNoteActivity create = Robolectric.buildActivity(CreateNoteActivity.class, toCreate).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Bio", text(create, R.id.gradesFragNListTextView));
        assertEquals(new SimpleDateFormat("E, d. MMMM yyyy", Locale.getDefault()).format(new Date(test.getDate())),
                text(create, R.id.date));
        // Subject and date are locked to the test's.
        create.findViewById(R.id.gradesFragNTitleRelContainer).performClick();
        ShadowLooper.idleMainLooper();
        // With the subject locked, tapping the subject row opens no picker, so no fach_dialog
        // fragment exists.
        assertEquals(null, create.getSupportFragmentManager().findFragmentByTag("fach_dialog"));
        assertFalse(create.findViewById(R.id.dateBack).isEnabled());
        ((EditText) create.findViewById(R.id.noteEditField)).setText("2");
        save(create);
        // The form's result intent is handed back to the detail screen as the system would on
        // return. Only after this does the detail show the grade's 100% weight.
        shadowOf(detail).receiveResult(toCreate, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        ShadowLooper.idleMainLooper();

        Note grade = DatabaseAccess.getGrades().get(0);
        assertEquals("100%", text(detail, R.id.weight_view));
        assertEquals(test.getDate(), grade.getDate());
        // The test now refers to the new grade: its note id equals the grade's.
        assertEquals(grade.getNoteId(), DatabaseAccess.getTests().get(0).getNote().getNoteId());
        StartTest.tapDrawer(main, R.id.dra_noten);
        assertTrue(rows(main).toString(), rows(main).get(1).startsWith("2|"));
    }

    /** Whether the date the form shows lies in a week of the other half than this one. */
    static boolean shownInOtherHalf(CreateNoteActivity form) throws java.text.ParseException {
        java.util.Calendar shown = java.util.Calendar.getInstance();
        // The shown text is parsed with the same pattern the form displays. An odd weeksBetween
        // count from now puts the date in the other alternating week.
        shown.setTime(new SimpleDateFormat("E, d. MMMM yyyy", Locale.getDefault()).parse(text(form, R.id.date)));
        return MainActivity.weeksBetween(java.util.Calendar.getInstance(), shown) % 2 != 0;
    }

    @Test
    public void theFormsDatesFollowTheSubjectsLessonsInItsWeekHalf() throws Exception {
        MainActivity main = StartTest.startApp();
        addSubject(main, "Bio", "1", "1");
        // Lessons Monday to Friday in week A; this week set to B on page 2.
        tobi.software.hausaufgaben.overview.EnteredData.lessons(main, 1);
        StartTest.tapDrawer(main, R.id.dra_stundenplan);
        menu(main, R.id.toolbar, R.id.weekToggle);
        // With alternatingWeek at 1 this week counts as B, so the form's proposed lesson days must
        // all lie one week off.
        assertEquals(1, AppPreferences.alternatingWeek);

        // A new grade proposes a lesson day of week A; next and previous step through week A only.
        CreateNoteActivity create = openCreateNote(main);
        fillNote(create, "Bio", "2", 0, null);
        // Five forward steps and one back, each checked before its tap, plus one check after the
        // loop. Every date reached must lie in the other week half, so no step lands on this week.
        for (int step = 0; step < 6; step++) {
            assertTrue(text(create, R.id.date), shownInOtherHalf(create));
            create.findViewById(step < 5 ? R.id.dateForward : R.id.dateBack).performClick();
        }
        assertTrue(text(create, R.id.date), shownInOtherHalf(create));
        // Dated today through the date picker, in week B.
        create.findViewById(R.id.createNoteDateRelCont).performClick();
        // The date picker can still choose today, a day of this week outside the A lesson days.
        pickDate(inDays(0));
        save(create);

        // Edited, the grade steps on from its own date's week: to a lesson in week A.
        StartTest.tapDrawer(main, R.id.dra_noten);
        row(main, "2|").performClick();
        ShadowLooper.idleMainLooper();
        dialogView(main, "noten_detail_dialog").findViewById(R.id.report_edit_details_grade).performClick();
        ShadowLooper.idleMainLooper();
        CreateNoteActivity edit = next(main, CreateNoteActivity.class);
        // One step forward from the grade's own date, today in week B, has to reach a lesson day
        // in the next week, an A week.
        edit.findViewById(R.id.dateForward).performClick();
        assertTrue(text(edit, R.id.date), shownInOtherHalf(edit));
    }

    @Test
    public void anUntouchedGradeFormClosesWithoutAskingAndAChosenTypeIsAChange() {
        MainActivity main = StartTest.startApp();
        CreateNoteActivity create = openCreateNote(main);
        // A fresh form holds weight 100 for the default type. Back with nothing changed finishes
        // at once, without a discard dialog.
        assertEquals("100", text(create, R.id.gradeWeightField));
        create.onBackPressed();
        assertTrue(create.isFinishing());

        // Another type sets its weight and counts as a change: back asks first.
        create = openCreateNote(main);
        ((Spinner) create.findViewById(R.id.gradeTypeSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Choosing type 1 sets the weight to 50 and marks the form as changed. Back therefore
        // keeps the form open and shows discard_dialog instead.
        assertEquals("50", text(create, R.id.gradeWeightField));
        create.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(create.isFinishing());
        assertNotNull(create.getSupportFragmentManager().findFragmentByTag("discard_dialog"));
    }

    static String getString(Activity a, int id) {
        return a.getString(id);
    }
}
