/*
 * Exercises the holidays feature through real screens: the create form with its date pickers and
 * colour dialog, the list on page 7, the detail screen with edit, copy and share, deleting with
 * undo from the snackbar or restore through settings, and the DatabaseAccess lookups that find a
 * holiday for a date. Every date is built relative to today at noon by daysFromToday, so the
 * expected strings and counts are computed at run time with the same formats the screens use.
 * Activities started for a result are built with Robolectric.buildActivity or next from the intent
 * the caller started, and their result is passed back with receiveResult. Most helpers need the
 * holiday page to be the current drawer page.
 */
package tobi.software.hausaufgaben.ferien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tobi.software.hausaufgaben.overview.EnteredData.menu;
import static tobi.software.hausaufgaben.overview.EnteredData.next;
import static tobi.software.hausaufgaben.overview.EnteredData.pick;
import static tobi.software.hausaufgaben.overview.EnteredData.press;
import static tobi.software.hausaufgaben.overview.EnteredData.tapInDialog;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.overview.EnteredData;
import tobi.software.hausaufgaben.preferences.SettingsActivity;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/** The holiday page: create a holiday through the FAB, see it listed, open it, delete it and undo. */
@RunWith(RobolectricTestRunner.class)
public class FerienTest {

    /**
     * Starts from today at noon before adding days; noon stays on the same date when a daylight
     * saving change shifts the clock by an hour. The create form stores a picked day at the same
     * time of day, as the stored start and end in the first test equal these values.
     */
    static Calendar daysFromToday(int days) {
        Calendar day = MainActivity.setToNoon(Calendar.getInstance());
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /** Taps the date row and sets the day in the real DatePickerDialog. */
    static void pickDate(CreateFerienActivity create, int rowId, Calendar day) {
        // The row tap opens a DatePickerDialog; EnteredData.pickDate sets the given day on it.
        create.findViewById(rowId).performClick();
        EnteredData.pickDate(day);
    }

    /**
     * Null when no snackbar is shown, so the assertion reports null instead of throwing.
     */
    static String snackbarText(android.app.Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Measures and lays out at an exact 1080 by 1920 so the rows are bound; a position outside
     * that area returns null.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Opens the create screen from the FAB on page 7. */
    static CreateFerienActivity openCreate(MainActivity main) {
        // The FAB opens the holiday form only while page 7 is shown; on another page it starts
        // that page's form.
        main.findViewById(R.id.fab).performClick();
        return next(main, CreateFerienActivity.class);
    }

    @Test
    public void createListOpenDeleteAndUndo() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_ferien);
        // The fragment shown for the drawer entry just tapped.
        FerienFragment page = (FerienFragment) StartTest.currentPage(main);
        TextView empty = page.getView().findViewById(R.id.empty_view);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.keine_ferien_satz) + main.getString(R.string.ferien_hinzufuegen),
                empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        // The link in the empty text opens the create screen.
        Spanned emptyText = (Spanned) empty.getText();
        emptyText.getSpans(0, emptyText.length(), ClickableSpan.class)[0].onClick(empty);
        // The link's intent is taken off the queue here, so the next call to next builds the
        // activity the FAB starts.
        assertEquals(CreateFerienActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        CreateFerienActivity create = openCreate(main);
        // Colour: the second colour of the real colour dialog.
        create.findViewById(R.id.select_color_layout).performClick();
        ShadowLooper.idleMainLooper();
        // Palette entry 1; the stored colour is compared with the value it gives further down.
        pick(create, "color_dialog", 1);
        press(create, "color_dialog", DialogInterface.BUTTON_POSITIVE);

        // No name yet: refused.
        menu(create, R.id.toolbar, R.id.save_ferien);
        // The name is checked before the dates, so the name message shows even though no dates are
        // set yet.
        assertEquals(create.getString(R.string.musst_namen_eingeben), snackbarText(create));
        assertFalse(create.isFinishing());

        ((TextView) create.findViewById(R.id.ferien_name)).setText("Herbstferien");
        Calendar start = daysFromToday(3);
        Calendar end = daysFromToday(10);
        pickDate(create, R.id.start_date_layout, start);
        // The end is two days ahead and the start three, so the end lies before the start.
        pickDate(create, R.id.end_date_layout, daysFromToday(2));
        // End before start: refused.
        menu(create, R.id.toolbar, R.id.save_ferien);
        assertEquals(create.getString(R.string.enddatum_muss_nach_startdatum), snackbarText(create));
        assertFalse(create.isFinishing());
        // A refused save stores nothing.
        assertTrue(DatabaseAccess.getHolidays().isEmpty());

        pickDate(create, R.id.end_date_layout, end);
        menu(create, R.id.toolbar, R.id.save_ferien);
        assertTrue(create.isFinishing());

        // Listed on page 7 with its name and dates; the empty text is gone.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        View item = row(list, 0).itemView;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        assertEquals("Herbstferien", ((TextView) item.findViewById(R.id.name)).getText().toString());
        // The list shows both dates in "dd.MM.yy" joined by " - ".
        assertEquals(sdf.format(start.getTime()) + " - " + sdf.format(end.getTime()),
                ((TextView) item.findViewById(R.id.dates)).getText().toString());
        Ferien stored = DatabaseAccess.getHolidays().get(0);
        assertEquals(start.getTimeInMillis(), stored.getStart());
        assertEquals(end.getTimeInMillis(), stored.getEnd());
        assertEquals(0xFFE91E63, stored.getColor());

        // Tap the row: the detail screen shows name, dates and days left.
        item.performClick();
        DetailFerienActivity detail = next(main, DetailFerienActivity.class);
        SimpleDateFormat longFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
        assertEquals(longFormat.format(start.getTime()), ((TextView) detail.findViewById(R.id.start_date_value)).getText().toString());
        assertEquals(longFormat.format(end.getTime()), ((TextView) detail.findViewById(R.id.end_date_value)).getText().toString());
        // The holiday starts in 3 days, so the status counts days until it begins.
        assertEquals(String.format(Locale.getDefault(), detail.getString(R.string.in_x_tagen_ferien), 3),
                ((TextView) detail.findViewById(R.id.ferien_status)).getText().toString());

        // Delete: gone from the list, the snackbar on the main screen offers undo.
        menu(detail, R.id.toolbar, R.id.delete_ferien);
        assertTrue(detail.isFinishing());
        assertTrue(DatabaseAccess.getHolidays().isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The undo snackbar appears on main, which is still showing, after detail finishes.
        assertEquals(main.getString(R.string.ferien_geloescht), snackbarText(main));
        main.findViewById(R.id.snackbar_action).performClick();
        // Undo runs the restore; after idling, the list shows the holiday again and the empty text
        // is hidden.
        ShadowLooper.idleMainLooper();
        assertEquals(1, DatabaseAccess.getHolidays().size());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Herbstferien", ((TextView) row(list, 0).itemView.findViewById(R.id.name)).getText().toString());
    }

    /** Creates a holiday through the FAB on page 7 (page 7 must be shown). */
    static void createHoliday(MainActivity main, String name, int startDay, int endDay) {
        // Fails the test when the save is refused, so callers may assume the holiday is stored.
        CreateFerienActivity create = openCreate(main);
        ((TextView) create.findViewById(R.id.ferien_name)).setText(name);
        pickDate(create, R.id.start_date_layout, daysFromToday(startDay));
        pickDate(create, R.id.end_date_layout, daysFromToday(endDay));
        menu(create, R.id.toolbar, R.id.save_ferien);
        assertTrue(create.isFinishing());
    }

    static DetailFerienActivity openDetail(MainActivity main, int position) {
        FerienFragment page = (FerienFragment) StartTest.currentPage(main);
        row((RecyclerView) page.getView().findViewById(R.id.recycler_view), position).itemView.performClick();
        return next(main, DetailFerienActivity.class);
    }

    @Test
    public void detailEditsCopiesAndShares() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_ferien);
        // Started two days ago and ending in five, so the holiday is under way.
        createHoliday(main, "Osterferien", -2, 5);
        DetailFerienActivity detail = openDetail(main, 0);
        CollapsingToolbarLayout title = detail.findViewById(R.id.toolbar_layout);
        assertEquals("Osterferien", title.getTitle().toString());
        // Ongoing: the days left until the end.
        assertEquals(String.format(Locale.getDefault(), detail.getString(R.string.noch_x_tage_ferien), 5),
                ((TextView) detail.findViewById(R.id.ferien_status)).getText().toString());

        // Edit: the form comes filled; the saved name reaches the detail screen and the list.
        menu(detail, R.id.toolbar, R.id.edit_ferien);
        // Edit is started for a result with request code 1; the form is built from that same
        // intent and comes filled with the stored name.
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(1, edit.requestCode);
        CreateFerienActivity form = Robolectric.buildActivity(CreateFerienActivity.class, edit.intent).setup().get();
        TextView name = form.findViewById(R.id.ferien_name);
        assertEquals("Osterferien", name.getText().toString());
        name.setText("Frühjahrsferien");
        menu(form, R.id.toolbar, R.id.save_ferien);
        assertTrue(form.isFinishing());
        // The form finished with its result; passing it back updates the detail title at once,
        // with no looper idle needed.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(form).getResultCode(), null);
        assertEquals("Frühjahrsferien", title.getTitle().toString());
        assertEquals("Frühjahrsferien", DatabaseAccess.getHolidays().get(0).getName());

        // Copy: the name dialog's neutral button puts the name on the clipboard.
        detail.findViewById(R.id.action_bar_ferien).performClick();
        ShadowLooper.idleMainLooper();
        press(detail, "action_bar_dialog", DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Frühjahrsferien", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(detail.getString(R.string.in_zwischenablage_kopiert), ShadowToast.getTextOfLatestToast());

        // Share as text, then as a calendar entry.
        menu(detail, R.id.toolbar, R.id.share_ferien);
        // examtype_radio shares as text: the started intent is a chooser whose EXTRA_INTENT
        // carries the ACTION_SEND with name as subject and text starting with the name and a
        // newline.
        tapInDialog(detail, "share_dialog", R.id.examtype_radio);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("Frühjahrsferien", text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("Frühjahrsferien\n"));
        menu(detail, R.id.toolbar, R.id.share_ferien);
        // standard_radio adds a calendar entry: ACTION_INSERT with beginTime equal to the stored
        // start, two days ago at noon.
        tapInDialog(detail, "share_dialog", R.id.standard_radio);
        Intent insert = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(daysFromToday(-2).getTimeInMillis(), insert.getLongExtra("beginTime", 0));
        assertEquals("Frühjahrsferien", insert.getStringExtra("title"));
    }

    @Test
    public void deletedHolidayIsRestoredFromSettings() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_ferien);
        createHoliday(main, "Winterferien", 20, 30);
        DetailFerienActivity detail = openDetail(main, 0);
        // Deleted without undo, so the holiday can only come back through settings.
        menu(detail, R.id.toolbar, R.id.delete_ferien);
        assertTrue(DatabaseAccess.getHolidays().isEmpty());

        // Settings → Ferien → the restore entry.
        SettingsActivity settings = EnteredData.openSettings(main);
        ListView headers = settings.getListView();
        int ferien = -1;
        // Finds the holiday header by its title resource; -1 stays if none matches and the click
        // below would then fail.
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            if (((PreferenceActivity.Header) headers.getAdapter().getItem(i)).titleRes == R.string.pref_header_ferien) {
                ferien = i;
            }
        }
        // Clicking the header opens its fragment; after idling, it is the first fragment in the
        // settings fragment manager.
        headers.performItemClick(headers.getAdapter().getView(ferien, null, headers), ferien, ferien);
        ShadowLooper.idleMainLooper();
        android.app.Fragment ferienPage = settings.getFragmentManager().getFragments().get(0);
        assertTrue(ferienPage instanceof SettingsActivity.FerienPreferenceFragment);
        ListView prefs = ferienPage.getView().findViewById(android.R.id.list);
        int restoreEntry = -1;
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            // The restore entry is found by its preference key, not by its position.
            if ("start_activity_retrieve_deleted_ferien".equals(((Preference) prefs.getAdapter().getItem(i)).getKey())) {
                restoreEntry = i;
            }
        }
        prefs.performItemClick(prefs.getAdapter().getView(restoreEntry, null, prefs), restoreEntry, restoreEntry);
        Intent retrieveIntent = shadowOf(settings).getNextStartedActivity();
        // The retrieve screen is built from the intent settings started.
        RetrieveFerienActivity retrieve = Robolectric.buildActivity(RetrieveFerienActivity.class, retrieveIntent).setup().get();

        // The deleted holiday is listed; confirming restores it.
        RecyclerView deleted = retrieve.findViewById(R.id.list);
        View item = row(deleted, 0).itemView;
        assertEquals("Winterferien", ((TextView) item.findViewById(R.id.name)).getText().toString());
        // Tapping the deleted holiday opens retrieve_dialog; confirming restores it, empties this
        // list and adds it back to page 7.
        item.performClick();
        ShadowLooper.idleMainLooper();
        press(retrieve, "retrieve_dialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, retrieve.findViewById(R.id.empty_list).getVisibility());
        assertEquals(1, DatabaseAccess.getHolidays().size());
        FerienFragment page = (FerienFragment) StartTest.currentPage(main);
        assertEquals("Winterferien", ((TextView) row((RecyclerView) page.getView().findViewById(R.id.recycler_view), 0)
                .itemView.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void holidayDaysShowOnTheCalendarAndInTheOverview() {
        MainActivity main = StartTest.startApp();
        // A Monday lesson in both weeks (the timetable's own job sets it through these calls).
        long subjectId = DatabaseAccess.addSubject("Mathe", "", new String[]{""}, 0xFF2196F3, new int[]{1, 1});
        DatabaseAccess.setTimetableEntry(0, 0, 0, new Lesson(DatabaseAccess.getSubjectById(subjectId), 0));
        DatabaseAccess.setTimetableEntry(0, 0, 1, new Lesson(DatabaseAccess.getSubjectById(subjectId), 0));
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        View empty = main.findViewById(R.id.sectionEmpty);
        // With Monday lessons in both weeks, the overview has coming school days, so its empty
        // section is hidden.
        assertEquals(View.GONE, empty.getVisibility());

        StartTest.tapDrawer(main, R.id.dra_ferien);
        // From yesterday to 20 days ahead, which covers today and every school day the overview
        // shows.
        createHoliday(main, "Sommerferien", -1, 20);

        // The overview's coming school days are all holidays now.
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        empty = main.findViewById(R.id.sectionEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The calendar shows the holiday on today.
        StartTest.tapDrawer(main, R.id.dra_kalendar);
        assertEquals(View.VISIBLE, main.findViewById(R.id.holidayLayout).getVisibility());
        assertEquals("Sommerferien", ((TextView) main.findViewById(R.id.holidayText)).getText().toString());
    }

    /** A start equal to the end is a one-day holiday: saved, shown as one date, a holiday on that day only. */
    @Test
    public void oneDayHolidayIsAHolidayOnThatDayOnly() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_ferien);
        // Start and end on the same day.
        createHoliday(main, "Brückentag", 4, 4);
        FerienFragment page = (FerienFragment) StartTest.currentPage(main);
        View item = row((RecyclerView) page.getView().findViewById(R.id.recycler_view), 0).itemView;
        // A one-day holiday is listed with one date, without " - ".
        assertEquals(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(daysFromToday(4).getTime()),
                ((TextView) item.findViewById(R.id.dates)).getText().toString());

        Calendar day = daysFromToday(4);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        // The day's first minute already counts.
        assertTrue(DatabaseAccess.isHoliday(day.getTime()));
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        // The last minute of the end day still counts.
        assertEquals("Brückentag", DatabaseAccess.findHolidayForDate(day.getTime()).getName());
        // The days next to it are not holidays; daysFromToday gives noon, well inside each day.
        assertFalse(DatabaseAccess.isHoliday(daysFromToday(3).getTime()));
        assertFalse(DatabaseAccess.isHoliday(daysFromToday(5).getTime()));
    }

    /** The list runs by date: past holidays first, faded and struck through, then the coming ones, then the header row. */
    @Test
    public void listShowsPastHolidaysBeforeComingOnes() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_ferien);
        // Created in reverse date order; the list still sorts the past one first.
        createHoliday(main, "Pfingstferien", 5, 8);
        createHoliday(main, "Osterferien", -20, -15);
        RecyclerView list = ((FerienFragment) StartTest.currentPage(main)).getView().findViewById(R.id.recycler_view);
        TextView past = row(list, 0).itemView.findViewById(R.id.name);
        TextView coming = row(list, 1).itemView.findViewById(R.id.name);
        assertEquals("Osterferien", past.getText().toString());
        // A past holiday's name is struck through and its row faded to alpha 0.6.
        assertTrue((past.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(0.6f, row(list, 0).itemView.findViewById(R.id.container).getAlpha(), 0.001f);
        assertEquals("Pfingstferien", coming.getText().toString());
        assertEquals(0, coming.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // Two holidays plus one more row, of view type 1, at the end.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(2));
    }

    /** isHoliday / findHolidayForDate across a range: from the start day's first minute to the end day's last. */
    @Test
    public void holidayCoversItsWholeRange() {
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_ferien);
        // Two holidays with a gap, so a date between them must match neither.
        createHoliday(main, "Herbstferien", 10, 14);
        createHoliday(main, "Pfingstferien", 30, 31);
        // One minute before the first day starts, and one minute after the last day ends, mark the
        // edges just outside the range.
        Calendar before = daysFromToday(9);
        before.set(Calendar.HOUR_OF_DAY, 23);
        before.set(Calendar.MINUTE, 59);
        Calendar first = daysFromToday(10);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 1);
        Calendar last = daysFromToday(14);
        last.set(Calendar.HOUR_OF_DAY, 23);
        last.set(Calendar.MINUTE, 59);
        Calendar after = daysFromToday(15);
        after.set(Calendar.HOUR_OF_DAY, 0);
        after.set(Calendar.MINUTE, 1);

        assertNull(DatabaseAccess.findHolidayForDate(before.getTime()));
        assertFalse(DatabaseAccess.isHoliday(before.getTime()));
        assertEquals("Herbstferien", DatabaseAccess.findHolidayForDate(first.getTime()).getName());
        assertEquals("Herbstferien", DatabaseAccess.findHolidayForDate(daysFromToday(12).getTime()).getName());
        assertEquals("Herbstferien", DatabaseAccess.findHolidayForDate(last.getTime()).getName());
        assertFalse(DatabaseAccess.isHoliday(after.getTime()));
        assertEquals("Pfingstferien", DatabaseAccess.findHolidayForDate(daysFromToday(31).getTime()).getName());
        // The second holiday's start day is found as well, which also shows the first match is not
        // the only one that is searched.
        assertNotNull(DatabaseAccess.findHolidayForDate(daysFromToday(30).getTime()));
    }
}
