package tobi.software.hausaufgaben.ferien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;

/** The holiday page: create a holiday through the FAB, see it listed, open it, delete it and undo. */
@RunWith(RobolectricTestRunner.class)
public class FerienTest {

    static Calendar daysFromToday(int days) {
        Calendar day = MainActivity.setToNoon(Calendar.getInstance());
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /** Taps the date row and sets the day in the real DatePickerDialog. */
    static void pickDate(CreateFerienActivity create, int rowId, Calendar day) {
        create.findViewById(rowId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tapMenu(android.app.Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    static String snackbarText(android.app.Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Opens the create screen from the FAB on page 7 and fills it as a person would. */
    static CreateFerienActivity openCreate(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateFerienActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CreateFerienActivity.class, intent).setup().get();
    }

    @Test
    public void createListOpenDeleteAndUndo() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_ferien);
        FerienFragment page = (FerienFragment) StartTest.currentPage(main);
        TextView empty = page.getView().findViewById(R.id.empty_view);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.keine_ferien_satz) + main.getString(R.string.ferien_hinzufuegen),
                empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        CreateFerienActivity create = openCreate(main);
        // Colour: the second colour of the real colour dialog.
        create.findViewById(R.id.select_color_layout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment colorDialog = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("color_dialog");
        AlertDialog colors = (AlertDialog) colorDialog.getDialog();
        ListView palette = findListView(colors.getWindow().getDecorView());
        palette.performItemClick(palette.getAdapter().getView(1, null, palette), 1, palette.getAdapter().getItemId(1));
        colors.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // No name yet: refused.
        tapMenu(create, R.id.save_ferien);
        assertEquals(create.getString(R.string.musst_namen_eingeben), snackbarText(create));
        assertFalse(create.isFinishing());

        ((TextView) create.findViewById(R.id.ferien_name)).setText("Herbstferien");
        Calendar start = daysFromToday(3);
        Calendar end = daysFromToday(10);
        pickDate(create, R.id.start_date_layout, start);
        pickDate(create, R.id.end_date_layout, daysFromToday(2));
        // End before start: refused.
        tapMenu(create, R.id.save_ferien);
        assertEquals(create.getString(R.string.enddatum_muss_nach_startdatum), snackbarText(create));
        assertFalse(create.isFinishing());
        assertTrue(DatabaseAccess.getHolidays().isEmpty());

        pickDate(create, R.id.end_date_layout, end);
        tapMenu(create, R.id.save_ferien);
        assertTrue(create.isFinishing());

        // Listed on page 7 with its name and dates; the empty text is gone.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        View item = row(list, 0).itemView;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        assertEquals("Herbstferien", ((TextView) item.findViewById(R.id.name)).getText().toString());
        assertEquals(sdf.format(start.getTime()) + " - " + sdf.format(end.getTime()),
                ((TextView) item.findViewById(R.id.dates)).getText().toString());
        Ferien stored = DatabaseAccess.getHolidays().get(0);
        assertEquals(start.getTimeInMillis(), stored.getStart());
        assertEquals(end.getTimeInMillis(), stored.getEnd());
        assertEquals(0xFFE91E63, stored.getColor());

        // Tap the row: the detail screen shows name, dates and days left.
        item.performClick();
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailFerienActivity.class.getName(), detailIntent.getComponent().getClassName());
        DetailFerienActivity detail = Robolectric.buildActivity(DetailFerienActivity.class, detailIntent).setup().get();
        SimpleDateFormat longFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
        assertEquals(longFormat.format(start.getTime()), ((TextView) detail.findViewById(R.id.start_date_value)).getText().toString());
        assertEquals(longFormat.format(end.getTime()), ((TextView) detail.findViewById(R.id.end_date_value)).getText().toString());
        assertEquals(String.format(Locale.getDefault(), detail.getString(R.string.in_x_tagen_ferien), 3),
                ((TextView) detail.findViewById(R.id.ferien_status)).getText().toString());

        // Delete: gone from the list, the snackbar on the main screen offers undo.
        tapMenu(detail, R.id.delete_ferien);
        assertTrue(detail.isFinishing());
        assertTrue(DatabaseAccess.getHolidays().isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.ferien_geloescht), snackbarText(main));
        main.findViewById(R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, DatabaseAccess.getHolidays().size());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Herbstferien", ((TextView) row(list, 0).itemView.findViewById(R.id.name)).getText().toString());
    }

    static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
