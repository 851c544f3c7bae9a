/*
 * Shows the homework list and keeps it in step with the database. onAttach registers the fragment
 * with DatabaseAccess and AppPreferences and requires the host to be a PageNavigator, and onDetach
 * undoes all three. onCreateView only finds the views; onActivityCreated then builds the adapter
 * from DatabaseAccess.getHomeworks and wires the sticky layout manager, divider and swipe helper.
 * The callbacks add, remove, update, setAll and onHomeworkChanged pass changes to the adapter, and
 * the first four also reschedule homework notifications through HausaufgabenReceiver.
 */
package tobi.software.hausaufgaben.hausaufgaben;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brandongogetap.stickyheaders.StickyLayoutManager;

import java.util.ArrayList;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.customUiElements.ListDividerDecoration;
import tobi.software.hausaufgaben.customUiElements.SwipeCallback;
import tobi.software.hausaufgaben.database.ChangeListeners;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.PageNavigator;
import tobi.software.hausaufgaben.notification.hausaufgaben.HausaufgabenReceiver;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.preferences.PreferenceListener;

public class HomeworkFragment extends Fragment implements ChangeListeners.HomeworkListener, PreferenceListener {


    private PageNavigator host;
    private RecyclerView recyclerView;
    private HomeworkAdapter adapter;
    private TextView emptyText;
    private FrameLayout emptyContainer;

    private void setupEmptyText() {

        String emptyListText = getString(R.string.keine_hausaufgaben_satz);
        String addItemText = getString(R.string.hausaufgaben_hinzufuegen);
        SpannableStringBuilder emptyListSpannableText = new SpannableStringBuilder(emptyListText)
                .append(addItemText);
        // The span covers only the appended link text: with a 20-character sentence and a
        // 10-character link it runs from 20 to 30.
        emptyListSpannableText.setSpan(new CreateLinkSpan(),
                emptyListSpannableText.length() - addItemText.length(),
                emptyListSpannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        emptyText.setMovementMethod(LinkMovementMethod.getInstance());
        emptyText.setText(emptyListSpannableText);
    }

    private void updateEmptyState() {
        // Counts only homework rows, so a list holding just headers shows the empty text and hides
        // the list container.
        if (adapter.countHomework() > 0) {
            emptyText.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
    }

    // inflates the layout and looks up the list and the empty-list views
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_app_bar, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_home_list_view);
        emptyContainer = (FrameLayout) view.findViewById(R.id.fragment_home_empty_list_indicator_container);
        emptyText = (TextView) view.findViewById(R.id.fragment_home_empty_list_indicator);
        return view;
    }

    /**
     * Preference events that do not affect this list, such as grade-system changes, are ignored
     * with empty bodies.
     */
    @Override
    public void onGradeSystemChanged(float max, float threshold) {

    }

    @Override
    public void update(int oldPosition, int position, Homework hausaufgabe, long timeInMillis) {
        // The adapter is null until onActivityCreated, so earlier callbacks only reschedule
        // notifications; a move does not change the homework count, so the empty state is left
        // alone.
        if (this.adapter != null) {
            this.adapter.moveItem(oldPosition, position);
        }
        HausaufgabenReceiver.updateSchedule(getActivity().getApplicationContext());
    }

    @Override
    public void add(int position, Homework hausaufgabe) {
        // An insert can end the empty state, so the empty state is refreshed right after the
        // notification.
        if (this.adapter != null) {
            this.adapter.insertItem(position);
            updateEmptyState();
        }
        HausaufgabenReceiver.updateSchedule(getActivity().getApplicationContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DatabaseAccess.addHomeworkListener(this);
        AppPreferences.addListener(this);
        if (context instanceof PageNavigator) {
            this.host = (PageNavigator) context;
        } else {
            // The host must implement PageNavigator; onActivityCreated uses it to set the toolbar
            // title.
            throw new RuntimeException(context.toString()
                    + " must implement PageNavigator");
        }
    }

    @Override
    public void onAlternatingWeekChanged() {

    }

    @Override
    public void onHomeworkChanged() {
        if (this.adapter != null) {
            // Reloads the whole list from the database instead of applying a single change, and
            // does not reschedule notifications.
            this.adapter.setItems(DatabaseAccess.getHomeworks());
            updateEmptyState();
        }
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

    }

    @Override
    public void onGradesChanged() {

    }

    @Override
    public void onGeneralChanged() {

    }

    @Override
    public void remove(int position, Homework hausaufgabe) {
        if (this.adapter != null) {
            this.adapter.removeItem(position);
            updateEmptyState();
        }
        HausaufgabenReceiver.updateSchedule(getActivity().getApplicationContext());
    }

    @Override
    public void setAll(ArrayList<ListItem> items) {
        if (this.adapter != null) {
            this.adapter.setItems(items);
            updateEmptyState();
        }
        HausaufgabenReceiver.updateSchedule(getActivity().getApplicationContext());
    }

    @Override
    public void onTimetableChanged() {

    }

    // unregisters the listeners and releases the host
    @Override
    public void onDetach() {
        super.onDetach();
        DatabaseAccess.removeHomeworkListener(this);
        AppPreferences.removeListener(this);
        // host is null from here on, so nothing may reach it after detaching.
        this.host = null;
    }

    // sets up the list with its adapter, layout manager, divider and swipe handling
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs emptyText, which onCreateView found.
        setupEmptyText();

        Log.i("RecyclerView", "Adapter created");
        // The adapter must exist before the StickyLayoutManager, which takes it as its header
        // handler, and before updateEmptyState, which counts its items.
        this.adapter = new HomeworkAdapter(DatabaseAccess.getHomeworks(), new EntryClickListener(), getResources());

        StickyLayoutManager stickyLayoutManager = new StickyLayoutManager(recyclerView.getContext(), this.adapter);
        stickyLayoutManager.elevateHeaders(true);
        this.recyclerView.setLayoutManager(stickyLayoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(recyclerView.getContext()));

        android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(new SwipeCallback(getActivity()));
        itemTouchHelper.attachToRecyclerView(this.recyclerView);

        updateEmptyState();

        this.recyclerView.setAdapter(this.adapter);
        // Relies on onAttach having set host.
        host.setToolbarTitle(getString(R.string.hausaufgaben));
    }

    private class EntryClickListener implements HomeworkAdapter.OnHomeworkClickListener {

        @Override
        public void onHomeworkClick(Homework hausaufgabe) {
            // Opens the detail screen for the tapped homework, passing its id under "id" as
            // Homework.onClick also does.
            Intent intent = new Intent(getActivity(), DetailHausaufgabenActivity.class);
            intent.putExtra("id", hausaufgabe.getId());
            startActivity(intent);
        }
    }

    /**
     * A custom {@link ClickableSpan} that opens the activity for creating
     * a new homework.
     */
    private class CreateLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View w) {
            Intent intent = new Intent(getActivity(), CreateHausaufgabenActivity.class);
            startActivity(intent);
        }
    }

}
