/*
 * Shows the timetable grid in a RecyclerView through StundenplanAdapter and keeps it current by
 * listening to timetable changes from DatabaseAccess and to AppPreferences. Listeners are
 * registered in onAttach and removed in onDestroy, while the grid, adapter and divider decoration
 * are built only in onActivityCreated, after onCreateView has found the RecyclerView. Each lesson
 * or time update goes into the adapter when one exists and then reschedules the timetable
 * notifications. Cell taps come back through FragmentCellClickHandler, and the options menu offers
 * editing and the week toggle.
 */
package tobi.software.hausaufgaben.stundenplan;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.customUiElements.GridDividerDecoration;
import tobi.software.hausaufgaben.database.ChangeListeners;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.DetailFachActivity;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.PageNavigator;
import tobi.software.hausaufgaben.notification.stundenplan.StundenplanReceiver;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.preferences.PreferenceListener;

public class StundenplanFragment extends Fragment implements ChangeListeners.TimetableListener, PreferenceListener {
    private RecyclerView recyclerView;

    private StundenplanAdapter adapter;
    private PageNavigator host;

    private GridDividerDecoration decoration;

    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem toggleItem;

    /**
     * Before the menu exists this does nothing, which is why onCreateOptionsMenu calls it again
     * once the item is found.
     */
    private void updateToggleItem() {
        if (toggleItem != null) {
            if (AppPreferences.alternatingWeekEnabled) {
                toggleItem.setTitle(AppPreferences.alternatingWeek == 0 ? R.string._a : R.string._b);
                toggleItem.setVisible(true);
            } else {
                toggleItem.setVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_stundenplan, container, false);

        recyclerView = (RecyclerView) layout.findViewById(R.id.stundenplanView);

        return layout;
    }

    /**
     * The adapter check covers updates that arrive between onAttach, where this listener is
     * registered, and onActivityCreated, where the adapter is made. Notifications are rescheduled
     * either way, which needs the fragment attached to an activity.
     */
    @Override
    public void setAll(Lesson[][][] lessons) {
        if (adapter != null) {
            adapter.setLessons(lessons);
        }

        StundenplanReceiver.scheduleNotifications(getActivity().getApplicationContext());
    }

    @Override
    public void onGradeSystemChanged(float oldGradeSystem, float newGradeSystem) {
        // Not relevant
    }

    @Override
    public void setLesson(int column, int row, int index, Lesson lesson) {
        if (adapter != null) {
            adapter.setLesson(column, row, index, lesson);
        }

        StundenplanReceiver.scheduleNotifications(getActivity().getApplicationContext());
    }

    /**
     * times holds the start and end of slot row, which the adapter shows in that row's time cell.
     */
    @Override
    public void setNames(int row, String[] times) {
        if (adapter != null) {
            adapter.setTimes(row, times);
        }

        StundenplanReceiver.scheduleNotifications(getActivity().getApplicationContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        DatabaseAccess.addTimetableListener(this);
        AppPreferences.addListener(this);

        // The host sets the toolbar title in onActivityCreated; any other context fails at once.
        if (context instanceof PageNavigator) {
            host = (PageNavigator) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PageNavigator");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stundenplan, menu);

        toggleItem = menu.findItem(R.id.weekToggle);
        updateToggleItem();
    }

    @Override
    public void setAllWithNames(Lesson[][][] lessons, String[][] names) {
        if (adapter != null) {
            adapter.setData(lessons, names);
        }

        StundenplanReceiver.scheduleNotifications(getActivity().getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_stundenplan) {
            startActivity(new Intent(getActivity(), EditStundenplanActivity.class));
        } else if(item.getItemId() == R.id.weekToggle) {
            // Only the preference changes here; this method refreshes neither the menu title nor
            // the grid.
            AppPreferences.toggleAlternatingWeek();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAlternatingWeekChanged() {
        updateToggleItem();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onHomeworkChanged() {
        // Nothing happens
    }

    @Override
    public void onTestsChanged() {
        // Nothing happens
    }

    @Override
    public void onNotificationsChanged() {
        // Nothing happens
    }

    @Override
    public void onCalendarChanged() {
        // Nothing happens
    }

    @Override
    public void onHolidaysChanged() {
        // Nothing happens
    }

    @Override
    public void onGradesChanged() {
        // Nothing happens
    }

    @Override
    public void onGeneralChanged() {
        // Nothing happens
    }

    @Override
    public void onTimetableChanged() {
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(AppPreferences.timeInTimetable ? 17 : 5);

        decoration.setSpanCount(5 + (AppPreferences.timeInTimetable ? 1 : 0));

        adapter.setData(DatabaseAccess.getTimetable(), DatabaseAccess.getLessonTimes());

        updateToggleItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseAccess.removeTimetableListener(this);
        AppPreferences.removeListener(this);

        host = null;
    }

    /**
     * A toggle request is ignored while alternating weeks are disabled.
     */
    private class FragmentCellClickHandler implements StundenplanAdapter.OnCellClickListener {
        @Override
        public void onWeekToggleRequested() {
            if(AppPreferences.alternatingWeekEnabled) {
                AppPreferences.toggleAlternatingWeek();
            }
        }

        @Override
        public void onDayClicked(int day) {

        }

        @Override
        public void onLessonClicked(Fach fach) {
            Intent intent = new Intent(getActivity(), DetailFachActivity.class);
            intent.putExtra("id", fach.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i("RecyclerView", "Adapter created");

        // With times shown a row spans 17: the time cell (position % 6 == 0) takes 2 and each of
        // the five day cells 3, so 2 + 5 * 3 = 17 fills exactly one row. Without times, five spans
        // of 1 give one cell per day. The lookup reads the preference on each call, so it follows
        // onTimetableChanged without being replaced.
        GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), (AppPreferences.timeInTimetable ? 17 : 5));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (AppPreferences.timeInTimetable ? position % 6 == 0 ? 2 : 3 : 1);
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        adapter = new StundenplanAdapter(getActivity(), DatabaseAccess.getTimetable(), DatabaseAccess.getLessonTimes(), new FragmentCellClickHandler());

        Drawable dividerHorizontal = ContextCompat.getDrawable(getActivity(), R.drawable.divider);
        Drawable dividerVertical = ContextCompat.getDrawable(getActivity(), R.drawable.divider);

        // The decoration gets cells per row, 5 or 6, not the span count.
        decoration = new GridDividerDecoration(dividerHorizontal, dividerVertical, 5 + (AppPreferences.timeInTimetable ? 1 : 0));

        recyclerView.addItemDecoration(decoration);

        recyclerView.setAdapter(adapter);

        host.setToolbarTitle(getString(R.string.stundenplan));
    }
}
