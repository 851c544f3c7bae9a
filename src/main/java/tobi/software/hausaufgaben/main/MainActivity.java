/*
 * Hosts the navigation drawer and swaps one of eight page fragments into the content view, keyed
 * by an index from 0 to 7 held in currentFragmentIndex. Drawer taps, openPage calls, the
 * start-page setting and back presses all end in showPage, which can push the page being left onto
 * a history list that back presses pop. The floating button's action and visibility depend on that
 * same index. Startup runs a version check, registers notification channels, initializes
 * preferences and the database, then picks the first page. Preference callbacks reschedule
 * notifications or offer grade conversion, and static helpers handle dates and colors.
 */
package tobi.software.hausaufgaben.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import eltos.simpledialogfragment.SimpleDialog;

import java.util.ArrayList;
import java.util.Calendar;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.arbeiten.ArbeitenFragment;
import tobi.software.hausaufgaben.arbeiten.CreateArbeitActivity;
import tobi.software.hausaufgaben.calendar.CalendarFragment;
import tobi.software.hausaufgaben.customUiElements.TypeDialog;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.CreateFachActivity;
import tobi.software.hausaufgaben.faecher.FachListFragment;
import tobi.software.hausaufgaben.ferien.CreateFerienActivity;
import tobi.software.hausaufgaben.ferien.FerienFragment;
import tobi.software.hausaufgaben.hausaufgaben.CreateHausaufgabenActivity;
import tobi.software.hausaufgaben.hausaufgaben.HomeworkFragment;
import tobi.software.hausaufgaben.noten.CreateNoteActivity;
import tobi.software.hausaufgaben.noten.GradesFragment;
import tobi.software.hausaufgaben.notification.StartNotificationServiceReceiver;
import tobi.software.hausaufgaben.notification.arbeiten.ArbeitenNotification;
import tobi.software.hausaufgaben.notification.hausaufgaben.HausaufgabenNotification;
import tobi.software.hausaufgaben.notification.stundenplan.StundenplanNotificationHelper;
import tobi.software.hausaufgaben.notification.stundenplan.StundenplanReceiver;
import tobi.software.hausaufgaben.overview.OverviewFragment;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.preferences.PreferenceListener;
import tobi.software.hausaufgaben.preferences.SettingsActivity;
import tobi.software.hausaufgaben.stundenplan.StundenplanFragment;

public class MainActivity extends BaseActivity implements SimpleDialog.OnDialogResultListener, PageNavigator, PreferenceListener
{
    private FloatingActionButton fab;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Time of the last back press that showed the exit hint; -1 means none yet, so the first press
     * can never exit.
     */
    private long lastBackPressTime = -1;

    /**
     * Index of the shown page, saved across recreation; it starts at -1, so the first showPage
     * call never matches it and always builds a fragment.
     */
    private int currentFragmentIndex = -1;
    /**
     * Indices pushed by showPage when rememberPage is true; it is not saved in the instance state,
     * so it starts empty again after recreation.
     */
    private ArrayList<Integer> fragmentHistory = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The restored index lets setupDrawer, called with isStart false, keep the fragment the
        // framework restored instead of building a new one.
        if(savedInstanceState != null)
            currentFragmentIndex = savedInstanceState.getInt("current_fragment_index");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new FabClickListener());

        Log.i("MainActivity", "start and initialize");

        checkAppVersion();

        initNotificationChannels();

        // Preferences are initialized before setupDrawer, which reads AppPreferences.startPage;
        // registering the listener routes the on...Changed callbacks below to this activity.
        AppPreferences.initialize(this);
        DatabaseAccess.init(this, findViewById(R.id.coordinatorLayout));
        AppPreferences.addListener(this);

        // Only a fresh start, with no saved state, selects a start page.
        setupDrawer(toolbar, savedInstanceState == null);

        StartNotificationServiceReceiver.start(getApplicationContext());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle icon match whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("current_fragment_index", currentFragmentIndex);
    }

    @Override
    public void onBackPressed()
    {
        // An open drawer takes the back press first and nothing else happens.
        if(drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        else
        {
            int size = fragmentHistory.size();

            // With gotoPreviousOnBack set, the last history entry is removed and shown without
            // being recorded again. A negative last entry is left in place and falls through to
            // the exit handling.
            if(AppPreferences.gotoPreviousOnBack && size > 0 && fragmentHistory.get(size - 1) >= 0)
            {
                selectPage(fragmentHistory.remove(size - 1), false);
            }

            else if(AppPreferences.doubleClickToFinish)
            {
                // A second press within 2000 ms exits. Example: a press at t shows the hint; a
                // press at t+1500 exits, while one at t+2500 shows the hint again and resets the
                // timer.
                if(lastBackPressTime > 0 && System.currentTimeMillis() - lastBackPressTime < 2000)
                {
                    super.onBackPressed();
                }

                else
                {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, R.string.erneut_druecken_zum_beenden, Toast.LENGTH_SHORT).show();
                }
            }

            else
                super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 comes from openSettings; preferences reload whatever the result code is.
        if(requestCode == 1)
            AppPreferences.reload(true);
    }

    /**
     * Returns 12:00:00.000 of the same local date in the default time zone.
     */
    public static long getNoonMillis(long millis)
    {
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(millis);
        tempCalendar = setToNoon(tempCalendar);

        return tempCalendar.getTimeInMillis();
    }

    /**
     * Mutates and returns the given calendar, so callers that need the original clone it first.
     */
    public static Calendar setToNoon(Calendar calendar)
    {
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static boolean isSameDay(Calendar itemCalendar, Calendar selectedCalendar)
    {
        // Both fields are read in each calendar's own time zone, so calendars in different zones
        // can disagree.
        return itemCalendar.get(Calendar.YEAR) == selectedCalendar.get(Calendar.YEAR) && itemCalendar.get(Calendar.DAY_OF_YEAR) == selectedCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whole weeks from the week of later back to the week of earlier (weeks start on the locale's
     * first weekday), so later weeks give negative values, also across year ends.
     */
    public static int weeksBetween(Calendar earlier, Calendar later)
    {
        // Clones keep the callers' calendars unchanged, and moving both to noon keeps the later
        // subtraction away from midnight.
        Calendar[] weekStarts = {setToNoon((Calendar) earlier.clone()), setToNoon((Calendar) later.clone())};
        for (Calendar weekStart : weekStarts)
            weekStart.add(Calendar.DAY_OF_MONTH, -((weekStart.get(Calendar.DAY_OF_WEEK) - weekStart.getFirstDayOfWeek() + 7) % 7));

        // Rounding the difference over one week's milliseconds absorbs 23- or 25-hour days from
        // daylight-saving changes, so whole weeks still come out.
        return (int) Math.round((weekStarts[0].getTimeInMillis() - weekStarts[1].getTimeInMillis()) / (7 * 24 * 3600000.0));
    }

    /**
     * Wraps the millis in a calendar in the default time zone, then delegates.
     */
    public static int[] findNextMatchingDayMillis(Calendar dayToFindCalendar, long calendarMillis, int dayEnd)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendarMillis);

        return findNextMatchingDay(dayToFindCalendar, calendar, dayEnd);
    }

    // result[0]: number of days between both dates (0 = same day, -1 = not within dayEnd days)
    // result[1]: -1 if calendar lies before dayToFindCalendar, otherwise 1
    public static int[] findNextMatchingDay(Calendar dayToFindCalendar, Calendar calendar, int dayEnd)
    {
        int[] result = new int[2];

        // Clones are needed because the loop below moves one of them with add().
        Calendar itemCalendar = (Calendar) dayToFindCalendar.clone();
        Calendar selectedCalendar = (Calendar) calendar.clone();

        // On the same day the result stays {0, 0}, so result[1] is 0 only in this case.
        if (!isSameDay(itemCalendar, selectedCalendar))
        {
            boolean selectedBefore;

            if (selectedCalendar.before(itemCalendar))
            {
                selectedBefore = true;
            }

            else
            {
                selectedBefore = false;

                // After the swap selectedCalendar is always the earlier date, so the loop only
                // steps forward.
                Calendar tempCalendar = itemCalendar;
                itemCalendar = selectedCalendar;
                selectedCalendar = tempCalendar;
            }

            // Steps one day at a time and compares only the date, so the time of day does not
            // matter. Example: dates three days apart with dayEnd 7 match at i = 2, giving
            // result[0] = 3. A dayEnd of 0 or less skips the loop and gives -1.
            for (int i = 0; i < dayEnd; i++)
            {
                selectedCalendar.add(Calendar.DAY_OF_WEEK, 1);

                if (isSameDay(selectedCalendar, itemCalendar))
                {
                    result[0] = i + 1;
                    result[1] = selectedBefore ? -1 : 1;

                    return result;
                }
            }

            result[0] = -1;
            result[1] = selectedBefore ? -1 : 1;
        }

        return result;
    }

    public static boolean isColorDark(int color)
    {
        double darkness;

        // Weighted brightness from 0 to 1 is inverted. Example: pure red gives 1 - 0.299 = 0.701,
        // so it counts as dark; white gives 0 and black gives 1.
        darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;

        return (darkness > 0.5);
    }

    private void selectPage(int index, boolean rememberPage)
    {
        // An unknown index maps to id -1, so findItem finds nothing and the check mark is skipped,
        // but showPage still runs.
        MenuItem menuItem = navigationView.getMenu().findItem(getMenuItemId(index));

        if (menuItem != null)
            menuItem.setChecked(true);

        showPage(index, rememberPage);
    }

    private void showPage(int index, boolean rememberPage)
    {
        // Reselecting the shown page does nothing, and nothing is added to the history.
        if(index != currentFragmentIndex)
        {
            if(rememberPage)
                fragmentHistory.add(currentFragmentIndex);

            Fragment fragment;
            // The index is stored before the switch. An index outside 0 to 7 still becomes
            // current, but the shown fragment stays in place.
            currentFragmentIndex = index;

            switch(currentFragmentIndex)
            {
                case 0:
                    fragment = new OverviewFragment();
                    break;

                case 1:
                    fragment = new CalendarFragment();
                    break;

                case 2:
                    fragment = new StundenplanFragment();
                    break;

                case 3:
                    fragment = new HomeworkFragment();
                    break;

                case 4:
                    fragment = new ArbeitenFragment();
                    break;

                case 5:
                    fragment = new GradesFragment();
                    break;

                case 6:
                    fragment = new FachListFragment();
                    break;

                case 7:
                    fragment = new FerienFragment();
                    break;

                default:
                    fragment = null;
                    break;
            }

            if(fragment != null)
                showFragment(fragment);

            updateFabVisibility();
        }
    }

    private void showFragment(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Replace removes whatever fragment currently sits in the content_view container.
        fragmentTransaction.replace(R.id.content_view, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void setToolbarTitle(String title)
    {
        // There is no action bar until setSupportActionBar has run, so the call is guarded.
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    /**
     * The mapping must stay in step with showPage and with the switch in
     * DrawerItemSelectedListener.
     */
    private int getMenuItemId(int index)
    {
        int id = -1;

        switch(index)
        {
            case 0:
                id = R.id.dra_ubersicht;
                break;

            case 1:
                id = R.id.dra_kalendar;
                break;

            case 2:
                id = R.id.dra_stundenplan;
                break;

            case 3:
                id = R.id.dra_hausaufgaben;
                break;

            case 4:
                id = R.id.dra_arbeiten;
                break;

            case 5:
                id = R.id.dra_noten;
                break;

            case 6:
                id = R.id.dra_facher;
                break;

            case 7:
                id = R.id.dra_ferien;
                break;
        }

        return id;
    }

    private void checkAppVersion()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Stays at -1 when no version is stored, which is below 250 and so leads to the clear
        // below.
        int prevVersion = sharedPreferences.getInt("version", -1);
        int currentVersion = -1;

        try
        {
            // Stays -1 if the package lookup fails, and that -1 is then stored.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }

        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // When the stored version is below 250, including no stored version, the separate
        // "hausaufgaben_settings" file is emptied.
        if (prevVersion < 250)
            getSharedPreferences("hausaufgaben_settings", Context.MODE_PRIVATE).edit().clear().apply();

        // Writes only when the version differs from the stored one, so normal starts skip the
        // write.
        if (prevVersion != currentVersion)
            sharedPreferences.edit().putInt("version", currentVersion).apply();
    }

    private void initNotificationChannels()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // If the system service is unavailable, no channels are registered.
        if (notificationManager != null)
        {
            HausaufgabenNotification hausaufgabenNotification = new HausaufgabenNotification(this);
            hausaufgabenNotification.registerChannel(notificationManager);

            ArbeitenNotification arbeitenNotification = new ArbeitenNotification(this);
            arbeitenNotification.registerChannel(notificationManager);

            StundenplanNotificationHelper stundenplanNotificationHelper = new StundenplanNotificationHelper(this);
            stundenplanNotificationHelper.registerChannel(notificationManager);
        }
    }

    private void setupDrawer(Toolbar toolbar, boolean isStart)
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);

        navigationView = (NavigationView) findViewById(R.id.drawer_view);
        navigationView.setNavigationItemSelectedListener(new DrawerItemSelectedListener());

        if (isStart)
        {
            // An intent extra "start_page" overrides the saved start page; a missing or negative
            // value falls back to it. Either way the choice is not recorded in the history.
            int requestedPage = getIntent().getIntExtra("start_page", -1);

            selectPage(requestedPage >= 0 ? requestedPage : AppPreferences.startPage, false);
        }

        else
            updateFabVisibility();
    }

    private void openSettings()
    {
        // Request code 1 is what onActivityResult checks to reload the preferences.
        startActivityForResult(new Intent(this, SettingsActivity.class), 1);
    }

    private void showAboutLibraries()
    {
        // Auto-detect is off, so only the libraries named in the about_libs array are listed.
        new LibsBuilder().withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR).withActivityTitle(getString(R.string.app_name)).withAutoDetect(false).withLibraries(getResources().getStringArray(R.array.about_libs)).withVersionShown(true).withLicenseShown(true).start(this);
    }

    @Override
    public void onGradeSystemChanged(final float oldBest, final float oldWorst)
    {
        // Posting to this thread's looper shows the dialog after the preference callback has
        // returned, not inside it.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                showConvertGradesDialog(oldBest, oldWorst);
            }
        });
    }

    private void showConvertGradesDialog(float oldBest, float oldWorst)
    {
        // The old best and worst grades travel in the dialog extras and come back through onResult
        // to DatabaseAccess.convertGrades.
        Bundle bundle = new Bundle();
        bundle.putFloat("convert_noten_dialog_best_note", oldBest);
        bundle.putFloat("convert_noten_dialog_worst_ote", oldWorst);

        SimpleDialog.build().title(R.string.noten_konvertieren).msg(R.string.noten_in_neues_notensystem_konvertieren).pos(R.string.noten_konvertieren).neg(R.string.aktuelle_noten_beibehalten).extra(bundle).show(this, "convert_noten_dialog");
    }

    // The FAB is hidden on the calendar and timetable pages
    private void updateFabVisibility()
    {
        if(currentFragmentIndex == 2 || currentFragmentIndex == 1)
            fab.hide();

        else
            fab.show();
    }

    @Override
    public void openPage(int id)
    {
        // Navigation requested by a page records the current page, so back can return to it.
        selectPage(id, true);
    }

    @Override
    public boolean onResult(String dialogTag, int which, Bundle extras)
    {
        // Results are told apart by the tags given when each dialog was shown.
        if(dialogTag.equals("convert_noten_dialog"))
        {
            if(which == BUTTON_POSITIVE)
                DatabaseAccess.convertGrades(extras.getFloat("convert_noten_dialog_best_note"), extras.getFloat("convert_noten_dialog_worst_ote"));
        }

        else if(dialogTag.equals("create_dialog"))
        {
            Intent intent = null;

            // The which values -12, -13 and -14 start CreateHausaufgabenActivity,
            // CreateArbeitActivity and CreateNoteActivity; other values, such as the close button,
            // start nothing.
            if(which == -12)
                intent = new Intent(this, CreateHausaufgabenActivity.class);

            else if(which == -13)
                intent = new Intent(this, CreateArbeitActivity.class);

            else if(which == -14)
                intent = new Intent(this, CreateNoteActivity.class);

            if(intent != null)
                startActivity(intent);
        }

        // Returns false for every dialog tag.
        return false;
    }

    @Override
    public void onTimetableChanged()
    {
        // Timetable changes and alternating-week changes both reschedule the timetable
        // notifications.
        StundenplanReceiver.scheduleNotifications(getApplicationContext());
    }

    @Override
    public void onHomeworkChanged()
    {

    }

    @Override
    public void onAlternatingWeekChanged()
    {
        StundenplanReceiver.scheduleNotifications(getApplicationContext());
    }

    @Override
    public void onNotificationsChanged()
    {
        // Notification setting changes restart the notification service through the receiver.
        StartNotificationServiceReceiver.start(getApplicationContext());
    }

    @Override
    public void onTestsChanged()
    {

    }

    @Override
    public void onCalendarChanged()
    {

    }

    @Override
    public void onHolidaysChanged()
    {

    }

    @Override
    public void onGradesChanged()
    {

    }

    @Override
    public void onGeneralChanged()
    {

    }

    /**
     * Acts on the page index: the overview opens a chooser, and pages 3 to 7 each open their own
     * editor. Pages 1 and 2 hide the button, and any other index does nothing.
     */
    private class FabClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch(currentFragmentIndex)
            {
                case 0:
                    // The chooser's result comes back in onResult under the tag "create_dialog".
                    TypeDialog
                            .newInstance()
                            .withCreateChoices()
                            .title(R.string.erstellen)
                            .pos(R.string.schliessen)
                            .show(MainActivity.this, "create_dialog");
                    break;

                case 3:
                    Intent homeworkIntent = new Intent(MainActivity.this, CreateHausaufgabenActivity.class);
                    startActivity(homeworkIntent);
                    break;

                case 4:
                    Intent arbeitenIntent = new Intent(MainActivity.this, CreateArbeitActivity.class);
                    startActivity(arbeitenIntent);
                    break;

                case 5:
                    Intent notenIntent = new Intent(MainActivity.this, CreateNoteActivity.class);
                    startActivity(notenIntent);
                    break;

                case 6:
                    Intent fachIntent = new Intent(MainActivity.this, CreateFachActivity.class);
                    startActivity(fachIntent);
                    break;

                case 7:
                    Intent ferienIntent = new Intent(MainActivity.this, CreateFerienActivity.class);
                    startActivity(ferienIntent);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Maps drawer items to page indices, and also opens settings and the library list.
     */
    private class DrawerItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener
    {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem)
        {
            // Returning true lets NavigationView mark the tapped item itself, so page items call
            // showPage directly and skip selectPage's manual check.
            switch(menuItem.getItemId())
            {
                case R.id.dra_ubersicht:
                    showPage(0, true);
                    break;

                case R.id.dra_kalendar:
                    showPage(1, true);
                    break;

                case R.id.dra_stundenplan:
                    showPage(2, true);
                    break;

                case R.id.dra_hausaufgaben:
                    showPage(3, true);
                    break;

                case R.id.dra_arbeiten:
                    showPage(4, true);
                    break;

                case R.id.dra_noten:
                    showPage(5, true);
                    break;

                case R.id.dra_facher:
                    showPage(6, true);
                    break;

                case R.id.dra_ferien:
                    showPage(7, true);
                    break;

                case R.id.dra_einstellungen:
                    openSettings();
                    drawerLayout.closeDrawer(GravityCompat.START);

                    // Returning false leaves the settings item unmarked, so the current page's
                    // item stays marked.
                    return false;

                case R.id.dra_bibliotheken:
                    showAboutLibraries();
                    drawerLayout.closeDrawer(GravityCompat.START);

                    return false;

                default:
                    break;
            }

            drawerLayout.closeDrawer(GravityCompat.START);

            return true;
        }
    }
}
