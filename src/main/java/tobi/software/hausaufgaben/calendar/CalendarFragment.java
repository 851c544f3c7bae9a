package tobi.software.hausaufgaben.calendar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.database.ChangeListeners;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.ferien.Ferien;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.PageNavigator;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.preferences.PreferenceListener;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/**
 * Fragment that displays the calendar
 */
public class CalendarFragment extends Fragment implements eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener,
        ChangeListeners.ExamListener, ChangeListeners.SubjectListener, ChangeListeners.HolidayListener,
        ChangeListeners.HomeworkListener, ChangeListeners.TimetableListener, PreferenceListener {

    /**
     * Views are filled in the inflate callback and stay null until then, so code that runs earlier
     * has to check them.
     */
    private MaterialCalendarView calendarView;
    private RecyclerView recyclerView;
    private TextView dateLabel;
    private LinearLayout holidayLayout;
    private TextView holidayText;
    private LinearLayout emptyView;
    private PageNavigator host;
    /**
     * Map with all dates that have assignments associated
     */
    private HashMap<Long, AssignmentDecorator> eventsByDay = new HashMap<>();
    /**
     * Adapter for the RecyclerView showing the items of the selected day
     */
    private HomeworkAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.calendarview, container, false);

        calendarView = v.findViewById(R.id.calendarView);
        recyclerView = v.findViewById(R.id.list);
        dateLabel = v.findViewById(R.id.selectedDay);
        holidayLayout = v.findViewById(R.id.holidayLayout);
        holidayText = v.findViewById(R.id.holidayText);
        emptyView = v.findViewById(R.id.empty);


        calendarView.setTopbarVisible(false);

        CalendarListener listener = new CalendarListener();
        calendarView.setOnDateChangedListener(listener);
        calendarView.setOnMonthChangedListener(listener);

        recyclerView.setNestedScrollingEnabled(false);
        NestedScrollView mainscrollview = v.findViewById(R.id.mainscrollview);
        mainscrollview.setFillViewport(true);

        return v;
    }


    /**
     * Registers this fragment with the preference and database listeners. onDetach() removes the same
     * set, so a listener added here needs a matching removal there.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppPreferences.addListener(this);
        DatabaseAccess.addHomeworkListener(this);
        DatabaseAccess.addTestListener(this);
        DatabaseAccess.addSubjectListener(this);
        DatabaseAccess.addTimetableListener(this);
        DatabaseAccess.addHolidayListener(this);
        // The hosting activity must implement PageNavigator. Header clicks and the toolbar title
        // go through it, so any other host fails at once.
        if (context instanceof PageNavigator) {
            host = (PageNavigator) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PageNavigator");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_calendar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            case R.id.calendar_today:
                selectToday();
                break;
            case R.id.calendar_visibility:
                showVisibilityDialog();
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected day as epoch millis. onActivityCreated(Bundle) reads it back under the same key.
        outState.putLong("current_date_selected", calendarView.getSelectedDate().getCalendar().getTimeInMillis());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, after the views exist. showDay() checks for null because it
        // can run before this point.
        adapter = new HomeworkAdapter(new ArrayList<>(0), new ItemClickHandler());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);

        reloadEvents();

        // Show the month of the current date in the title
        updateTitle(calendarView.getCurrentDate());

        // On a fresh start today is selected. On recreation the saved day is shown instead.
        if (savedInstanceState == null) {
            selectToday();
        } else {
            // Restore last selected date
            Date selectedDate = new Date();
            long selectedMillis = savedInstanceState.getLong("current_date_selected");
            // getLong returns 0 when the key is missing, so that case falls back to the current
            // time.
            if (selectedMillis != 0L) {
                selectedDate.setTime(selectedMillis);
            }
            showDay(selectedDate);
        }
    }

    @Override
    public boolean onResult(String dialogTag, int which, Bundle extras) {
        // Only the positive button of the visibility dialog is handled. The return value is always
        // false.
        if (dialogTag.equals("calendar_visibility_menu_dialog") && which == Dialog.BUTTON_POSITIVE) {
            // Indices 0..6 follow the order of initialIds in showVisibilityDialog(). Positions
            // outside that range are ignored, and a missing list saves all seven flags as false.
            boolean[] setIntervals = new boolean[7];
            ArrayList<Integer> selected = extras.getIntegerArrayList(eltos.simpledialogfragment.list.SimpleListDialog.SELECTED_POSITIONS);
            if (selected != null) {
                for (Integer i : selected) {
                    if (i < setIntervals.length && i >= 0) {
                        setIntervals[i] = true;
                    }
                }
            }
            AppPreferences.saveCalendarSettings(setIntervals);
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppPreferences.removeListener(this);
        DatabaseAccess.removeHomeworkListener(this);
        DatabaseAccess.removeTestListener(this);
        DatabaseAccess.removeSubjectListener(this);
        DatabaseAccess.removeTimetableListener(this);
        DatabaseAccess.removeHolidayListener(this);
        host = null;
    }

    /**
     * Updates the title in the toolbar and shows the year and month.
     */
    private void updateTitle(com.prolificinteractive.materialcalendarview.CalendarDay date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        if (host != null) {
            host.setToolbarTitle(sdf.format(date.getDate()));
        }
    }

    /**
     * Shows the homework, tests and timetable for the given day, as enabled in the preferences.
     * Also shows the holiday for the day, if there is one
     */
    private void showDay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        if (dateLabel != null) {
            dateLabel.setText(sdf.format(date));
        }

        // The holiday banner is shown whatever the preferences say. Holidays only hide the
        // timetable section.
        Ferien hol = DatabaseAccess.findHolidayForDate(date);
        if (hol != null) {
            holidayLayout.setVisibility(View.VISIBLE);
            holidayText.setText(hol.getName());
        } else {
            holidayLayout.setVisibility(View.GONE);
        }

        // Homework and tests are looked up by the noon-normalized millis of the day, the same form
        // their dates take in eventsByDay.
        long norm = MainActivity.getNoonMillis(date.getTime());

        ArrayList<AgendaItem> displayItems = new ArrayList<>();

        // Add all homework assignments to displayItems, if enabled
        if (AppPreferences.calendarListShowHomework) {
            ArrayList<ListItem> homework = DatabaseAccess.getHomeworkForDay(norm);
            if (!homework.isEmpty()) {
                Collections.sort(homework);
                // Header arguments are the section title, its item count and the page to open on
                // click: 3 for homework, 4 for tests, 2 for the timetable.
                displayItems.add(new HeaderItem(getString(R.string.hausaufgaben), homework.size(), 3, host));
                for (ListItem item : homework) {
                    // Only Homework entries are listed. Other ListItem types are skipped, but the
                    // header count still includes them.
                    if (item instanceof Homework) {
                        displayItems.add(((Homework) item));
                    }
                }
            }
        }

        // Add all tests for the day to displayItems if enabled
        if (AppPreferences.calendarListShowTests) {
            ArrayList<Arbeit> tests = DatabaseAccess.getExamsForDay(norm);
            if (!tests.isEmpty()) {
                Collections.sort(tests);
                displayItems.add(new HeaderItem(getString(R.string.arbeiten), tests.size(), 4, host));
                displayItems.addAll(tests);
            }
        }

        // Add timetable for day if enabled and no holiday
        if (AppPreferences.calendarListShowTimetable && !DatabaseAccess.isHoliday(date)) {
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);
            // Calculate which alternating week is active at this day
            int weekDiff = MainActivity.weeksBetween(Calendar.getInstance(), dateCal);
            int alternatingWeek;
            if (AppPreferences.alternatingWeekEnabled) {
                // Flips 0 to 1 and 1 to 0 for odd differences. Even differences keep the stored
                // week.
                alternatingWeek = weekDiff % 2 == 0 ? AppPreferences.alternatingWeek : (AppPreferences.alternatingWeek + 1) % 2;
            } else {
                alternatingWeek = AppPreferences.alternatingWeek;
            }
            // Calendar.MONDAY is 2, so Monday maps to column 0 and Saturday to 5. Sunday yields
            // -1.
            int column = dateCal.get(Calendar.DAY_OF_WEEK) - 2;
            ArrayList<Lesson> lessons = DatabaseAccess.getTimetableEntries(column, alternatingWeek);
            if (!lessons.isEmpty()) {
                String headerText;
                if (AppPreferences.alternatingWeekEnabled) {
                    headerText = String.format(Locale.getDefault(), getString(R.string.stundenplan_calendar_header),
                            alternatingWeek == 0 ? getString(R.string._a) : getString(R.string._b));
                } else {
                    headerText = getString(R.string.stundenplan);
                }
                displayItems.add(new HeaderItem(headerText, lessons.size(), 2, host));
                // Lessons are ordered by getColor(). The same value indexes getLessonTimes()
                // below, so it must lie within that array.
                Collections.sort(lessons, new Comparator() {
                    public int compareByColor(Lesson o1, Lesson o2) {
                        return o1.getColor() - o2.getColor();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByColor((Lesson) o1, (Lesson) o2);
                    }
                });
                for (Lesson l : lessons) {
                    displayItems.add(new LessonItem(l, DatabaseAccess.getLessonTimes()[l.getColor()], getResources()));
                }
            }
        }

        if (adapter != null) {
            adapter.setItems(displayItems);
        }

        // If there are no items to display, show the empty view
        if (displayItems.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Selects the current date in the calendar and refreshes the day contents.
     */
    private void selectToday() {
        // Selecting the date and moving the visible month are separate calls. refreshDay() then
        // reads the newly selected day.
        calendarView.setSelectedDate(Calendar.getInstance());
        calendarView.setCurrentDate(Calendar.getInstance());
        refreshDay();
    }

    /**
     * Removes all decorators of the calendar view and adds them again according to the preferences.
     */
    private void reloadEvents() {
        if (calendarView == null) return;
        // The map is cleared along with the view's decorators, so days whose items were removed
        // leave no stale entry behind.
        calendarView.removeDecorators();
        eventsByDay.clear();
        calendarView.addDecorator(new SelectedDayDecorator(com.prolificinteractive.materialcalendarview.CalendarDay.today()));
        if (AppPreferences.calendarShowHomework) {
            for (ListItem h : DatabaseAccess.getHomeworks()) {
                if (h instanceof Homework) {
                    Homework hw = ((Homework) h);
                    // Dont show checked homework if preference says so
                    if (!AppPreferences.calendarShowCheckedHomework && hw.isSticky()) {
                        continue;
                    }
                    // Homework and tests due on the same day share one decorator.
                    if (!eventsByDay.containsKey(hw.getDate())) {
                        eventsByDay.put(hw.getDate(), new AssignmentDecorator(new ArrayList<>()));
                    }
                    eventsByDay.get(hw.getDate()).addAssignment(hw);
                }
            }
        }
        if (AppPreferences.calendarShowTests) {
            for (Arbeit a : DatabaseAccess.getTests()) {
                if (!eventsByDay.containsKey(a.getDate())) {
                    eventsByDay.put(a.getDate(), new AssignmentDecorator(new ArrayList<>()));
                }
                eventsByDay.get(a.getDate()).addAssignment(a);
            }
        }
        if (AppPreferences.calendarShowHolidays) {
            for (Ferien h : DatabaseAccess.getHolidays()) {
                calendarView.addDecorator(new HolidayDecorator(h));
            }
        }
        // Assignment decorators are added last, after every item has been collected, so each day
        // is added only once.
        for (AssignmentDecorator d : eventsByDay.values()) {
            calendarView.addDecorator(d);
        }
    }

    /**
     * Database and preference callbacks that arrive before the view exists are skipped here and
     * in the callbacks that use calendarView; onActivityCreated() loads the marks and the day.
     */
    private void refreshDay() {
        if (calendarView == null) return;
        showDay(calendarView.getSelectedDate().getDate());
    }

    /**
     * Shows a dialog where the user can specify what to show in the calendar
     */
    private void showVisibilityDialog() {
        // The positions 0..6 must match the indices read back in the dialog callback.
        ArrayList<Integer> initialIds = new ArrayList<>();
        if (AppPreferences.calendarShowHomework) initialIds.add(0);
        if (AppPreferences.calendarShowCheckedHomework) initialIds.add(1);
        if (AppPreferences.calendarShowTests) initialIds.add(2);
        if (AppPreferences.calendarShowHolidays) initialIds.add(3);
        if (AppPreferences.calendarListShowHomework) initialIds.add(4);
        if (AppPreferences.calendarListShowTests) initialIds.add(5);
        if (AppPreferences.calendarListShowTimetable) initialIds.add(6);
        eltos.simpledialogfragment.list.SimpleListDialog.build()
                .title(getString(R.string.ansicht_anpassen)).items(getActivity(), R.array.calendar_visibility_labels).choiceMode(eltos.simpledialogfragment.list.SimpleListDialog.MULTI_CHOICE).choicePreset(initialIds)
                .neut()
                .show(this, "calendar_visibility_menu_dialog");
    }


    @Override
    public void update(int oldIndex, int newIndex, Arbeit a, long oldDate) {
        if (calendarView == null) return;
        refreshDay();
        // oldDate is the item's old day. It is removed there before being added under its
        // current date, so a moved item is never shown on both days.
        if (eventsByDay.get(oldDate) != null) {
            eventsByDay.get(oldDate).removeAssignment(a);
        }
        // A day with no decorator yet gets one, and it is registered with the view right away,
        // because reloadEvents() is not run here.
        if (!eventsByDay.containsKey(a.getDate())) {
            eventsByDay.put(a.getDate(), new AssignmentDecorator(new ArrayList<>()));
            calendarView.addDecorator(eventsByDay.get(a.getDate()));
        }
        eventsByDay.get(a.getDate()).addAssignment(a);
        calendarView.invalidateDecorators();
    }

    @Override
    public void setLesson(int dayOfWeek, int lessonIndex, int alternatingWeek, Lesson l) {
        refreshDay();
    }

    @Override
    public void setAllTests(ArrayList<Arbeit> all) {
        refreshDay();
        reloadEvents();
    }

    @Override
    public void add(int index, Arbeit a) {
        if (calendarView == null) return;
        // The list is only rebuilt when the item falls on the selected day. The calendar marks are
        // updated either way.
        if (a.getDate() == MainActivity.setToNoon(calendarView.getSelectedDate().getCalendar()).getTimeInMillis()) {
            refreshDay();
        }
        if (!eventsByDay.containsKey(a.getDate())) {
            eventsByDay.put(a.getDate(), new AssignmentDecorator(new ArrayList<>()));
            calendarView.addDecorator(eventsByDay.get(a.getDate()));
        }
        eventsByDay.get(a.getDate()).addAssignment(a);
        calendarView.invalidateDecorators();
    }

    @Override
    public void remove(int index, Arbeit a) {
        if (calendarView == null) return;
        if (a.getDate() == MainActivity.setToNoon(calendarView.getSelectedDate().getCalendar()).getTimeInMillis()) {
            refreshDay();
        }
        // The view is only refreshed when the assignment was actually found and removed.
        if (eventsByDay.get(a.getDate()) != null && eventsByDay.get(a.getDate()).removeAssignment(a)) {
            calendarView.invalidateDecorators();
        }
    }

    /**
     * Called when a subject is updated, refreshes the selected day and reloads the events.
     */
    @Override
    public void update(int oldIndex, int newIndex, Fach s) {
        refreshDay();
        reloadEvents();
    }

    /**
     * Called when whole subject list changed, reloads events and refreshes the selected day.
     */
    @Override
    public void setAllSubjects(ArrayList<Fach> all) {
        refreshDay();
        reloadEvents();
    }

    @Override
    public void onTestsChanged() {
    }

    @Override
    public void onHomeworkChanged() {
        refreshDay();
    }

    @Override
    public void onNotificationsChanged() {
    }

    @Override
    public void onGradesChanged() {
    }

    @Override
    public void onTimetableChanged() {
        refreshDay();
    }

    @Override
    public void onGradeSystemChanged(float minGrade, float maxGrade) {
    }

    @Override
    public void onCalendarChanged() {
        // Decorators are rebuilt first here, since the calendar preferences decide which items are
        // decorated.
        reloadEvents();
        refreshDay();
    }

    @Override
    public void onHolidaysChanged() {
        if (calendarView == null) return;
        calendarView.invalidateDecorators();
    }

    @Override
    public void onGeneralChanged() {
    }

    @Override
    public void onAlternatingWeekChanged() {
        refreshDay();
    }

    @Override
    public void add(int index, Fach s) {
    }

    @Override
    public void update(int oldIndex, int newIndex, Ferien h) {
        refreshDay();
        reloadEvents();
    }

    /**
     * Called when a holiday is added. First reloads the contents of the selected day,
     * and then reloads all events.
     */
    @Override
    public void add(int index, Ferien h) {
        refreshDay();
        reloadEvents();
    }

    @Override
    public void remove(int index, Fach s) {
    }

    /**
     * Called when a holiday is removed. First reloads the contents of the selected day,
     * and then reloads all events.
     */
    @Override
    public void remove(int index, Ferien h) {
        refreshDay();
        reloadEvents();
    }

    /**
     * Called when a homework is added. Adds the homework to eventsByDay. If the homework
     * is currently the selected day, reloads the list of assignments.
     */
    @Override
    public void add(int index, Homework h) {
        if (calendarView == null) return;
        // The list is refreshed before the sticky check, so checked homework still appears in the
        // day list even when the calendar hides it.
        if (h.getDate() == MainActivity.setToNoon(calendarView.getSelectedDate().getCalendar()).getTimeInMillis()) {
            refreshDay();
        }
        if (!AppPreferences.calendarShowCheckedHomework && h.isSticky()) {
            return;
        }
        if (!eventsByDay.containsKey(h.getDate())) {
            eventsByDay.put(h.getDate(), new AssignmentDecorator(new ArrayList<>()));
            calendarView.addDecorator(eventsByDay.get(h.getDate()));
        }
        eventsByDay.get(h.getDate()).addAssignment(h);
        calendarView.invalidateDecorators();
    }

    /**
     * Called when a homework changes. Reloads the contents of the selected day.
     * Also update the map eventsByDay.
     */
    @Override
    public void update(int oldIndex, int newIndex, Homework h, long oldDate) {
        if (calendarView == null) return;
        refreshDay();
        if (eventsByDay.get(oldDate) != null) {
            eventsByDay.get(oldDate).removeAssignment(h);
        }
        // The item is only re-added when the preference allows it. A newly checked item therefore
        // disappears from the calendar.
        if (AppPreferences.calendarShowCheckedHomework || !h.isSticky()) {
            if (!eventsByDay.containsKey(h.getDate())) {
                eventsByDay.put(h.getDate(), new AssignmentDecorator(new ArrayList<>()));
                calendarView.addDecorator(eventsByDay.get(h.getDate()));
            }
            eventsByDay.get(h.getDate()).addAssignment(h);
        }
        calendarView.invalidateDecorators();
    }

    /**
     * Called when a homework is removed. Removes the homework in eventsByDay. If this
     * assignment belongs to the selected day, reloads the contents of the selected day.
     */
    @Override
    public void remove(int index, Homework h) {
        if (calendarView == null) return;
        if (h.getDate() == MainActivity.setToNoon(calendarView.getSelectedDate().getCalendar()).getTimeInMillis()) {
            refreshDay();
        }
        if (eventsByDay.get(h.getDate()) != null && eventsByDay.get(h.getDate()).removeAssignment(h)) {
            calendarView.invalidateDecorators();
        }
    }

    @Override
    public void setAll(ArrayList<ListItem> all) {
        refreshDay();
        reloadEvents();
    }


    @Override
    public void setAllHolidays(ArrayList<Ferien> all) {
        refreshDay();
        reloadEvents();
    }

    @Override
    public void setAll(Lesson[][][] weeks) {
        refreshDay();
    }

    @Override
    public void setAllWithNames(Lesson[][][] weeks, String[][] names) {
        refreshDay();
    }

    @Override
    public void setNames(int index, String[] names) {
        refreshDay();
    }

    /**
     * Listener for the calendar view: updates the title and refreshes the selected day.
     */
    private class CalendarListener implements OnMonthChangedListener, OnDateSelectedListener {

        /**
         * Month change: only the title follows the visible month.
         */
        @Override
        public void onMonthChanged(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay date) {
            updateTitle(date);
        }

        /**
         * Date selection: rebuilds the list for the newly selected day.
         */
        @Override
        public void onDateSelected(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay date, boolean selected) {
            refreshDay();
        }
    }

    /**
     * Handles the clicks on the elements of the recycler view
     */
    private class ItemClickHandler implements HomeworkAdapter.OnItemClickListener {
        @Override
        public void onItemClick(AgendaItem item) {
            // With a null activity and request code -1, LessonItem uses startActivity rather than
            // startActivityForResult.
            item.onClick(getActivity(), null, -1);
        }
    }

    /**
     * Decorator that makes a single day bold.
     */
    private class SelectedDayDecorator implements DayViewDecorator {
        private com.prolificinteractive.materialcalendarview.CalendarDay selectedDay;

        /**
         * Creates new instance of {@link SelectedDayDecorator}
         *
         * @param selectedDay The day to make bold.
         */
        SelectedDayDecorator(com.prolificinteractive.materialcalendarview.CalendarDay selectedDay) {
            this.selectedDay = selectedDay;
        }

        @Override
        public boolean shouldDecorate(com.prolificinteractive.materialcalendarview.CalendarDay day) {
            // A day matches by equality with the single stored day.
            return selectedDay.equals(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new StyleSpan(Typeface.BOLD));
        }
    }

}
