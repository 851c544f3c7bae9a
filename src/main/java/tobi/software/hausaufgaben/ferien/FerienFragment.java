/*
 * Shows the holidays in a RecyclerView backed by FerienAdapter, with a clickable empty message
 * when there are none. Between onAttach and onDetach it hears holiday changes from DatabaseAccess;
 * each list callback forwards its index to the adapter, rechecks whether the list or the empty
 * text is visible, and all but onHolidaysChanged reschedule StundenplanReceiver notifications.
 * Setup runs in order: onCreateView finds the views and builds the smooth scroller, then
 * onActivityCreated builds the adapter, scrolls to the current holiday and sets the toolbar title
 * through the PageNavigator host.
 */
package tobi.software.hausaufgaben.ferien;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSmoothScroller;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.customUiElements.ListDividerDecoration;
import tobi.software.hausaufgaben.database.ChangeListeners;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.PageNavigator;
import tobi.software.hausaufgaben.notification.stundenplan.StundenplanReceiver;
import tobi.software.hausaufgaben.preferences.PreferenceListener;

/**
 * Holiday list screen. It registers as a holiday listener in onAttach(Context) and unregisters in onDetach(), so
 * list callbacks can arrive before the adapter exists.
 */
public class FerienFragment extends Fragment implements ChangeListeners.HolidayListener, PreferenceListener {
    private RecyclerView recyclerView;
    private FerienAdapter adapter;
    private TextView emptyText;

    /**
     * Built once in onCreateView and reused for every toolbar-triggered scroll.
     */
    private LinearSmoothScroller scrollHelper;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private PageNavigator hostActivity;

    /**
     * With fromLifecycle set, the target row is placed 35 units from the top. Otherwise the index
     * goes through scrollHelper, whose getVerticalSnapPreference() override returns SNAP_TO_START.
     */
    private void scrollToCurrent(boolean fromLifecycle) {
        Log.i("Ferien", "scroll to current");
        // findCurrentIndex gives -1 for an empty list, so the guard below skips scrolling then.
        int index = adapter.findCurrentIndex();
        if(index >= 0) {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if(fromLifecycle) {
                final int top = 35;
                // From onActivityCreated this runs before the adapter is attached;
                // LinearLayoutManager keeps the pending position and applies it at the next
                // layout.
                manager.scrollToPositionWithOffset(index, top);
            } else {
                // The target has to be set before each start because the same scroller instance is
                // reused.
                scrollHelper.setTargetPosition(index);
                manager.startSmoothScroll(scrollHelper);
            }
        }
    }

    private void setupEmptyMessage(){
        String noHolidays = getString(R.string.keine_ferien_satz);
        String addHoliday = getString(R.string.ferien_hinzufuegen);

        SpannableStringBuilder ssb = new SpannableStringBuilder(noHolidays);
        ssb.append(addHoliday);
        // The span covers only the appended text, from the end of noHolidays to the end, e.g. with
        // 20 and 12 characters it spans 20 to 32.
        ssb.setSpan(new CreateFerienSpan(), ssb.length()-addHoliday.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        emptyText.setMovementMethod(LinkMovementMethod.getInstance());
        emptyText.setText(ssb);
    }

    private void updateEmptyState(){
        // Counts entries only, not the adapter's extra item, so the list hides when there are no
        // holidays even though the adapter reports one item.
        if(adapter.getEntryCount() > 0) {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler_list, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        emptyText = v.findViewById(R.id.empty_view);

        scrollHelper = new LinearSmoothScroller(getActivity()) {
            @Override
            protected int getVerticalSnapPreference() {
                // snap the target item to the start of the list
                return SNAP_TO_START;
            }
        };
        return v;
    }

    @Override
    public void onGradeSystemChanged(float min, float max) {

    }

    /**************************************************************************************************
     *  Listener Methods
     *************************************************************************************************/
    @Override
    public void update(int oldIndex, int newIndex, Ferien data) {
        // The adapter stays null until onActivityCreated(Bundle) runs, so early callbacks skip the list but still
        // reschedule notifications.
        if(adapter != null) {
            adapter.moveEntry(oldIndex, newIndex);
        }
        StundenplanReceiver.scheduleNotifications(getActivity().getApplicationContext());
    }

    @Override
    public void add(int index, Ferien data) {
        if(adapter != null){
            // An insert can take the count from zero to one, so visibility is rechecked.
            adapter.notifyEntryInserted(index);
            updateEmptyState();
        }
        StundenplanReceiver.scheduleNotifications(getActivity().getApplicationContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DatabaseAccess.addHolidayListener(this);
        // The host must implement PageNavigator, because onActivityCreated(Bundle) sets the toolbar title through
        // it.
        if (context instanceof PageNavigator) {
            hostActivity = (PageNavigator) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PageNavigator");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the navigate-today action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_main_ferien, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_navigate_today) {
            // Smooth scroll; the method still returns what super returns.
            scrollToCurrent(false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAlternatingWeekChanged() {

    }

    @Override
    public void onHomeworkChanged() {

    }

    @Override
    public void onTestsChanged() {

    }

    @Override
    public void onNotificationsChanged() {

    }

    @Override
    public void onCalendarChanged() {

    }

    @Override
    public void onHolidaysChanged() {
        if(adapter != null){
            // Reloads the whole list from DatabaseAccess; unlike setAllHolidays it does not
            // reschedule notifications.
            adapter.setEntries(DatabaseAccess.getHolidays());
            updateEmptyState();
        }
    }

    @Override
    public void onGradesChanged() {

    }

    @Override
    public void onGeneralChanged() {

    }

    @Override
    public void remove(int index, Ferien data) {
        if(adapter != null){
            // A removal can empty the list, so visibility is rechecked.
            adapter.notifyEntryRemoved(index);
            updateEmptyState();
        }
        StundenplanReceiver.scheduleNotifications(getActivity().getApplicationContext());
    }

    @Override
    public void onTimetableChanged() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Mirrors the registration in onAttach(Context), so callbacks stop once this fragment is
        // detached.
        DatabaseAccess.removeHolidayListener(this);
        hostActivity = null;
    }

    @Override
    public void setAllHolidays(ArrayList<Ferien> entries) {
        if(adapter != null){
            // Replaces the list reference, then rechecks visibility for the new size.
            adapter.setEntries(entries);
            updateEmptyState();
        }
        StundenplanReceiver.scheduleNotifications(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on emptyText, which is assigned in onCreateView(LayoutInflater, ...) before this runs.
        setupEmptyMessage();

        // Specify an adapter
        Log.i("RecyclerView", "Adapter created");
        // Until this line runs, listener callbacks see a null adapter and skip the list.
        adapter = new FerienAdapter(DatabaseAccess.getHolidays(), new OpenDetailListener(), getResources());

        // The layout manager must be set before scrollToCurrent, which casts getLayoutManager() to
        // LinearLayoutManager.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(recyclerView.getContext()));
        scrollToCurrent(true);
        // Needs the adapter for its entry count, so it runs after the adapter is created.
        updateEmptyState();
        recyclerView.setAdapter(adapter);

        // Display Fragment title in toolbar
        hostActivity.setToolbarTitle(getString(R.string.ferien));
    }

    /**************************************************************************************************
     *  Custom Classes
     *************************************************************************************************/

    private class OpenDetailListener implements FerienAdapter.ItemClickListener {

        @Override
        public void onEntryClicked(Ferien clickedItem) {
            // Passes only the holiday id, under the "id" extra.
            Intent intent = new Intent(getActivity(), DetailFerienActivity.class);
            intent.putExtra("id", clickedItem.getId());
            startActivity(intent);
        }
    }

    private class CreateFerienSpan extends ClickableSpan{

        @Override
        public void onClick(View widget) {
            // Opens the create screen with no extras.
            Intent intent = new Intent(getActivity(), CreateFerienActivity.class);
            startActivity(intent);
        }
    }
}
