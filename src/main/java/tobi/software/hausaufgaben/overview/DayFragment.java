/*
 * Shows one day as a set of cards: a title reading today, tomorrow or the full date; a list of
 * that day's timetable lessons; a list of homework and exams due that day; and, for today, a card
 * for the running lesson with its remaining time and progress. The day arrives as an argument and
 * is kept as noon millis. onActivityCreated builds both adapters and fills them, and onResume
 * rebuilds the lessons and, for today, starts a per-minute time receiver. Change callbacks
 * registered in onAttach call refreshHomework or refreshLessons, and three flags decide whether
 * the whole card container is hidden.
 */
package tobi.software.hausaufgaben.overview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.calendar.AgendaItem;
import tobi.software.hausaufgaben.calendar.HomeworkAdapter;
import tobi.software.hausaufgaben.calendar.LessonItem;
import tobi.software.hausaufgaben.database.ChangeListeners;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.ferien.Ferien;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.PageNavigator;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.stundenplan.Lesson;

public class DayFragment extends Fragment implements ChangeListeners.ExamListener, ChangeListeners.HolidayListener,
        ChangeListeners.HomeworkListener, ChangeListeners.TimetableListener {

    /**
     * Views of the current-lesson card, filled by updateCurrentLesson.
     */
    private TextView remainingText;
    private ProgressBar progressBar;

    private class NavigateTwoListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // host is null between onDetach and the next onAttach, so a late click does nothing.
            if (host != null) {
                host.openPage(2);
            }
        }
    }

    private class ItemOpenListener implements HomeworkAdapter.OnItemClickListener {
        @Override
        public void onItemClick(AgendaItem item) {
            // Items are opened with no host and week -1, the same call bindCurrentLesson uses for
            // the current lesson.
            item.onClick(getActivity(), null, -1);
        }
    }

    private class NavigateThreeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (host != null) {
                host.openPage(3);
            }
        }
    }

    /**
     * ACTION_TIME_TICK reaches only receivers registered in code, so this receiver is registered
     * in onResume(). Each tick and each time-zone change rebuilds the lessons, which moves the current
     * lesson and its remaining time forward.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_TIME_TICK) ||
                    intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))) {
                refreshLessons();
            }
        }
    };

    public static DayFragment newInstance(long date) {
        DayFragment fragment = new DayFragment();
        Bundle args = new Bundle();
        // onCreate(Bundle) passes this through getNoonMillis, so any time of that day selects the same
        // day.
        args.putLong("date_param", date);
        fragment.setArguments(args);
        return fragment;
    }

    private LinearLayout container;

    private CardView homeworkCard;
    private RecyclerView homeworkList;
    private HomeworkAdapter homeworkAdapter;

    private CardView lessonsCard;
    private RecyclerView lessonsList;
    private HomeworkAdapter lessonAdapter;

    private TextView dateTitle;
    /**
     * Noon millis of the shown day. Homework and exam dates are compared against it exactly.
     */
    private long date;
    /**
     * Set to true only by updateDateTitle, which setupLists runs before the first refresh, so
     * refreshLessons and the receiver registration in onResume see the final value.
     */
    private boolean isToday;

    /**
     * Each refresh method keeps its flag up to date, and updateContainerVisibility hides the
     * container only when all three are false.
     */
    private boolean hasLessons;
    private boolean hasHomework;
    private boolean hasCurrentLesson;

    /**
     * Built once in onCreate and reused on every registration in onResume.
     */
    private IntentFilter timeTickFilter;
    private CardView currentLessonCard;

    private PageNavigator host;

    /**
     * Shows and fills the current-lesson card only for today and a non-null lesson, otherwise
     * hides it; either way hasCurrentLesson is updated before refreshLessons calls
     * updateContainerVisibility.
     */
    private void updateCurrentLesson(LessonItem currentLesson) {
        if (isToday && currentLesson != null) {
            hasCurrentLesson = true;
            currentLessonCard.setVisibility(View.VISIBLE);
            bindCurrentLesson(currentLesson);

            Calendar current = Calendar.getInstance();
            Calendar start = MainActivity.setToNoon(Calendar.getInstance());
            Calendar end = MainActivity.setToNoon(Calendar.getInstance());
            // The array is read as start hour, start minute, end hour and end minute of the
            // lesson's slot, applied to today's date.
            int[] newTimes = DatabaseAccess.parseLessonTimes(currentLesson.getLesson().getColor());
            start.set(Calendar.HOUR_OF_DAY, newTimes[0]);
            start.set(Calendar.MINUTE, newTimes[1]);
            end.set(Calendar.HOUR_OF_DAY, newTimes[2]);
            end.set(Calendar.MINUTE, newTimes[3]);

            // For a lesson from 10:00 to 10:45 at 10:20:30, this is 1,470,000 ms, which
            // formatRemaining shows as 25m.
            long remainingMillis = end.getTimeInMillis() - current.getTimeInMillis();
            remainingText.setText(formatRemaining(remainingMillis));

            // Both values are in seconds; for the same lesson, max is 2700 and progress is 1230.
            int max = (int) (end.getTimeInMillis() - start.getTimeInMillis()) / 1000;
            int progress = (int) (current.getTimeInMillis()- start.getTimeInMillis()) / 1000;

            // The bar takes the subject's color.
            progressBar.getProgressDrawable().setColorFilter(currentLesson.getSubject().getColor(), PorterDuff.Mode.SRC_IN);
            progressBar.setMax(max);
            progressBar.setProgress(progress);

        } else {
            // Clearing the flag lets the container hide when the other cards are empty too.
            hasCurrentLesson = false;
            currentLessonCard.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the lesson list for the shown day and picks the running lesson. A holiday leaves
     * the list empty and the current lesson null, which hides both lesson cards.
     */
    private void refreshLessons() {
        ArrayList<AgendaItem> lessons = new ArrayList<>();
        LessonItem currentLesson = null;
        if (!DatabaseAccess.isHoliday(new Date(date))) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(date);
            Calendar now = Calendar.getInstance();
            // The week parity picks between the two alternating timetables. With alternatingWeek
            // 0, a day 2 weeks from now uses week 0 and a day 1 week away uses week 1; for -1, -1
            // % 2 is -1, which also flips.
            int dw = MainActivity.weeksBetween(now, day);
            int w = 0;
            if (!AppPreferences.alternatingWeekEnabled) {
                w = AppPreferences.alternatingWeek;
            } else {
                w = dw % 2 == 0 ? AppPreferences.alternatingWeek : (AppPreferences.alternatingWeek + 1) % 2;
            }

            // Calendar numbers Monday as 2, so Monday becomes index 0 and Sunday becomes -1.
            ArrayList<Lesson> data = DatabaseAccess.getTimetableEntries(day.get(Calendar.DAY_OF_WEEK) - 2,w);

            if (!data.isEmpty()) {
                // getColor serves as the lesson slot index (it indexes getLessonTimes), so lessons
                // end up in ascending slot order.
                Collections.sort(data, new Comparator<Lesson>() {
                    @Override
                    public int compare(Lesson lesson, Lesson v1) {
                        return lesson.getColor() - v1.getColor();
                    }
                });

                for (Lesson l : data) {
                    LessonItem li = new LessonItem(l, DatabaseAccess.getLessonTimes()[l.getColor()], getResources());

                    // For today, the lesson with state 0 becomes the current lesson, and only
                    // lessons with state 1 are listed; the current lesson therefore appears in its
                    // own card and not in the list.
                    if (isToday) {
                        int state = DatabaseAccess.getCurrentLessonState(l.getColor());
                        if (state == 0) {
                            currentLesson = li;
                        }
                        if (state != 1) {
                            continue;
                        }
                    }
                    lessons.add(li);
                }
            }
        }

        // The adapter is filled before updateCurrentLesson, so both cards reflect the same
        // rebuild.
        lessonAdapter.setItems(lessons);
        updateCurrentLesson(currentLesson);

        hasLessons = !lessons.isEmpty();
        if (hasLessons) {
            lessonsCard.setVisibility(View.VISIBLE);
        } else {
            lessonsCard.setVisibility(View.GONE);
        }
        updateContainerVisibility();
    }

    /**
     * Collects the day's non-sticky homework, sorted by its natural order, followed by the day's
     * exams sorted the same way, into one list for the homework card.
     */
    private void refreshHomework() {
        ArrayList<AgendaItem> items = new ArrayList<>();

        ArrayList<Homework> homework = new ArrayList<>();
        for(ListItem itm : DatabaseAccess.getHomeworkForDay(date)) {
            // Only Homework entries that are not sticky are kept; any other ListItem returned for
            // the day is skipped.
            if (itm instanceof Homework && !((Homework)itm).isSticky()) {
                homework.add((Homework)itm);
            }
        }
        if (!homework.isEmpty()) {
            Collections.sort(homework);
            items.addAll(homework);
        }

        ArrayList<Arbeit> exams = DatabaseAccess.getExamsForDay(date);
        if (!exams.isEmpty()) {
            Collections.sort(exams);
            items.addAll(exams);
        }

        homeworkAdapter.setItems(items);

        hasHomework = !items.isEmpty();
        if (hasHomework) {
            homeworkCard.setVisibility(View.VISIBLE);
        } else {
            homeworkCard.setVisibility(View.GONE);
        }
        updateContainerVisibility();
    }

    /**
     * Hides the whole card area only when there are no lessons, no homework and no current lesson.
     */
    private void updateContainerVisibility() {
        if (!hasHomework && !hasLessons && !hasCurrentLesson) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats milliseconds as whole hours plus minutes rounded up. 3,725,000 ms gives 1h 3m,
     * 3,599,000 ms gives 60m, and anything under 60 seconds, including negative values, gives 0m.
     */
    private String formatRemaining(long remainingMs) {
        long total = remainingMs / 1000;
        long hours = total >= 3600 ? total / 3600 : 0;
        total -= hours * 3600;
        // Leftover seconds under 60 give 0 minutes instead of rounding up to 1.
        long minutes = total >= 60 ? (long)Math.ceil(total / 60f) : 0;

        StringBuilder formatted = new StringBuilder();
        if (hours > 0) {
            formatted.append(hours).append("h ");
        }
        formatted.append(minutes).append("m");
        return formatted.toString();
    }

    /**
     * The title goes first because it sets isToday. The adapters must exist before the refresh
     * calls, which hand them their items.
     */
    private void setupLists() {
        updateDateTitle();

        lessonAdapter = new HomeworkAdapter(new ArrayList<>(0), new ItemOpenListener());
        lessonsList.setLayoutManager(new LinearLayoutManager(lessonsList.getContext()));
        lessonsList.setAdapter(lessonAdapter);

        homeworkAdapter = new HomeworkAdapter(new ArrayList<>(0), new ItemOpenListener());
        homeworkList.setLayoutManager(new LinearLayoutManager(homeworkList.getContext()));
        homeworkList.setAdapter(homeworkAdapter);

        refreshLessons();
        refreshHomework();
    }

    /**
     * Fills the current-lesson card with the subject's name and color and the lesson's title;
     * tapping the remaining-time area opens the lesson.
     */
    private void bindCurrentLesson(LessonItem currentLesson) {
        ImageView image = currentLessonCard.findViewById(R.id.overview_lession_indicator);
        TextView title = currentLessonCard.findViewById(R.id.overview_lesson_title);
        TextView subtitle = currentLessonCard.findViewById(R.id.overview_lesson_subtitle);

        LinearLayout linearLayout = currentLessonCard.findViewById(R.id.remaining_container);

        View mLessonTypeContainer = currentLessonCard.findViewById(R.id.lesson_type_container);
        mLessonTypeContainer.setBackground(null);

        // recolor image
        Drawable toDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(image.getDrawable().mutate());
        // The mutated wrapper from the line above keeps this tint from spreading to other uses of
        // the indicator drawable.
        android.support.v4.graphics.drawable.DrawableCompat.setTint(toDrawable, currentLesson.getSubject().getColor());
        image.setImageDrawable(toDrawable);

        // update texts
        title.setText(currentLesson.getSubject().getName());
        subtitle.setText(currentLesson.getTitle());

        // bind open action
        linearLayout.setOnClickListener(view -> currentLesson.onClick(getActivity(), null, -1));
    }

    /**
     * Compares noon millis exactly: the shown day equal to today's noon reads as today and sets
     * isToday, one day later reads as tomorrow, and any other day is formatted in full in the
     * default locale.
     */
    private void updateDateTitle() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
        Calendar day = MainActivity.setToNoon(Calendar.getInstance());
        boolean altText = date == day.getTimeInMillis();
        if (altText) {
            isToday = true;
            String dateString = getString(R.string.heute);
            dateTitle.setText(dateString);
        } else {
            // Adding to DAY_OF_WEEK moves the date forward one day, rolling into the next month or
            // year as needed.
            day.add(Calendar.DAY_OF_WEEK,1);
            altText = date == day.getTimeInMillis();
            if (altText) {
                String dateString = getString(R.string.morgen);
                dateTitle.setText(dateString);
            } else {
                String dateString = sdf.format(new Date(date));
                dateTitle.setText(dateString);
            }
        }
    }

    // inflates the day layout and looks up its views
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.overview_day_fragment, container, false);

        dateTitle = root.findViewById(R.id.date_title);
        this.container = root.findViewById(R.id.card_container);

        lessonsCard = root.findViewById(R.id.lessons_card);
        homeworkCard = root.findViewById(R.id.homework_card);

        currentLessonCard = root.findViewById(R.id.current_lesson_card);

        lessonsList = root.findViewById(R.id.lessons_list);
        homeworkList = root.findViewById(R.id.homework_list);
        // With nested scrolling off, both lists hand scrolling to the enclosing scroll container
        // rather than scrolling on their own.
        lessonsList.setNestedScrollingEnabled(false);
        homeworkList.setNestedScrollingEnabled(false);

        remainingText = root.findViewById(R.id.remaining_text);
        progressBar = root.findViewById(R.id.current_lesson_process_bar);

        // The add buttons are hidden in this view; the two open-all buttons lead to pages 2 and 3
        // of the host.
        View btn = root.findViewById(R.id.new_lesson_btn);
        btn.setVisibility(View.GONE);
        View btn2 = root.findViewById(R.id.new_homework_btn);
        btn2.setVisibility(View.GONE);
        View btn3 = root.findViewById(R.id.lesson_card_open_all);
        btn3.setOnClickListener(new NavigateTwoListener());
        View btn4 = root.findViewById(R.id.homework_card_open_all);
        btn4.setOnClickListener(new NavigateThreeListener());

        return root;
    }

    // registers the change listeners and takes the host for page navigation
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // From here until onDetach, DatabaseAccess changes reach this fragment through the
        // callbacks at the end of the class.
        DatabaseAccess.addHomeworkListener(this);
        DatabaseAccess.addTestListener(this);
        DatabaseAccess.addTimetableListener(this);
        DatabaseAccess.addHolidayListener(this);

        if (context instanceof PageNavigator) {
            host = (PageNavigator) context;
        } else {
            // The host must implement PageNavigator; any other context aborts the attach with an
            // exception.
            throw new RuntimeException(context.toString() + " must implement PageNavigator");
        }
    }

    // reads the shown date and prepares the time change filter
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Normalizing to noon makes the exact comparisons against homework dates and today's
            // noon work; without arguments, date stays 0.
            date = MainActivity.getNoonMillis(getArguments().getLong("date_param"));
        }

        timeTickFilter = new IntentFilter();
        timeTickFilter.addAction(Intent.ACTION_TIME_TICK);
        timeTickFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By now onCreateView has found all views, so setupLists can bind them.
        super.onActivityCreated(savedInstanceState);

        setupLists();
    }

    // refreshes the lessons and listens for time changes while today is shown
    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on each resume moves the current lesson forward by the time that passed while
        // paused.
        refreshLessons();

        // Lessons are rebuilt here on any day, but the receiver is registered only for today. This
        // uses the same condition as the unregister call in onPause(), so the two stay paired.
        if (timeReceiver != null && isToday) {
            getActivity().registerReceiver(timeReceiver, timeTickFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws for a receiver that is not registered; the exception is only
        // logged, so onPause still completes.
        try {
            if (timeReceiver != null && isToday) {
                getActivity().unregisterReceiver(timeReceiver);
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
    }

    // unregisters the change listeners and drops the host
    @Override
    public void onDetach() {
        super.onDetach();
        DatabaseAccess.removeHomeworkListener(this);
        DatabaseAccess.removeTestListener(this);
        DatabaseAccess.removeTimetableListener(this);
        DatabaseAccess.removeHolidayListener(this);
        // Clearing host makes the open-all listeners ignore clicks after detach.
        host = null;
    }

    /**
     * A full homework reload always refreshes, whatever the day.
     */
    @Override
    public void setAll(ArrayList<ListItem> list) {
        refreshHomework();
    }

    @Override
    public void setAllTests(ArrayList<Arbeit> list) {
        refreshHomework();
    }

    /**
     * Holidays decide whether the day has lessons at all, so any holiday change rebuilds the
     * lesson list.
     */
    @Override
    public void setAllHolidays(ArrayList<Ferien> list) {
        refreshLessons();
    }

    @Override
    public void add(int index, Homework homework) {
        // Only items whose date equals this day's millis trigger a refresh.
        if (homework.getDate() == date) {
            refreshHomework();
        }
    }

    @Override
    public void update(int oldIndex, int newIndex, Homework homework, long oldMillis) {
        // Matching either the new date or oldMillis also refreshes when an item moves away from
        // this day, so it disappears from the card.
        if (homework.getDate() == date || oldMillis == date) {
            refreshHomework();
        }
    }

    @Override
    public void remove(int index, Homework homework) {
        // Only removals from this exact day refresh the card.
        if (homework.getDate() == date) {
            refreshHomework();
        }
    }

    @Override
    public void add(int index, Ferien ferien) {
        refreshLessons();
    }

    @Override
    public void update(int oldIndex, int newIndex, Ferien ferien) {
        refreshLessons();
    }

    @Override
    public void remove(int index, Ferien ferien) {
        refreshLessons();
    }

    @Override
    public void add(int index, Arbeit arbeit) {
        // Exams follow the same exact-date rule as homework.
        if (arbeit.getDate() == date) {
            refreshHomework();
        }
    }

    @Override
    public void update(int oldIndex, int newIndex, Arbeit arbeit, long oldMillis) {
        // As with homework, the old date also counts, so an exam moved off this day is removed
        // from the card.
        if (arbeit.getDate() == date || oldMillis == date) {
            refreshHomework();
        }
    }

    @Override
    public void remove(int index, Arbeit arbeit) {
        if (arbeit.getDate() == date) {
            refreshHomework();
        }
    }

    /**
     * Every timetable change, including lesson times and names, rebuilds the lesson list, since
     * both the entries and the current-lesson timing depend on them.
     */
    @Override
    public void setLesson(int day, int hour, int week, Lesson lesson) {
        refreshLessons();
    }

    @Override
    public void setNames(int index, String[] times) {
        refreshLessons();
    }

    @Override
    public void setAllWithNames(Lesson[][][] grid, String[][] names) {
        refreshLessons();
    }

    @Override
    public void setAll(Lesson[][][] grid) {
        refreshLessons();
    }

}
