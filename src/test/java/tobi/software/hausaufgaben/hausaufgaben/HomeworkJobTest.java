/*
 * Drives one homework entry through its life in the started app and checks each step both in the
 * database and in the visible list. fillAndSave fills and saves the form, shownRows and row read
 * the RecyclerView's attached children, swipe feeds a synthetic finger drag while a
 * RecordingCanvas captures the colours drawn mid-gesture, and stored looks the entry up by subject
 * and title. The readers idle the main looper first, so posted layout and animation work has run
 * before views are inspected. The other homework tests in this package reuse these helpers through
 * static imports.
 */
package tobi.software.hausaufgaben.hausaufgaben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tobi.software.hausaufgaben.overview.EnteredData.menu;
import static tobi.software.hausaufgaben.overview.EnteredData.next;
import static tobi.software.hausaufgaben.overview.EnteredData.pick;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

/** Homework from the started app: create through the form, list, mark done, delete and undo. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkJobTest {

    /** Fills the open form: subject from the picker, title and note, then save. */
    static void fillAndSave(CreateHausaufgabenActivity create, int subjectPosition, String title, String note) {
        // Tapping the subject row opens a picker dialog; idling lets it show before pick selects
        // the entry at subjectPosition from the dialog tagged "fach_dialog".
        create.findViewById(R.id.subject_row).performClick();
        ShadowLooper.idleMainLooper();
        pick(create, "fach_dialog", subjectPosition);
        ((EditText) create.findViewById(R.id.title_input)).setText(title);
        ((EditText) create.findViewById(R.id.note_input)).setText(note);
        // menu reports whether the save item was handled; isFinishing then shows the form accepted
        // the input and closed, which it does not do when no subject was chosen.
        assertTrue(menu(create, R.id.toolbar, R.id.action_save_entry));
        assertTrue(create.isFinishing());
    }

    /** The texts the list shows, headers and homework titles, top to bottom; rows on their way out left out. */
    static List<String> shownRows(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children still attached while an item animation removes them have no adapter
            // position, so skipping them makes the result read as the list will look once the
            // animation ends.
            if (list.getChildAdapterPosition(row) == RecyclerView.NO_POSITION) continue;
            TextView header = row.findViewById(R.id.homework_list_header_item);
            TextView title = row.findViewById(R.id.title);
            // A row counts as a header when it has the header view, otherwise as homework when it
            // has a title view; rows with neither are ignored, giving e.g. "[Zu bearbeiten,
            // Aufgabe 3, Erledigt]".
            if (header != null) rows.add(header.getText().toString());
            else if (title != null) rows.add(title.getText().toString());
        }
        return rows;
    }

    /**
     * Returns the first laid-out child whose title equals title exactly, or null; rows being
     * animated out or not laid out also give null, which the tests use to show a row is gone.
     */
    static View row(RecyclerView list, String title) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) == RecyclerView.NO_POSITION) continue;
            TextView titleView = list.getChildAt(i).findViewById(R.id.title);
            if (titleView != null && titleView.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    /** A canvas that keeps the colours of the rectangles drawn on it. */
    static class RecordingCanvas extends Canvas {
        final List<Integer> rectColors = new ArrayList<>();

        @Override
        public void drawRect(RectF rect, Paint paint) {
            // Only rectangles with positive width are kept, so a swipe background with nothing
            // revealed yet adds no colour; colours keep draw order and duplicates.
            if (rect.width() > 0) rectColors.add(paint.getColor());
        }
    }

    /**
     * Drags the row sideways with a finger, as a person swipes; what the list draws halfway is
     * drawn on during.
     */
    static void swipe(RecyclerView list, View row, boolean right, Canvas during) {
        // Every event shares this down time as the gesture start; move times advance 20 ms per
        // step.
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // A right swipe runs from 10% to 90% of the list width and a left swipe the reverse, e.g.
        // width 1000 gives 100 to 900 with moves at 180, 260, … 900.
        float from = list.getWidth() * (right ? 0.1f : 0.9f);
        float to = list.getWidth() * (right ? 0.9f : 0.1f);
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    from + (to - from) * step / 10, y, 0));
            // At step 5 the finger is halfway (500 in the example), so drawing then captures the
            // background behind the half-moved row.
            if (step == 5) list.draw(during);
        }
        // The up event comes 20 ms after the last move, at 200 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, to, y, 0));
        // Idling a second of looper time lets the swipe animation and the resulting database and
        // list updates finish before the caller checks them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Scans the subject's stored homework for an exact title match and returns null when there is
     * none, which is how deletion is proven.
     */
    static Homework stored(Fach subject, String title) {
        for (Homework homework : DatabaseAccess.getHomeworksForSubject(subject.getId())) {
            if (homework.getTitle().equals(title)) return homework;
        }
        return null;
    }

    @Test
    public void createListMarkDoneDeleteAndUndo() {
        MainActivity main = StartTest.startApp();
        Fach mathe = EnteredData.subject(main, "Mathe");

        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);
        TextView empty = main.findViewById(R.id.fragment_home_empty_list_indicator);
        assertEquals(View.VISIBLE, empty.getVisibility());

        main.findViewById(R.id.fab).performClick();
        fillAndSave(next(main, CreateHausaufgabenActivity.class), 0, "Aufgabe 3", "S. 12");

        Homework homework = stored(mathe, "Aufgabe 3");
        assertEquals("S. 12", homework.getDescription());
        assertFalse(homework.isSticky());
        RecyclerView list = main.findViewById(R.id.fragment_home_list_view);
        assertEquals(View.GONE, empty.getVisibility());
        List<String> rows = shownRows(list);
        // The done header is shown even while no homework is done.
        assertEquals("[Zu bearbeiten, Aufgabe 3, Erledigt]", rows.toString());

        // A swipe to the right draws the green check and marks it done.
        RecordingCanvas drawn = new RecordingCanvas();
        swipe(list, row(list, "Aufgabe 3"), true, drawn);
        int green = main.getResources().getColor(R.color.colorChecked);
        int red = main.getResources().getColor(R.color.colorDeleted);
        assertTrue(drawn.rectColors.contains(green));
        assertFalse(drawn.rectColors.contains(red));
        assertTrue(stored(mathe, "Aufgabe 3").isSticky());
        // Marking done moves the row under the "Erledigt" header.
        assertEquals("[Zu bearbeiten, Erledigt, Aufgabe 3]", shownRows(list).toString());
        // A translation of zero shows the row was put back in place rather than left swiped off.
        assertEquals(0f, row(list, "Aufgabe 3").getTranslationX(), 0f);

        // A swipe to the left draws the red bin and deletes it; the snackbar brings it back.
        drawn = new RecordingCanvas();
        swipe(list, row(list, "Aufgabe 3"), false, drawn);
        assertTrue(drawn.rectColors.contains(red));
        assertFalse(drawn.rectColors.contains(green));
        assertNull(stored(mathe, "Aufgabe 3"));
        assertNull(row(list, "Aufgabe 3"));
        assertEquals(View.VISIBLE, empty.getVisibility());
        TextView snackbarText = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Hausaufgabe gelöscht", snackbarText.getText().toString());
        // The snackbar action restores the entry; it reappears under "Erledigt", so its done state
        // comes back too.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(stored(mathe, "Aufgabe 3"));
        assertEquals("[Zu bearbeiten, Erledigt, Aufgabe 3]", shownRows(list).toString());
        assertEquals(0f, row(list, "Aufgabe 3").getTranslationX(), 0f);
    }
}
