/*
 * Builds the settings screen as a header list whose entries open preference fragments, each
 * loading its own XML, keeping value summaries current and wiring button-like entries to database
 * actions or other activities. Summaries go through one static listener: bindSummary registers it
 * on a preference and fires it once with the stored value, and later changes pass through it
 * again. The activity admits only whitelisted fragment classes, shows headers and fragment side by
 * side only on extra-large screens, and handles the up button itself; each fragment reacts to up
 * by starting a fresh SettingsActivity. Database backup and import go through document-picker
 * intents whose request codes are matched in onActivityResult.
 */
package tobi.software.hausaufgaben.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.ExitActivity;
import tobi.software.hausaufgaben.arbeiten.RetrieveArbeitenActivity;
import tobi.software.hausaufgaben.customUiElements.DependenceListPreference;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.ferien.RetrieveFerienActivity;
import tobi.software.hausaufgaben.hausaufgaben.RetrieveHausaufgabeActivity;

public class SettingsActivity extends ExitActivity {

    /**
     * Shared by every preference passed to bindSummary; it turns the new value into a summary and
     * returns true, so the change is always accepted and stored.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();
            Log.i("Preference", "assign: " + preference.getKey());
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not among entryValues, which clears the
                // summary; for value "2" with entryValues {"1","2"} the index is 1 and entries[1]
                // is shown.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelListPreference = (MultiSelectListPreference) preference;
                // For multi-select lists the value is a set of entry values rather than a string,
                // so it is cast back to test membership.
                Set<String> stringSet = (Set<String>) newValue;
                ArrayList<String> values = new ArrayList<>();

                CharSequence[] entries = multiSelListPreference.getEntries();
                CharSequence[] entryValues = multiSelListPreference.getEntryValues();
                int index = 0;
                // entries and entryValues are parallel arrays, so the running index maps each
                // selected value to its label, in declaration order rather than selection order.
                for (CharSequence value : entryValues) {
                    if (stringSet.contains(value))
                        values.add((String) entries[index]);
                    index++;
                }
                String summary = "";

                // Joins the labels with a comma separator: with entries {A, B, C} and selected
                // values for A and C the summary is "A, C", and an empty selection gives an empty
                // summary.
                for (String value : values) {
                    summary += value;
                    if (values.indexOf(value) < values.size() - 1)
                        summary += ", ";
                }

                multiSelListPreference.setSummary(summary);
            } else {
                // Any other preference type shows its raw string value as the summary.
                Log.i("Preference", "other: " + stringValue);
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Masks the size bits of screenLayout and treats xlarge screens as large.
     */
    private static boolean isLargeScreen(Context context) {
        // Keeps only the size bits of screenLayout; only SIZE_XLARGE or larger passes the
        // comparison, so a large screen returns false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Shows the up arrow; skipped when getSupportActionBar returns null because the theme provides
     * no action bar.
     */
    private void setupActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Must be called after the preference is inflated; it attaches summaryUpdater and runs it once
     * with the value currently held in the default shared preferences, so the summary is right
     * before the user changes anything.
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        // Multi-select values are stored as string sets and have to be read with getStringSet;
        // every other bound preference is read as a string, defaulting to "" when unset.
        if ((preference instanceof MultiSelectListPreference)) {
            summaryUpdater.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getStringSet(preference.getKey(), null));
        } else {
            summaryUpdater.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before instantiating a fragment named in its launch intent;
        // any class not listed is refused, so a new fragment must be added here.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || StundenplanPreferenceFragment.class.getName().equals(fragmentName)
                || HausaufgabenPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || ArbeitenPreferenceFragment.class.getName().equals(fragmentName)
                || FerienPreferenceFragment.class.getName().equals(fragmentName)
                || NotenPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // The header entries, and the fragment each one opens, come from the pref_headers XML
        // resource.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes, with headers beside the open fragment, only when isLargeScreen is true;
        // otherwise headers and fragments are shown one at a time.
        return isLargeScreen(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Up is first offered to the superclass, and NavUtils moves to the declared parent
        // activity only if that returns false; either way the up event is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item))
                NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ArbeitenPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_arbeiten);
            // Needed so this fragment's onOptionsItemSelected receives the up button.
            setHasOptionsMenu(true);
            // Keys must match android:key values in pref_arbeiten; findPreference returns null for
            // a key that is absent.
            bindSummary(findPreference("range_date_as_date_list_arbeiten"));
            bindSummary(findPreference("range_date_as_date_detail_arbeiten"));
            bindSummary(findPreference("range_date_due_soon_arbeiten"));

            Preference preference = findPreference("start_activity_retrieve_deleted_arbeiten");
            preference.setOnPreferenceClickListener(new RetrieveArbeitenClickListener());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // Up from a fragment starts a new SettingsActivity showing the header list instead
                // of popping back; returning true stops further handling.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Inner, non-static class so it can call the enclosing fragment's getActivity and
         * startActivity.
         */
        private class RetrieveArbeitenClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), RetrieveArbeitenActivity.class);
                startActivity(intent);
                return true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotenPreferenceFragment extends PreferenceFragment {

        /**
         * Passed to the sort-order list's setDependentValues in onCreate; being public and static,
         * it can be read without a fragment instance.
         */
        public static final String[] sortOrdersWithoutHeader = new String[]{"1", "2", "3", "4"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_noten);
            setHasOptionsMenu(true);
            // sortierung_noten and notensystem are bound here and later cast to
            // DependenceListPreference, so pref_noten must declare both as that type or the cast
            // throws ClassCastException.
            bindSummary(findPreference("sortierung_noten"));
            bindSummary(findPreference("notensystem"));
            bindSummary(findPreference("notensystem_beste_note"));
            bindSummary(findPreference("notensystem_schlechteste_note"));
            bindSummary(findPreference("noten_average_anzahl_intervalle"));
            ((DependenceListPreference) findPreference("sortierung_noten"))
                    .setDependentValues(sortOrdersWithoutHeader);
            ((DependenceListPreference) findPreference("notensystem")).setDependentValues(new String[]{"0", "1", "2"});
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class FerienPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_ferien);
            setHasOptionsMenu(true);
            bindSummary(findPreference("range_date_as_date_detail_ferien"));
            bindSummary(findPreference("ferien_calendar_bar_thickness"));
            bindSummary(findPreference("ferien_calendar_bar_y_offset"));

            // Acts as a button with no stored value: its listener opens RetrieveFerienActivity and
            // reports the click handled.
            Preference preference = findPreference("start_activity_retrieve_deleted_ferien");
            preference.setOnPreferenceClickListener(new RetrieveFerienClickListener());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private class RetrieveFerienClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), RetrieveFerienActivity.class);
                startActivity(intent);
                return true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class HausaufgabenPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_hausaufgaben);
            setHasOptionsMenu(true);
            bindSummary(findPreference("sortierung_hausaufgaben"));
            bindSummary(findPreference("range_date_as_date_list"));
            bindSummary(findPreference("range_date_as_date_detail"));
            bindSummary(findPreference("range_date_due_soon"));

            // Same button pattern as the other fragments: this entry only opens
            // RetrieveHausaufgabeActivity.
            Preference preference = findPreference("start_activity_retrieve_deleted_has");
            preference.setOnPreferenceClickListener(new RetrieveHausaufgabenClickListener());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private class RetrieveHausaufgabenClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), RetrieveHausaufgabeActivity.class);
                startActivity(intent);
                return true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        // request code 2: backup target chosen, request code 1: import source chosen
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            Log.i("Files", "result");
            // Results arrive here because exportDatabase and pickImportFile start their pickers
            // from this fragment; a cancelled picker or a result without data does nothing.
            if (requestCode == 2) {
                if (resultCode == Activity.RESULT_OK) {
                    if (resultData != null) {
                        Uri uri = resultData.getData();
                        // The uri of the created document goes straight to backupDatabase, with no
                        // confirmation step.
                        DatabaseAccess.backupDatabase(uri);
                    }
                }
            } else if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    if (resultData != null) {
                        Uri uri = resultData.getData();
                        // Import is not started here; it waits for the user to confirm in the
                        // dialog built by confirmImport.
                        confirmImport(uri);
                    }
                }
            } else
                super.onActivityResult(requestCode, resultCode, resultData);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // Only the start page setting gets a summary; the three database entries act as
            // buttons.
            bindSummary(findPreference("startseite"));

            Preference preference = findPreference("backup_database");
            preference.setOnPreferenceClickListener(new BackupDatabaseClickListener());
            preference = findPreference("import_database");
            preference.setOnPreferenceClickListener(new ImportDatabaseClickListener());
            preference = findPreference("delete_database");
            preference.setOnPreferenceClickListener(new DeleteDatabaseClickListener());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void confirmImport(Uri uri) {
            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.datenbank_importieren);
            dialog.setMessage(R.string.aktuelle_datenbank_wird_verloren_gehen);
            // The lambda captures uri, so importDatabase runs only when the positive button is
            // pressed; the negative button has no listener and just closes the dialog.
            dialog.setPositiveButton(R.string.aktuelle_datenbank_loeschen_und_importieren, (dialog1, which) -> DatabaseAccess.importDatabase(uri));
            dialog.setNegativeButton(R.string.abbrechen, null);
            dialog.show();
        }

        private void confirmDeleteDatabase() {
            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.datenbank_loeschen);
            dialog.setMessage(R.string.alle_daten_werden_verloren_gehen);
            // resetDatabase runs only from the positive button; cancelling dismisses the dialog
            // without changes.
            dialog.setPositiveButton(R.string.aktuelle_datenbank_loeschen, (dialog1, which) -> DatabaseAccess.resetDatabase());
            dialog.setNegativeButton(R.string.abbrechen, null);
            dialog.show();
        }

        private void exportDatabase() {
            // ACTION_CREATE_DOCUMENT lets the user choose where a new file is saved;
            // CATEGORY_OPENABLE limits the choice to documents that can be opened as streams.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.setType("application/x-sqlite3");

            // String.format yields the suggested name "hausaufgaben_list.db.bak", which the user
            // may change in the picker.
            intent.putExtra(Intent.EXTRA_TITLE, String.format("%s.bak", "hausaufgaben_list.db"));
            // Request code 2 must stay equal to the value onActivityResult checks for a backup.
            startActivityForResult(intent, 2);
        }

        private void pickImportFile() {
            Intent intent = new Intent(Intent
                    .ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted, so the picker does not filter by file type; request code
            // 1 routes the result to confirmImport.
            intent.setType("*/*");
            startActivityForResult(intent, 1);
        }

        private class BackupDatabaseClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                exportDatabase();
                // Each listener in this fragment returns true to mark the click handled.
                return true;
            }
        }

        private class DeleteDatabaseClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                confirmDeleteDatabase();
                return true;
            }
        }

        private class ImportDatabaseClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                pickImportFile();
                return true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {

        /**
         * Reached only through listeners attached when SDK_INT is O or higher, which matches this
         * annotation.
         */
        @TargetApi(Build.VERSION_CODES.O)
        private void openChannelSettings(String channelID) {
            // Literal values of the platform's channel-settings action and its channel-id and
            // app-package extras; the system opens the settings of the channel matching both.
            Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.CHANNEL_ID", channelID);
            intent.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName());
            startActivity(intent);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);

            bindSummary(findPreference("notifications_stundenplan_reminder_minutes_before_lesson"));
            bindSummary(findPreference("notifications_hausaufgaben_reminder_time"));
            bindSummary(findPreference("notifications_hausaufgaben_wann"));
            bindSummary(findPreference("notifications_arbeiten_reminder_time"));
            bindSummary(findPreference("notifications_arbeiten_wann"));

            // Channel buttons get listeners only on Android O and later, and only when all three
            // exist in pref_notification; otherwise none is attached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Preference stundenplanChannel = findPreference("notification_channel_settings_stundenplan");
                Preference hausaufgabenChannel = findPreference("notification_channel_settings_hausaufgaben");
                Preference arbeitenChannel = findPreference("notification_channel_settings_arbeiten");

                if (stundenplanChannel != null && hausaufgabenChannel != null && arbeitenChannel != null) {
                    stundenplanChannel.setOnPreferenceClickListener(new ChannelSettingsClickListener());
                    hausaufgabenChannel.setOnPreferenceClickListener(new ChannelSettingsClickListener());
                    arbeitenChannel.setOnPreferenceClickListener(new ChannelSettingsClickListener());
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * One listener class serves all three channel buttons by switching on the clicked key; a
         * null or unknown key does nothing but still counts as handled.
         */
        private class ChannelSettingsClickListener implements Preference.OnPreferenceClickListener {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String key = preference.getKey();
                if (key != null) {
                    switch (key) {
                        case "notification_channel_settings_stundenplan":
                            // Channel ids must equal the ids the channels were created with, or
                            // the system screen cannot show them.
                            openChannelSettings("stundenplan_channel");
                            break;
                        case "notification_channel_settings_hausaufgaben":
                            openChannelSettings("hausaufgaben_channel");
                            break;
                        case "notification_channel_settings_arbeiten":
                            openChannelSettings("arbeiten_channel");
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class StundenplanPreferenceFragment extends PreferenceFragment {

        public static int selectedWeek = 1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_stundenplan);
            setHasOptionsMenu(true);
            // Two value settings get summaries; the copy and swap entries act as buttons.
            bindSummary(findPreference("anzahl_stunden_tag"));
            bindSummary(findPreference("default_length_per_lesson"));

            Preference preference = findPreference("stundenplan_copy_a_to_b");
            preference.setOnPreferenceClickListener(new CopyAToBClickListener());
            preference = findPreference("stundenplan_swap_ab");
            preference.setOnPreferenceClickListener(new SwapAbClickListener());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Copying asks for confirmation first; copyTimetableWeek runs only from the positive
         * button.
         */
        private class CopyAToBClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.a_woche_zu_b_kopieren);
                dialog.setMessage(R.string.aktuelle_b_woche_wird_verloren_gehen);
                dialog.setPositiveButton(R.string.b_woche_loeschen_und_kopieren, (dialog1, which) -> DatabaseAccess.copyTimetableWeek());
                dialog.setNegativeButton(R.string.abbrechen, null);
                dialog.show();
                return true;
            }
        }

        private class SwapAbClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Swapping runs at once with no confirmation dialog.
                DatabaseAccess.swapTimetableWeeks();
                return true;
            }
        }
    }
}
