/*
 * Tests the settings screens reached from the drawer, using helpers that open the header list, tap
 * preferences by key, answer list, time and confirmation dialogs, and feed a file back to the
 * document picker. openSettings stores the starting intent in the static settingsIntent field;
 * tests later hand that intent back to MainActivity through receiveResult to act out the return
 * from settings. Each test starts the app fresh, then works through one area: start page and
 * backup, delete and import; import refusing bad files; summaries and their effect on pages;
 * timetable week copy and swap; and the header-to-screen mapping. Two dialog kinds appear, and
 * press and pressFramework each cast to only one of them.
 */
package tobi.software.hausaufgaben.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.RetrieveArbeitenActivity;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.ferien.RetrieveFerienActivity;
import tobi.software.hausaufgaben.hausaufgaben.HomeworkFragment;
import tobi.software.hausaufgaben.hausaufgaben.RetrieveHausaufgabeActivity;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/** Settings from the drawer: a new start page is used at the next start; backup, delete and import. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The intent MainActivity started the settings with (request code 1). */
    static Intent settingsIntent;

    /** Opens the settings screen through the drawer. */
    static SettingsActivity openSettings(MainActivity main) {
        // Robolectric only records the intent, so the settings activity is built from it below.
        StartTest.tapDrawer(main, R.id.dra_einstellungen);
        settingsIntent = shadowOf(main).getNextStartedActivity();
        // setup() runs create, start, resume and layout, so the header list has views to click.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Taps the header at position and returns the screen it shows. */
    static PreferenceFragment openHeader(SettingsActivity settings, int position) {
        ListView headers = settings.getListView();
        ListAdapter adapter = headers.getAdapter();
        // getView with a null convertView inflates a fresh row, so the click works even if that
        // header is not on screen.
        headers.performItemClick(adapter.getView(position, null, headers), position, adapter.getItemId(position));
        ShadowLooper.idleMainLooper();
        // Assumes the header's screen is the first fragment in the settings activity's framework
        // fragment manager.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference with this key in the screen's list. */
    static Preference tap(PreferenceFragment screen, String key) {
        // The adapter's items are compared with this object by identity, so the key must belong to
        // this screen.
        Preference preference = screen.findPreference(key);
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Scans the adapter rather than the visible children, so a preference below the fold is
        // still found.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return preference;
            }
        }
        // Reached when the preference is not in the list.
        throw new AssertionError("not shown: " + key);
    }

    /** Picks an item of the shown list dialog. */
    static void pickItem(int position) {
        // Throws ClassCastException if the latest dialog is not a framework AlertDialog; the
        // position is also passed as the row id.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the shown support AlertDialog (the app's confirmations). */
    static void press(int which) {
        // Casts to the support AlertDialog; a framework dialog here throws ClassCastException,
        // which is why pressFramework exists.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the document picker the screen started with the file. */
    static void answerPicker(SettingsActivity settings, String action, File file) {
        // Pops the picker intent the screen started and checks its action before replying.
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(action, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the up arrow of the settings' action bar. */
    static void pressHome(SettingsActivity settings) {
        ViewGroup bar = settings.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The first ImageButton child of the action bar is taken to be the up arrow.
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no up arrow");
    }

    @Test
    public void startPageBackupDeleteAndImport() throws Exception {
        MainActivity main = StartTest.startApp();
        // A subject the backup is to keep (its own screen is another job's).
        DatabaseAccess.addSubject("Mathe", "Herr A", new String[]{"101"}, 0xff3366cc, new int[]{1, 1});
        SettingsActivity settings = openSettings(main);

        // Header 0 is the general screen, as the last test in this class confirms.
        PreferenceFragment general = openHeader(settings, 0);
        Preference startPage = tap(general, "startseite");
        // List item 3 stores the value "3" and shows the label "Hausaufgaben".
        pickItem(3);
        assertEquals("Hausaufgaben", startPage.getSummary().toString());
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(settings).getString("startseite", null));

        // A file in the app's cache directory stands in for the document the user picks.
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.db");
        tap(general, "backup_database");
        answerPicker(settings, Intent.ACTION_CREATE_DOCUMENT, backup);
        assertEquals("Backup erfolgreich", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.length() > 0);

        tap(general, "delete_database");
        // Confirming the delete leaves no subjects, so the import below must bring "Mathe" back
        // from the backup.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DatabaseAccess.getSubjects().size());

        tap(general, "import_database");
        answerPicker(settings, Intent.ACTION_OPEN_DOCUMENT, backup);
        // Import needs a confirmation after the file is picked.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Import erfolgreich", ShadowToast.getTextOfLatestToast());
        assertEquals("Mathe", DatabaseAccess.getSubjects().get(0).getName());

        // Up from a screen goes back to the header list, up from there closes the settings and
        // MainActivity, which started them with request code 1, reloads the settings.
        pressHome(settings);
        assertTrue(settings.getListView().isShown());
        pressHome(settings);
        assertTrue(settings.isFinishing());
        // A canceled result still makes MainActivity reload the settings, so startPage becomes 3.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertEquals(3, AppPreferences.startPage);

        // A fresh start reads the stored value 3 and opens the homework page.
        MainActivity restarted = StartTest.startApp();
        assertTrue(StartTest.currentPage(restarted) instanceof HomeworkFragment);
    }

    @Test
    public void importRefusesAFileWhoseTablesDoNotMatchAndConfirmationsCancel() throws Exception {
        MainActivity main = StartTest.startApp();
        DatabaseAccess.addSubject("Mathe", "Herr A", new String[]{"101"}, 0xff3366cc, new int[]{1, 1});
        File foreign = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foreign.db");
        // A real SQLite file that holds only a two-column faecher_list table, so it opens as a
        // database but its tables do not match the app's.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(foreign, null);
        db.execSQL("CREATE TABLE faecher_list(fach_id INTEGER PRIMARY KEY, name TEXT)");
        db.close();
        PreferenceFragment general = openHeader(openSettings(main), 0);
        SettingsActivity settings = (SettingsActivity) general.getActivity();

        tap(general, "import_database");
        answerPicker(settings, Intent.ACTION_OPEN_DOCUMENT, foreign);
        // The first attempt is canceled at the confirmation; the second is confirmed and must be
        // refused.
        press(DialogInterface.BUTTON_NEGATIVE);
        tap(general, "import_database");
        answerPicker(settings, Intent.ACTION_OPEN_DOCUMENT, foreign);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ungültiges Format", ShadowToast.getTextOfLatestToast());
        // The subject entered before is still there after the refused import.
        assertEquals("Mathe", DatabaseAccess.getSubjects().get(0).getName());

        // A file that is no database at all is refused too, and the data stays.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        // Plain text, so opening it as a database fails and the import reports an error rather
        // than a format mismatch.
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("Vokabeln lernen, Seite 12 bis 14, dazu die Aufgaben 3 und 4 im Arbeitsheft".getBytes());
        }
        tap(general, "import_database");
        answerPicker(settings, Intent.ACTION_OPEN_DOCUMENT, text);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fehler beim Import"));
        assertEquals("Mathe", DatabaseAccess.getSubjects().get(0).getName());

        tap(general, "delete_database");
        // Canceling the delete keeps the one subject.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, DatabaseAccess.getSubjects().size());
    }

    @Test
    public void summariesOfListMultiSelectAndTimeAndChangesReachThePages() {
        MainActivity main = StartTest.startApp();
        SettingsActivity settings = openSettings(main);
        // Header 6 is the notification screen.
        PreferenceFragment notifications = openHeader(settings, 6);
        // Multi-select summaries follow the order of the entries: {"0","2"} for tests.
        assertEquals("1 Tag vorher, 1 Woche vorher", notifications.findPreference("notifications_arbeiten_wann").getSummary().toString());
        // The default reminder time before anything is changed.
        assertEquals("15:00", notifications.findPreference("notifications_hausaufgaben_reminder_time").getSummary().toString());

        // These taps turn on notifications and homework notifications; the end of the test checks
        // the effect.
        tap(notifications, "notifications");
        tap(notifications, "notifications_hausaufgaben");
        Preference when = tap(notifications, "notifications_hausaufgaben_wann");
        // Checks items 3 and 1 in that order; the summary still lists labels in entry order, so "4
        // Tage vorher" comes last.
        pickItem(3);
        pickItem(1);
        pressFramework(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 Tag vorher, 2 Tage vorher, 4 Tage vorher", when.getSummary().toString());
        Preference time = tap(notifications, "notifications_hausaufgaben_reminder_time");
        // Searches the dialog's view tree for the time picker, since the dialog exposes no direct
        // getter.
        TimePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class);
        picker.setHour(7);
        picker.setMinute(5);
        pressFramework(DialogInterface.BUTTON_POSITIVE);
        // Hour 7 and minute 5 give "7:05": the hour has no leading zero, the minute has two
        // digits.
        assertEquals("7:05", time.getSummary().toString());
        assertEquals("7:05", PreferenceManager.getDefaultSharedPreferences(settings).getString("notifications_hausaufgaben_reminder_time", null));

        // A list preference shows its entry, and the sorting orders the homework list.
        long subject = DatabaseAccess.addSubject("Mathe", "Herr A", new String[]{"101"}, 0xff3366cc, new int[]{1, 1});
        // 86400000 ms is one day, so "Früh" is due in one day and "Spät" in five.
        DatabaseAccess.addHomework("Früh", "", subject, false, System.currentTimeMillis() + 86400000L, false);
        DatabaseAccess.addHomework("Spät", "", subject, false, System.currentTimeMillis() + 5 * 86400000L, false);
        // Opening settings again replaces settingsIntent with this newer intent.
        PreferenceFragment homework = openHeader(openSettings(main), 2);
        Preference sorting = tap(homework, "sortierung_hausaufgaben");
        pickItem(3);
        // The summary is the label at index 3 of the entries array, not the stored value.
        assertEquals(main.getResources().getStringArray(R.array.pref_sortierung_hausaufgaben_entries)[3], sorting.getSummary().toString());

        StartTest.tapDrawer(main, R.id.dra_hausaufgaben);
        // Before the result reaches MainActivity the list still uses the old sorting, with the
        // earlier due date first.
        assertEquals("Früh", shownTitles(main).get(0));
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // After MainActivity receives the result, the chosen sorting puts "Spät" first.
        assertEquals("Spät", shownTitles(main).get(0));
        // Homework notifications were turned on: their daily alarm is set.
        assertTrue(AppPreferences.homeworkNotifications);
        // Exactly one alarm is scheduled, for the daily homework reminder.
        assertEquals(1, shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void timetableWeeksCopyAndSwap() {
        MainActivity main = StartTest.startApp();
        long id = DatabaseAccess.addSubject("Mathe", "Herr A", new String[]{"101"}, 0xff3366cc, new int[]{1, 1});
        // The third index is the week, 0 for A and 1 for B, as the reads below show.
        DatabaseAccess.setTimetableEntry(0, 0, 0, new Lesson(DatabaseAccess.getSubjectById(id), 0));
        PreferenceFragment timetable = openHeader(openSettings(main), 1);

        tap(timetable, "stundenplan_copy_a_to_b");
        // Declining the copy leaves week B of that slot empty.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, DatabaseAccess.getTimetable()[0][0][1]);
        tap(timetable, "stundenplan_copy_a_to_b");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mathe", DatabaseAccess.getTimetable()[0][0][1].getSubject().getName());

        // Week A's slot is cleared to a lesson without a subject, so swapping moves "Mathe" back
        // to A and leaves B empty.
        DatabaseAccess.setTimetableEntry(0, 0, 0, new Lesson(null, 0));
        tap(timetable, "stundenplan_swap_ab");
        assertEquals("Getauscht", ShadowToast.getTextOfLatestToast());
        // Stored as well: a fresh load reads week A = Mathe, week B = empty.
        DatabaseAccess.init(main, null);
        Lesson[] first = DatabaseAccess.getTimetable()[0][0];
        assertEquals("Mathe", first[0].getSubject().getName());
        // An empty week-B slot may come back as null or as a lesson with no subject.
        assertTrue(first[1] == null || first[1].getSubject() == null);
    }

    @Test
    public void screensShowTheirPreferencesAndEntriesOpenTheirScreens() {
        MainActivity main = StartTest.startApp();
        SettingsActivity settings = openSettings(main);
        // The three arrays are indexed by header position: screen class, a preference key on that
        // screen, and its default summary.
        Class<?>[] screens = {SettingsActivity.GeneralPreferenceFragment.class, SettingsActivity.StundenplanPreferenceFragment.class,
                SettingsActivity.HausaufgabenPreferenceFragment.class, SettingsActivity.ArbeitenPreferenceFragment.class,
                SettingsActivity.NotenPreferenceFragment.class, SettingsActivity.FerienPreferenceFragment.class,
                SettingsActivity.NotificationPreferenceFragment.class};
        String[] summaries = {"startseite", "anzahl_stunden_tag", "range_date_due_soon", "range_date_as_date_list_arbeiten",
                "notensystem", "ferien_calendar_bar_thickness", "notifications_stundenplan_reminder_minutes_before_lesson"};
        String[] shown = {"Kalender", "6", "3", "14", main.getResources().getStringArray(R.array.pref_notensystem_entries)[0], "20", "10"};
        for (int i = 0; i < screens.length; i++) {
            // Each pass starts a new settings activity, since opening a header replaces the header
            // list with its screen.
            settings = openSettings(main);
            PreferenceFragment screen = openHeader(settings, i);
            assertEquals(screens[i], screen.getClass());
            assertEquals(shown[i], screen.findPreference(summaries[i]).getSummary().toString());
            // Only headers 2, 3 and 5 are checked for an entry that opens a screen for retrieving
            // deleted items.
            if (i == 2 || i == 3 || i == 5) {
                tap(screen, i == 2 ? "start_activity_retrieve_deleted_has" : i == 3 ? "start_activity_retrieve_deleted_arbeiten" : "start_activity_retrieve_deleted_ferien");
                Intent retrieve = shadowOf(settings).getNextStartedActivity();
                Class<?> expected = i == 2 ? RetrieveHausaufgabeActivity.class : i == 3 ? RetrieveArbeitenActivity.class : RetrieveFerienActivity.class;
                assertEquals(expected.getName(), retrieve.getComponent().getClassName());
                // The retrieve activity is built from the recorded intent to show it starts and
                // shows a window.
                assertTrue(Robolectric.buildActivity((Class<? extends Activity>) expected, retrieve).setup().get().getWindow().getDecorView().isShown());
            }
        }
        // After the loop, settings is the activity from the last pass, whose only fragment is the
        // notification screen.
        PreferenceFragment notifications = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        String[] channels = {"stundenplan", "hausaufgaben", "arbeiten"};
        for (String channel : channels) {
            tap(notifications, "notification_channel_settings_" + channel);
            Intent open = shadowOf(settings).getNextStartedActivity();
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, open.getAction());
            // Each channel id is the key suffix plus "_channel", and the package extra names this
            // app.
            assertEquals(channel + "_channel", open.getStringExtra(Settings.EXTRA_CHANNEL_ID));
            assertEquals(main.getPackageName(), open.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        }
    }

    /** Presses a button of the shown framework AlertDialog (the preference dialogs). */
    static void pressFramework(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs whatever the button's listener posts, as the other dialog helpers do.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match, or null if
     * the tree has none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Titles of the homework cards in the order shown. */
    static List<String> shownTitles(MainActivity main) {
        // Only rows attached to the RecyclerView are read, so the list holds what is on screen,
        // top to bottom.
        RecyclerView list = main.findViewById(R.id.fragment_home_list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Rows without a title view are skipped.
            if (title != null)
                titles.add(title.getText().toString());
        }
        return titles;
    }
}
