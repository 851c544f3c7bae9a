/*
 * Drives the subjects feature through real activities under Robolectric: the app is started, the
 * subjects page is opened from the drawer, CreateFachActivity is filled and saved, and the checks
 * then read both the stored Fach from DatabaseAccess and what the list, DetailFachActivity and the
 * other create forms show. Small static helpers lay out lists, type into fields and fill the whole
 * form, so each test reads as a chain of taps. A child activity's result does not reach its caller
 * by itself here. A test therefore peeks the started intent, lets next build the child, and passes
 * the child's result code and intent back with receiveResult. Dialogs are looked up by tag after
 * the main looper has been idled.
 */
package tobi.software.hausaufgaben.faecher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tobi.software.hausaufgaben.overview.EnteredData.find;
import static tobi.software.hausaufgaben.overview.EnteredData.menu;
import static tobi.software.hausaufgaben.overview.EnteredData.next;
import static tobi.software.hausaufgaben.overview.EnteredData.pick;
import static tobi.software.hausaufgaben.overview.EnteredData.press;
import static tobi.software.hausaufgaben.overview.EnteredData.tapInDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.CreateArbeitActivity;
import tobi.software.hausaufgaben.arbeiten.DetailArbeitActivity;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.hausaufgaben.CreateHausaufgabenActivity;
import tobi.software.hausaufgaben.hausaufgaben.DetailHausaufgabenActivity;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.noten.CreateNoteActivity;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/** The subjects job: page 6, the create form, the detail screen and deleting, on entered data. */
@RunWith(RobolectricTestRunner.class)
public class FachJobTest {

    /**
     * Runs the work posted to the main looper, such as the transaction that shows a dialog
     * fragment after a click; the dialog helpers find a dialog by tag, so they only succeed after
     * this.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Forces a measure and layout pass so the RecyclerView binds view holders; without it
     * findViewHolderForAdapterPosition returns null and the itemView access throws. The width is
     * exactly 1080 and the height at most 4000, so a row that would fall below that height is not
     * bound.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The cast assumes the id is a TextView (or subclass); another view type throws
     * ClassCastException, and an id missing under root gives a NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Uses setText rather than key events, which still fires any TextWatcher the screen attached
     * to the field.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Fills the create form: name, teacher, ratio, the given rooms (adding fields) and a palette colour. */
    static void fill(CreateFachActivity create, String name, String teacher, String... rooms) {
        // The form's fields lie under the coordinator layout, so every lookup for name, teacher
        // and ratio starts from it.
        View form = create.findViewById(R.id.coordinator_create_fach);
        type(form, R.id.create_fach_name, name);
        type(form, R.id.create_fach_description, teacher);
        // The ratio fields get 2 and 1; the first test reads the 2 back as the subject's first
        // grade weight.
        type(form, R.id.create_fach_first_value, "2");
        type(form, R.id.create_fach_second_value, "1");
        RecyclerView fields = create.findViewById(R.id.create_fach_field_list);
        // The field list starts with one room row; for each room after the first, the icon in the
        // row at that position is tapped and the looper idled so the new row is bound before it is
        // typed into. For "A12", "B3" that is one tap, at position 1.
        for (int i = 0; i < rooms.length; i++) {
            if (i > 0) {
                row(fields, i).findViewById(R.id.field_item_icon).performClick();
                idle();
            }
            type(row(fields, i), R.id.field_item_text, rooms[i]);
        }
        // Opens the colour dialog, picks palette entry 5 and confirms; the first test compares the
        // stored colour with the value this entry yields.
        create.findViewById(R.id.create_fach_color_picker).performClick();
        idle();
        pick(create, "color_dialog", 5);
        press(create, "color_dialog", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void createListOpenWithAGradeAndDelete() {
        // One run covers the empty state, creating, listing, the detail screen, adding a grade
        // from there and deleting with everything the subject owns.
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_facher);
        TextView empty = main.findViewById(R.id.fach_empty_textView);
        RecyclerView list = main.findViewById(R.id.fach_rv);
        assertTrue(empty.isShown());
        assertTrue(empty.getText().toString().endsWith(main.getString(R.string.fach_hinzufuegen)));

        // The FAB of the subjects page starts the create form; next builds the activity that main
        // started.
        main.findViewById(R.id.fab).performClick();
        CreateFachActivity create = next(main, CreateFachActivity.class);
        fill(create, "Mathe", "Frau Berg", "A12", "B3");
        menu(create, R.id.create_fach_toolbar, R.id.create_fach_done_item);
        assertTrue(create.isFinishing());
        // Done saves the subject and returns its id as the "fach_callback_id" extra; -1 here means
        // no id came back and getSubject would then find nothing.
        long id = shadowOf(create).getResultIntent().getLongExtra("fach_callback_id", -1);
        Fach stored = DatabaseAccess.getSubject(id);
        assertEquals(0xFF2196F3, stored.getColor());
        assertEquals(2, stored.getGradeWeights()[0]);

        // Listed with its initials, teacher and rooms.
        assertFalse(empty.isShown());
        View item = row(list, 0);
        assertEquals("Mathe", text(item, R.id.fach_name));
        // The short name shown is the first two letters of the name, so "Mathe" gives "Ma".
        assertEquals("Ma", text(item, R.id.fach_shortname));
        // The detail line puts the teacher, an en dash and the rooms joined by ", " together.
        assertEquals("Frau Berg – A12, B3", text(item, R.id.fach_details));

        item.performClick();
        DetailFachActivity detail = next(main, DetailFachActivity.class);
        CollapsingToolbarLayout header = detail.findViewById(R.id.collapsingToolbar);
        assertEquals("Mathe", header.getTitle());
        // The header is painted in the subject's colour, so the stored colour and the shown one
        // must match.
        assertEquals(stored.getColor(), ((ColorDrawable) header.getBackground()).getColor());
        assertEquals("A12, B3", text(detail.getWindow().getDecorView(), R.id.fach_info_room));
        // With no grades yet the grades section is hidden; it appears after the grade below is
        // saved.
        assertFalse(detail.findViewById(R.id.fach_grades_layout).isShown());

        // A grade entered through the detail's create dialog shows in the averages.
        detail.findViewById(R.id.fab_create_dialog).performClick();
        idle();
        // The create dialog's test_radio leads to the grade form, which opens with this subject
        // already chosen.
        tapInDialog(detail, "create_dialog", R.id.test_radio);
        // Peeked rather than taken, so next can still build the activity, and receiveResult later
        // gets the same intent to route the result back to detail.
        Intent noteIntent = shadowOf(detail).peekNextStartedActivity();
        CreateNoteActivity note = next(detail, CreateNoteActivity.class);
        assertEquals("Mathe", text(note.getWindow().getDecorView(), R.id.gradesFragNListTextView));
        type(note.getWindow().getDecorView(), R.id.noteEditField, "2");
        type(note.getWindow().getDecorView(), R.id.gradeWeightField, "1");
        menu(note, R.id.toolbar, R.id.action_save_note);
        assertTrue(note.isFinishing());
        // RESULT_OK is fed back by hand; it makes detail reload its grades and show the averages.
        shadowOf(detail).receiveResult(noteIntent, Activity.RESULT_OK, null);
        idle();
        assertTrue(detail.findViewById(R.id.fach_grades_layout).isShown());
        // With one grade of 2, the minimum reads "2.00", two decimals.
        assertEquals("2.00", text(detail.getWindow().getDecorView(), R.id.textView_fach_note_min));

        menu(detail, R.id.mToolbar, R.id.action_delete);
        // Confirming deletes the subject together with its grades and finishes detail; main's list
        // shows the empty text again without being restarted.
        press(detail, "confirm_dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertNull(DatabaseAccess.getSubject(id));
        assertTrue(DatabaseAccess.getGrades().isEmpty());
        assertTrue(empty.isShown());
    }

    /** Creates a subject through page 6's FAB and returns its id. */
    static long createSubject(MainActivity main, String name, String... rooms) {
        // The drawer tap comes first so that the FAB belongs to the subjects page and not to
        // whichever page was shown.
        StartTest.tapDrawer(main, R.id.dra_facher);
        main.findViewById(R.id.fab).performClick();
        CreateFachActivity create = next(main, CreateFachActivity.class);
        fill(create, name, "", rooms);
        menu(create, R.id.create_fach_toolbar, R.id.create_fach_done_item);
        // Gives -1 when the form returned no id, for example when the name was refused.
        return shadowOf(create).getResultIntent().getLongExtra("fach_callback_id", -1);
    }

    /**
     * Taps list row 0; the tests call it with one subject, so that row is the one just created.
     */
    static DetailFachActivity openDetail(MainActivity main) {
        row((RecyclerView) main.findViewById(R.id.fach_rv), 0).performClick();
        return next(main, DetailFachActivity.class);
    }

    @Test
    public void roomsKeepTheirOrderAndLessonsFollowARemovedRoom() {
        MainActivity main = StartTest.startApp();
        // The three rooms are stored in the order they were entered.
        long id = createSubject(main, "Physik", "A", "B", "C");
        assertArrayEquals(new String[]{"A", "B", "C"}, DatabaseAccess.getSubject(id).getRooms());
        // Lessons in rooms B and C, as the timetable editor sets them.
        DatabaseAccess.setTimetableEntry(0, 0, 0, new Lesson(DatabaseAccess.getSubject(id), 1));
        // Lesson's second argument is the room index, so the two lessons sit in B (1) and C (2).
        DatabaseAccess.setTimetableEntry(0, 1, 0, new Lesson(DatabaseAccess.getSubject(id), 2));

        DetailFachActivity detail = openDetail(main);
        assertTrue(detail.findViewById(R.id.fach_cv_timetable).isShown());
        // The day row marks Monday in white on the blue; after the week cell is tapped, that cell reads black again.
        RecyclerView days = detail.findViewById(R.id.fach_timetable_grid);
        // Position 1 of the day row is Monday, drawn white while it is marked.
        assertEquals(Color.WHITE, ((TextView) row(days, 1).findViewById(R.id.text)).getCurrentTextColor());
        row(days, 0).performClick();
        assertEquals(Color.BLACK, ((TextView) row(days, 0).findViewById(R.id.text)).getCurrentTextColor());
        menu(detail, R.id.mToolbar, R.id.action_edit);
        // Peeked before next so the edit's result can be routed back to detail below.
        Intent editIntent = shadowOf(detail).peekNextStartedActivity();
        CreateFachActivity edit = next(detail, CreateFachActivity.class);
        RecyclerView fields = edit.findViewById(R.id.create_fach_field_list);
        assertEquals("B", text(row(fields, 1), R.id.field_item_text));
        // Tapping the icon of a filled row removes that row's room, here B.
        row(fields, 1).findViewById(R.id.field_item_icon).performClick();
        idle();
        menu(edit, R.id.create_fach_toolbar, R.id.create_fach_done_item);
        // The edit's own result code and intent go back to detail, which then re-reads the
        // subject.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();

        assertArrayEquals(new String[]{"A", "C"}, DatabaseAccess.getSubject(id).getRooms());
        assertEquals("A, C", text(detail.getWindow().getDecorView(), R.id.fach_info_room));
        Lesson[][][] timetable = DatabaseAccess.getTimetable();
        // The lesson that was in the removed room B no longer has a room: its index is -1.
        assertEquals(-1, timetable[0][0][0].getIndex());
        // The lesson in C keeps its room after C moves from index 2 to 1, so its detail still
        // reads "C".
        assertEquals("C", timetable[0][1][0].getDetail());
    }

    @Test
    public void anEmptyNameIsRefused() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_facher);
        // The empty list's link opens the form, as LinkMovementMethod passes a tap on it.
        TextView empty = main.findViewById(R.id.fach_empty_textView);
        Spanned text = (Spanned) empty.getText();
        // The span's onClick is called directly; under Robolectric there is no touch to pass
        // through LinkMovementMethod.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(empty);
        CreateFachActivity create = next(main, CreateFachActivity.class);
        menu(create, R.id.create_fach_toolbar, R.id.create_fach_done_item);
        // Done with an empty name neither finishes the form nor stores anything.
        assertFalse(create.isFinishing());
        assertTrue(DatabaseAccess.getSubjects().isEmpty());
        // The snackbar is found by its layout class under the coordinator, where the form shows
        // it.
        TextView message = find(create.findViewById(R.id.coordinator_create_fach), Snackbar.SnackbarLayout.class)
                .findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(create.getString(R.string.musst_namen_eingeben), message.getText().toString());
    }

    @Test
    public void aSubjectMadeFromTheSubjectPickerIsChosenInTheForm() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);
        main.findViewById(R.id.fab).performClick();
        CreateHausaufgabenActivity form = next(main, CreateHausaufgabenActivity.class);
        // The subject row opens fach_dialog; its negative button starts a new subject form rather
        // than just closing.
        form.findViewById(R.id.subject_row).performClick();
        idle();
        press(form, "fach_dialog", DialogInterface.BUTTON_NEGATIVE);
        Intent createIntent = shadowOf(form).peekNextStartedActivity();
        CreateFachActivity create = next(form, CreateFachActivity.class);
        fill(create, "Chemie", "", "C1");
        menu(create, R.id.create_fach_toolbar, R.id.create_fach_done_item);
        // The new subject's result goes back to the homework form, which then selects that
        // subject.
        shadowOf(form).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        idle();
        assertEquals("Chemie", text(form.getWindow().getDecorView(), R.id.subject_name));
    }

    @Test
    public void homeworkAndTestsOpenFromTheDetailAndGoWithTheSubject() {
        MainActivity main = StartTest.startApp();
        long id = createSubject(main, "Bio", "B1");
        // One lesson for the subject, so the detail screen builds its lesson grid and rebuilds it
        // on every return.
        DatabaseAccess.setTimetableEntry(1, 0, 0, new Lesson(DatabaseAccess.getSubject(id), 0));
        DetailFachActivity detail = openDetail(main);

        // The radios and forms pair by index: standard_type_radio opens the homework form,
        // homework_radio the test form.
        int[] radios = {R.id.standard_type_radio, R.id.homework_radio};
        Class<?>[] forms = {CreateHausaufgabenActivity.class, CreateArbeitActivity.class};
        for (int i = 0; i < 2; i++) {
            detail.findViewById(R.id.fab_create_dialog).performClick();
            idle();
            tapInDialog(detail, "create_dialog", radios[i]);
            Intent formIntent = shadowOf(detail).peekNextStartedActivity();
            Activity form = next(detail, forms[i].asSubclass(Activity.class));
            // The form opens with the subject set.
            assertEquals("Bio", text(form.getWindow().getDecorView(), R.id.subject_name));
            type(form.getWindow().getDecorView(), R.id.title_input, "Aufgabe " + i);
            menu(form, R.id.toolbar, R.id.action_save_entry);
            // The result data is null; the homework and tests cards still fill from storage on
            // return.
            shadowOf(detail).receiveResult(formIntent, shadowOf(form).getResultCode(), null);
            idle();
        }
        assertTrue(detail.findViewById(R.id.fach_hausaufgaben_cardView).isShown());
        assertTrue(detail.findViewById(R.id.fach_arbeiten_cardView).isShown());
        // Each return rebuilt the lesson grid; it still draws one set of dividers.
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.fach_timetable_rv)).getItemDecorationCount());

        // Each picker dialog opens its entry's detail.
        long homeworkId = DatabaseAccess.getHomeworksForSubject(id).get(0).getId();
        detail.findViewById(R.id.fach_hausaufgaben_more).performClick();
        idle();
        // Row 0 of the homework dialog; getNextStartedActivity takes that intent off the queue, so
        // the next check sees the one the tests dialog starts.
        pick(detail, "hausaufgaben_dialog", 0);
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailHausaufgabenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(homeworkId, opened.getLongExtra("id", -1));
        long testId = DatabaseAccess.getTestsForSubject(id).get(0).getId();
        detail.findViewById(R.id.fach_arbeiten_more).performClick();
        idle();
        pick(detail, "arbeiten_dialog", 0);
        opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailArbeitActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(testId, opened.getLongExtra("id", -1));

        // Deleting the subject takes its homework, tests and lessons with it, stored and shown.
        menu(detail, R.id.mToolbar, R.id.action_delete);
        // Confirming removes the homework, the test and the lesson; the Tuesday slot used above is
        // null afterwards, not an empty lesson.
        press(detail, "confirm_dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(DatabaseAccess.getHomeworksForSubject(id).isEmpty());
        assertTrue(DatabaseAccess.getTestsForSubject(id).isEmpty());
        assertTrue(DatabaseAccess.getTests().isEmpty());
        assertNull(DatabaseAccess.getTimetable()[1][0][0]);
    }
}
