package tobi.software.hausaufgaben.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.preferences.SettingsActivity;

/**
 * Enters data as a person does: through the drawer, the FAB and the create screens; and the steps
 * the tests share: menus, dialogs, pickers and the activities started next.
 */
public class EnteredData {

    /** The day the given number of days from now. */
    public static Calendar inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /** Page 6, FAB, CreateFachActivity: a subject with the given rooms; returns it as stored. */
    public static Fach subject(MainActivity main, String name, String... rooms) {
        StartTest.tapDrawer(main, R.id.dra_facher);
        Activity create = startNext(main, () -> main.findViewById(R.id.fab).performClick());
        ((EditText) create.findViewById(R.id.create_fach_name)).setText(name);
        RecyclerView fields = create.findViewById(R.id.create_fach_field_list);
        for (int i = 0; i < rooms.length; i++) {
            if (i > 0) {
                // the last row is the add button
                fields.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.field_item_icon).performClick();
                layout(create);
            }
            ((EditText) fields.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.field_item_text)).setText(rooms[i]);
        }
        assertTrue(menu(create, R.id.create_fach_toolbar, R.id.create_fach_done_item));
        assertTrue(create.isFinishing());
        return DatabaseAccess.getSubjects().get(DatabaseAccess.getSubjects().size() - 1);
    }

    /** Page 2, edit menu, EditStundenplanActivity: the first lesson of every weekday in week A with room 0. */
    public static void lessons(MainActivity main, int subjectPosition) {
        StartTest.tapDrawer(main, R.id.dra_stundenplan);
        Activity edit = startNext(main, () -> menu(main, R.id.toolbar, R.id.action_edit_stundenplan));
        ((Spinner) edit.findViewById(R.id.subject_spinner)).setSelection(subjectPosition);
        layout(edit);
        ((Spinner) edit.findViewById(R.id.room_spinner)).setSelection(0);
        layout(edit);
        RecyclerView grid = edit.findViewById(R.id.timetable_rv);
        for (int day = 0; day < 5; day++) {
            grid.findViewHolderForAdapterPosition(7 + day).itemView.performClick();
        }
        layout(edit);
        edit.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** Page 3, FAB, CreateHausaufgabenActivity. */
    public static void homework(MainActivity main, String title, int subjectPosition, Calendar due) {
        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);
        entry(startNext(main, () -> main.findViewById(R.id.fab).performClick()), title, subjectPosition, due);
    }

    /** Page 4, FAB, CreateArbeitActivity. */
    public static void test(MainActivity main, String title, int subjectPosition, Calendar date) {
        StartTest.tapDrawer(main, R.id.dra_arbeiten);
        entry(startNext(main, () -> main.findViewById(R.id.fab).performClick()), title, subjectPosition, date);
    }

    /** Page 7, FAB, CreateFerienActivity with its preset dates: today and tomorrow. */
    public static void holiday(MainActivity main, String name) {
        StartTest.tapDrawer(main, R.id.dra_ferien);
        Activity create = startNext(main, () -> main.findViewById(R.id.fab).performClick());
        ((EditText) create.findViewById(R.id.ferien_name)).setText(name);
        menu(create, R.id.toolbar, R.id.save_ferien);
    }

    /** The settings screen, opened from the drawer. */
    public static SettingsActivity openSettings(MainActivity main) {
        StartTest.tapDrawer(main, R.id.dra_einstellungen);
        return next(main, SettingsActivity.class);
    }

    /** The BaseEditActivity form: title, subject from the picker, date from the date picker, save. */
    private static void entry(Activity create, String title, int subjectPosition, Calendar date) {
        ((EditText) create.findViewById(R.id.title_input)).setText(title);
        create.findViewById(R.id.subject_row).performClick();
        ShadowLooper.idleMainLooper();
        pick((FragmentActivity) create, "fach_dialog", subjectPosition);
        create.findViewById(R.id.date_value).performClick();
        pickDate(date);
        menu(create, R.id.toolbar, R.id.action_save_entry);
    }

    /** Taps a toolbar menu item as a person does; true if the activity handled it. */
    public static boolean menu(Activity activity, int toolbarId, int itemId) {
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(toolbarId);
        boolean handled = toolbar.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        return handled;
    }

    /** Builds the activity the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return next;
    }

    /** Runs the action and builds the activity it starts. */
    public static Activity startNext(Activity from, Runnable action) {
        action.run();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity next = Robolectric.buildActivity(type, intent).setup().get();
            layout(next);
            return next;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Presses a button of the dialog shown with tag. */
    public static void press(FragmentActivity activity, String tag, int which) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a view of the dialog shown with tag, such as a choice of the create dialog. */
    public static void tapInDialog(FragmentActivity activity, String tag, int viewId) {
        dialog(activity, tag).getDialog().findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row at position in the list dialog shown with tag, such as the subject picker. */
    public static void pick(FragmentActivity activity, String tag, int position) {
        ListView list = find(dialog(activity, tag).getDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Sets the day in the date picker just opened and confirms it. */
    public static void pickDate(Calendar day) {
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void layout(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    /** The first view of the type under view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        List<T> found = findAll(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The shown texts under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : findAll(view, TextView.class)) {
            if (text.isShown() && text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    public static void assertStarted(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }
}
