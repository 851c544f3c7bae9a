package tobi.software.hausaufgaben.stundenplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.faecher.DetailFachActivity;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;

/** The timetable job: lessons, a room and a lesson time set in the editor show on page 2 in their cells and weeks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w411dp-h1000dp")
public class StundenplanJobTest {

    /** Taps an item of the activity's toolbar menu. */
    public static void tapMenu(Activity activity, int itemId) {
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(itemId).isVisible());
        EnteredData.menu(activity, R.id.toolbar, itemId);
    }

    public static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the subject in the editor's subject spinner (the room spinner then offers its rooms). */
    public static void pickSubject(EditStundenplanActivity edit, String name) {
        Spinner subjects = edit.findViewById(R.id.subject_spinner);
        for (int i = 0; i < subjects.getCount(); i++) {
            Fach subject = (Fach) subjects.getItemAtPosition(i);
            if (name == null ? subject == null : subject != null && subject.getName().equals(name)) {
                subjects.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens the editor from page 2's menu. */
    public static EditStundenplanActivity openEditor(MainActivity main) {
        StartTest.tapDrawer(main, R.id.dra_stundenplan);
        tapMenu(main, R.id.action_edit_stundenplan);
        return EnteredData.next(main, EditStundenplanActivity.class);
    }

    /** Week A: Mathe in R101 on Monday 1st (a slip on Tuesday 1st cleared again); week B: Deutsch on Wednesday 3rd in a room added in the editor, R203. */
    public static void enterTwoLessons(EditStundenplanActivity edit) {
        RecyclerView editGrid = edit.findViewById(R.id.timetable_rv);
        pickSubject(edit, "Mathe");
        assertEquals("R101", ((Spinner) edit.findViewById(R.id.room_spinner)).getSelectedItem());
        cell(editGrid, 7).performClick();
        cell(editGrid, 8).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Mathe", ((TextView) cell(editGrid, 8).findViewById(R.id.timetable_tv_lesson_subject)).getText().toString());
        pickSubject(edit, null);
        cell(editGrid, 8).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", ((TextView) cell(editGrid, 8).findViewById(R.id.timetable_tv_lesson_subject)).getText().toString());

        tapMenu(edit, R.id.action_current_week);
        assertEquals("B", ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_current_week).getTitle().toString());
        pickSubject(edit, "Deutsch");
        Spinner rooms = edit.findViewById(R.id.room_spinner);
        rooms.setSelection(1);
        ShadowLooper.idleMainLooper();
        AlertDialog newRoom = (AlertDialog) ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("neuer_raum_dialog")).getDialog();
        findEditText(newRoom.getWindow().getDecorView()).setText("R203");
        newRoom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("R203", rooms.getSelectedItem());
        cell(editGrid, 21).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Deutsch", ((TextView) cell(editGrid, 21).findViewById(R.id.timetable_tv_lesson_subject)).getText().toString());
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a row's time cell and sets the start in the first dialog; returns the end dialog it opens. */
    static TimePickerDialog startTime(RecyclerView grid, int position, int hour, int minute) {
        cell(grid, position).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(hour, minute);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(TimePickerDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Stored timetable rows as "day lesson week roomIndex" digits, week A first. */
    public static String storedLessons(Activity activity) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("hausaufgaben_list.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT tag_id, stundenplan_stunde, stundenplan_ab, stundenplan_raum_index FROM stundenplan_list ORDER BY stundenplan_ab, tag_id", null);
        StringBuilder stored = new StringBuilder();
        while (rows.moveToNext()) {
            stored.append(rows.getInt(0)).append(rows.getInt(1)).append(rows.getInt(2)).append(rows.getInt(3)).append(' ');
        }
        rows.close();
        db.close();
        return stored.toString();
    }

    @Test
    public void lessonsAndTimesSetInTheEditorShowOnTheTimetablePage() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Mathe", "R101");
        EnteredData.subject(main, "Deutsch", "R202");

        EditStundenplanActivity edit = openEditor(main);
        assertEquals("Stundenplan bearbeiten", ((Toolbar) edit.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView editGrid = edit.findViewById(R.id.timetable_rv);
        enterTwoLessons(edit);
        // The grid's corner cell switches back to week A, and the toolbar item follows.
        cell(editGrid, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("A", ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_current_week).getTitle().toString());

        // The 1st lesson's times: start 8:00, the end dialog offers start + 45 minutes.
        TimePickerDialog end = startTime(editGrid, 6, 8, 0);
        assertEquals(8, shadowOf(end).getHourOfDay());
        assertEquals(45, shadowOf(end).getMinute());
        confirm(end);
        // The 2nd lesson at 13:10-14:00; a new start of 12:40 keeps the stored end, 14:00.
        end = startTime(editGrid, 12, 13, 10);
        end.updateTime(14, 0);
        confirm(end);
        end = startTime(editGrid, 12, 12, 40);
        assertEquals(14, shadowOf(end).getHourOfDay());
        assertEquals(0, shadowOf(end).getMinute());
        confirm(end);
        edit.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Page 2 shows week A: Mathe with its room on Monday 1st, the lesson time, nothing on Wednesday 3rd.
        RecyclerView page = main.findViewById(R.id.stundenplanView);
        assertEquals("Mathe", ((TextView) cell(page, 7).findViewById(R.id.nameView)).getText().toString());
        assertEquals("R101", ((TextView) cell(page, 7).findViewById(R.id.detailView)).getText().toString());
        assertEquals("", ((TextView) cell(page, 8).findViewById(R.id.nameView)).getText().toString());
        assertEquals("", ((TextView) cell(page, 21).findViewById(R.id.nameView)).getText().toString());
        assertEquals("08:00\n-\n08:45", ((TextView) cell(page, 6).findViewById(R.id.labelView)).getText().toString());
        assertEquals("Mo.", ((TextView) cell(page, 1).findViewById(R.id.labelView)).getText().toString());
        // The empty cells beside Mathe open nothing, whichever of them got the holder that showed the slip.
        for (int position = 8; position < 12; position++) {
            cell(page, position).performClick();
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // Switched to week B: Deutsch on Wednesday 3rd, Monday empty; tapping it opens the subject.
        tapMenu(main, R.id.weekToggle);
        assertEquals("B", ((TextView) cell(page, 0).findViewById(R.id.labelView)).getText().toString());
        assertEquals("", ((TextView) cell(page, 7).findViewById(R.id.nameView)).getText().toString());
        assertEquals("Deutsch", ((TextView) cell(page, 21).findViewById(R.id.nameView)).getText().toString());
        assertEquals("R203", ((TextView) cell(page, 21).findViewById(R.id.detailView)).getText().toString());
        cell(page, 21).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailFachActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Deutsch", tobi.software.hausaufgaben.database.DatabaseAccess.getSubject(detail.getLongExtra("id", -1)).getName());

        // Stored: two lessons (day, lesson, week, room index) and the lesson time.
        assertEquals("0000 2211 ", storedLessons(main));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("hausaufgaben_list.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor times = db.rawQuery("SELECT zeiten_start, zeiten_ende FROM stundenplan_zeiten_list WHERE stunde_id = 0", null);
        assertTrue(times.moveToFirst());
        assertEquals("08:00-08:45", times.getString(0) + "-" + times.getString(1));
        times.close();
        db.close();
    }
}
