/*
 * Builds the overview screen from DatabaseAccess. It shows a stacked bar chart of homework and
 * exams for the next seven days with a summary count, a card of upcoming homework, and a list of
 * school days two to fourteen days ahead, drawn by OverviewAdapter. Data sources are registered in
 * onAttach, views are looked up in onCreateView, and adapters are created and first filled in
 * onActivityCreated. Each change callback then rebuilds only the sections that depend on that kind
 * of data, always by reloading from DatabaseAccess rather than patching. onDetach unregisters the
 * same four listeners and clears host.
 */
package tobi.software.hausaufgaben.overview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.charts.BarChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.calendar.AgendaItem;
import tobi.software.hausaufgaben.calendar.HomeworkAdapter;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.database.ChangeListeners.ExamListener;
import tobi.software.hausaufgaben.database.ChangeListeners.HolidayListener;
import tobi.software.hausaufgaben.database.ChangeListeners.HomeworkListener;
import tobi.software.hausaufgaben.database.ChangeListeners.TimetableListener;
import tobi.software.hausaufgaben.ferien.Ferien;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.PageNavigator;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.stundenplan.Lesson;

public class OverviewFragment extends Fragment implements HomeworkListener, ExamListener, TimetableListener, HolidayListener {
    private BarChart barChart;
    private TextView amountHomeworksText;
    private HomeworkAdapter homeworkAdapter;
    private RecyclerView homeworkList;
    private CardView homeworkCard;
    private OverviewAdapter overviewAdapter;
    private RecyclerView overviewList;
    private LinearLayout focusView;
    private LinearLayout emptyView;
    private PageNavigator host;

    /**
     * The adapter starts with an empty list and is filled right away by loadHomework. Later
     * reloads call loadHomework directly.
     */
    private void setupHomeworkList() {
        homeworkAdapter = new HomeworkAdapter(new ArrayList<>(0), new TaskClickHandler());
        homeworkAdapter.setDateOptions(true, getResources().getColor(R.color.overviewSeparator));
        homeworkList.setLayoutManager(new LinearLayoutManager(homeworkList.getContext()));
        homeworkList.setAdapter(homeworkAdapter);
        loadHomework();
    }

    /**
     * Keeps only non-sticky Homework, taken from today onward and sorted by its natural order.
     * When nothing is left, the whole card is hidden.
     */
    private void loadHomework() {
        ArrayList<Homework> coming = new ArrayList<>();
        // Uses today passed through setToNoon as the starting time, the same way loadOverview and
        // updateChart fix their start days.
        for (ListItem item : DatabaseAccess.getHomeworkFrom(MainActivity.setToNoon(Calendar.getInstance()).getTimeInMillis())) {
            if (item instanceof Homework && !((Homework) item).isSticky())
                coming.add((Homework) item);
        }
        if (!coming.isEmpty())
            Collections.sort(coming);
        homeworkAdapter.setItems(coming);
        if (coming.isEmpty())
            homeworkCard.setVisibility(View.GONE);
        else
            homeworkCard.setVisibility(View.VISIBLE);
    }

    private void setupOverviewList() {
        overviewAdapter = new OverviewAdapter("", new ArrayList<AgendaItem>(0), new ArrayList<Integer>(0), new OverviewClickHandler());
        overviewList.setLayoutManager(new LinearLayoutManager(overviewList.getContext()));
        overviewList.setAdapter(overviewAdapter);
        loadOverview();
    }

    /**
     * Covers the 13 days from today + 2 to today + 14. For example, if today is the 1st, the loop
     * runs from the 3rd to the 15th and the header reads "3. … - 15. …". The start day is fixed at
     * noon by setToNoon, while the end date only feeds the header text.
     */
    private void loadOverview() {
        SimpleDateFormat headerFormat = new SimpleDateFormat("d. MMM", Locale.getDefault());
        // Calculate range and format the header
        Calendar start = MainActivity.setToNoon(Calendar.getInstance());
        start.add(Calendar.DAY_OF_MONTH, 2);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 13 + 1);
        String headerTitle = headerFormat.format(start.getTime()) + " - " + headerFormat.format(end.getTime());
        // Add list contents
        ArrayList<AgendaItem> items = new ArrayList<>();
        ArrayList<Integer> highlightedItems = new ArrayList<>();
        ArrayList<Homework> currentList = new ArrayList<>();
        // For each day the rows are added in a fixed order: a DateItem when the day has lessons,
        // then the sorted homework, then the sorted exams.
        for (int i = 0; i < 13; i++) {
            // With alternating weeks, the selected week flips every other calendar week
            int currentWeek = MainActivity.weeksBetween(Calendar.getInstance(), start);
            // Week parity works as in OverviewAdapter's date rows: an even weeksBetween uses
            // alternatingWeek, and an odd one uses the other week.
            boolean hasLesson = DatabaseAccess.hasLessons(start, AppPreferences.alternatingWeekEnabled ? (currentWeek % 2 == 0 ? AppPreferences.alternatingWeek : (AppPreferences.alternatingWeek + 1) % 2) : AppPreferences.alternatingWeek);
            if (hasLesson)
                items.add(new DateItem(start.getTime()));
            AgendaItem homeworkItem = null;
            currentList.clear();
            for (ListItem item : DatabaseAccess.getHomeworkForDay(start.getTimeInMillis())) {
                if (item instanceof Homework) {
                    if (!((Homework) item).isSticky())
                        currentList.add((Homework) item);
                }
            }
            if (!currentList.isEmpty()) {
                Collections.sort(currentList);
                items.addAll(currentList);
                // The day's first row is kept so that, on a day without lessons, it can carry the
                // date instead of a DateItem row.
                homeworkItem = currentList.get(0);
            }
            ArrayList<Arbeit> testList = DatabaseAccess.getExamsForDay(start.getTimeInMillis());
            if (!testList.isEmpty()) {
                Collections.sort(testList);
                items.addAll(testList);
                if (homeworkItem == null)
                    homeworkItem = testList.get(0);
            }
            // If the day has neither homework nor exams, homeworkItem is null and indexOf returns
            // -1. No item row matches -1, so nothing is highlighted.
            if (!hasLesson)
                highlightedItems.add(items.indexOf(homeworkItem));
            start.add(Calendar.DAY_OF_MONTH, 1);
        }
        overviewAdapter.updateItems(headerTitle, items, highlightedItems);
        // The empty view covers the case where the 13 days produce no rows at all. The adapter
        // still shows its header.
        if (items.isEmpty())
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);
    }

    /**
     * The first line shows the task total returned by updateChart, in bold accent colour. The
     * second line always states 7 days, matching the length of the chart.
     */
    private void updateSummary() {
        int amount = updateChart();
        String firstString = String.format(Locale.getDefault(), getString(R.string.x_termine), amount);
        String secondString = String.format(Locale.getDefault(), getString(R.string.naechste_x_tagen), 7);
        // Format text
        SpannableStringBuilder ssb = new SpannableStringBuilder(firstString).append("\n").append(secondString);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 0, firstString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, firstString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountHomeworksText.setText(ssb);
    }

    /**
     * Counts non-sticky homework and exams for each of the seven days starting today at noon, and
     * turns them into stacked bars. It returns the sum over all days for updateSummary.
     */
    private int updateChart() {
        // Get amount of Homeworks/Arbeiten per day
        int maxValue = 0;
        int totalTasks = 0;
        ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<>();
        Calendar currentDay = MainActivity.setToNoon(Calendar.getInstance());
        for (int i = 0; i < 7; i++) {
            int numHomeworks = 0;
            int numTests = DatabaseAccess.getExamsForDay(currentDay.getTimeInMillis()).size();
            for (ListItem item : DatabaseAccess.getHomeworkForDay(currentDay.getTimeInMillis())) {
                if (item instanceof Homework) {
                    if (!((Homework) item).isSticky())
                        numHomeworks++;
                }
            }
            if (numHomeworks + numTests > maxValue)
                maxValue = numHomeworks + numTests;
            // The stack order is [homework, exams]. The colour and label arrays below follow the
            // same order.
            entries.add(new com.github.mikephil.charting.data.BarEntry(i, new float[]{numHomeworks, numTests}));
            currentDay.add(Calendar.DAY_OF_WEEK, 1);
            totalTasks += numHomeworks;
            totalTasks += numTests;
        }
        // Setup everything
        com.github.mikephil.charting.data.BarDataSet dataSet = new com.github.mikephil.charting.data.BarDataSet(entries, null);
        dataSet.setColors(new int[]{Color.BLUE, Color.RED});
        dataSet.setBarBorderWidth(1f);
        dataSet.setStackLabels(new String[]{getString(R.string.hausaufgaben), getString(R.string.arbeiten)});
        com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(dataSet);
        data.setDrawValues(false);
        data.setBarWidth(0.65f);
        barChart.setData(data);
        barChart.getLegend().setEnabled(true);
        barChart.setDrawGridBackground(false);
        barChart.setDescription(null);
        barChart.setTouchEnabled(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getAxisLeft().setGranularity(1f);
        // The axis top equals the tallest day's stack, so the highest bar reaches the top. If all
        // days are empty, both ends of the axis are 0.
        barChart.getAxisLeft().setAxisMaximum(maxValue);
        barChart.getAxisLeft().setAxisMinimum(0f);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.getXAxis().setGranularity(1f);
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // The label for bar i is built by setting DAY_OF_WEEK to i + today's DAY_OF_WEEK, and only
        // the weekday name is printed. The default lenient Calendar rolls values past 7 into the
        // next week: for example, Friday (6) with i = 2 gives 8, which is labelled Sunday.
        final int dayOffset = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        barChart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                Calendar currentDay = Calendar.getInstance();
                currentDay.set(Calendar.DAY_OF_WEEK, (int) value + dayOffset);
                return dayFormat.format(currentDay.getTime());
            }
        });
        barChart.invalidate();
        return totalTasks;
    }

    /**
     * Registers with all four data sources. onDetach() removes the same four and clears host, so
     * callbacks and clicks stop reaching a detached host. The context must implement
     * PageNavigator, otherwise this throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DatabaseAccess.addHomeworkListener(this);
        DatabaseAccess.addTestListener(this);
        DatabaseAccess.addTimetableListener(this);
        DatabaseAccess.addHolidayListener(this);

        if (context instanceof PageNavigator)
            host = (PageNavigator) context;
        else
            throw new RuntimeException(context.toString() + " must implement PageNavigator");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Puts today's and tomorrow's DayFragment into their two containers. replace swaps out any
        // fragment already in each container instead of stacking a second one.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Calendar day = Calendar.getInstance();
        transaction.replace(R.id.chartDayView, DayFragment.newInstance(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_WEEK, 1);
        transaction.replace(R.id.chartDayView2, DayFragment.newInstance(day.getTimeInMillis()));
        transaction.commit();

        // Runs after the views are bound in onCreateView(LayoutInflater, ...). Each setup creates its adapter
        // before loading, because the load methods write into that adapter.
        setupOverviewList();
        updateSummary();
        setupHomeworkList();
        focusView.requestFocus();
        host.setToolbarTitle(getString(R.string.uebersicht));
    }

    /**
     * Only finds views and wires buttons. Data is loaded later, in onActivityCreated(Bundle).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_overview, container, false);
        ((NestedScrollView) view.findViewById(R.id.scrollView)).setFillViewport(true);
        barChart = (BarChart) view.findViewById(R.id.sectionChart);
        amountHomeworksText = (TextView) view.findViewById(R.id.sectionTitle);
        homeworkCard = (CardView) view.findViewById(R.id.sectionHomeworkCard);
        homeworkList = (RecyclerView) view.findViewById(R.id.sectionHomework);
        homeworkList.setNestedScrollingEnabled(false);
        overviewList = (RecyclerView) view.findViewById(R.id.sectionNextSchooldays);
        overviewList.setNestedScrollingEnabled(false);
        emptyView = (LinearLayout) view.findViewById(R.id.sectionEmpty);
        focusView = (LinearLayout) view.findViewById(R.id.focusRequest);
        view.findViewById(R.id.viewHomeworks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // host is null after onDetach(), so a late click does nothing.
                if (host != null)
                    host.openPage(3);
            }
        });
        view.findViewById(R.id.sectionNextSchooldaysMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null)
                    host.openPage(1);
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        DatabaseAccess.removeHomeworkListener(this);
        DatabaseAccess.removeTestListener(this);
        DatabaseAccess.removeTimetableListener(this);
        DatabaseAccess.removeHolidayListener(this);

        host = null;
    }

    @Override
    public void setAllTests(ArrayList<Arbeit> list) {
        updateSummary();
        loadOverview();
    }

    @Override
    public void update(int oldIndex, int newIndex, Arbeit item, long oldDate) {
        updateSummary();
        loadOverview();
    }

    @Override
    public void add(int index, Arbeit item) {
        updateSummary();
        loadOverview();
    }

    @Override
    public void remove(int index, Arbeit item) {
        updateSummary();
        loadOverview();
    }

    @Override
    public void setAll(ArrayList<ListItem> list) {
        updateSummary();
        loadHomework();
        loadOverview();
    }

    @Override
    public void update(int oldIndex, int newIndex, Homework item, long oldDate) {
        updateSummary();
        loadHomework();
        loadOverview();
    }

    @Override
    public void remove(int index, Homework item) {
        updateSummary();
        loadHomework();
        loadOverview();
    }

    @Override
    public void add(int index, Homework item) {
        updateSummary();
        loadHomework();
        loadOverview();
    }

    @Override
    public void setAll(Lesson[][][] timetable) {
        loadOverview();
    }

    @Override
    public void setLesson(int day, int lessonIndex, int week, Lesson item) {
        loadOverview();
    }

    @Override
    public void setAllWithNames(Lesson[][][] timetable, String[][] lessonTimes) {
        loadOverview();
    }

    @Override
    public void setAllHolidays(ArrayList<Ferien> list) {
        loadOverview();
    }

    @Override
    public void add(int index, Ferien item) {
        loadOverview();
    }

    @Override
    public void remove(int index, Ferien item) {
        loadOverview();
    }

    @Override
    public void update(int oldIndex, int newIndex, Ferien item) {
        loadOverview();
    }

    @Override
    public void setNames(int index, String[] times) {
        loadOverview();
    }

    /**
     * Opens the tapped task through its own onClick, passing the hosting activity, null and -1.
     */
    private class TaskClickHandler implements HomeworkAdapter.OnItemClickListener {
        @Override
        public void onItemClick(AgendaItem item) {
            item.onClick(getActivity(), null, -1);
        }
    }

    private class OverviewClickHandler implements OverviewAdapter.OverviewListener {
        @Override
        public void onItemClicked(AgendaItem item) {
            item.onClick(getActivity(), null, -1);
        }
        @Override
        public void onDateClicked(Date date) {
            if (host != null)
                host.openPage(2);
        }
    }
}
