/*
 * Shows the test list from DatabaseAccess in a RecyclerView through an AssignmentAdapter, with a
 * clickable empty-state text in place of the list when there are no tests. Views are inflated in
 * onCreateView, but the adapter only exists from onActivityCreated on, so every database callback
 * checks it for null. The fine-grained callbacks add, remove, update and setAllTests also
 * reschedule test reminders through ArbeitenReceiver whether or not the adapter exists. The host
 * PageNavigator is captured in onAttach and supplies the toolbar title.
 */
package tobi.software.hausaufgaben.arbeiten;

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
import tobi.software.hausaufgaben.notification.arbeiten.ArbeitenReceiver;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.preferences.PreferenceListener;

/**
 * Main list of tests. It registers for test and preference changes in onAttach(Context) and removes those
 * registrations in onDetach().
 */
public class ArbeitenFragment extends Fragment implements ChangeListeners.ExamListener, PreferenceListener {

	private RecyclerView rv;
	private AssignmentAdapter adapter;
	private LinearSmoothScroller smoothScroller;
	private TextView emptyView;
	/**
	 * Non-null only between onAttach and onDetach; onActivityCreated uses it to set the toolbar
	 * title.
	 */
	private PageNavigator host;

	/**
	 * Attached to the trailing "add test" part of the empty-state text, so tapping it opens the
	 * create screen.
	 */
	private class CreateArbeitSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			Intent createIntent = new Intent(getActivity(), CreateArbeitActivity.class);
			startActivity(createIntent);
		}
	}

	/**
	 * A today position below zero leaves the list where it is. The non-instant path relies on the
	 * smoothScroller field set in onCreateView(LayoutInflater, ...).
	 */
	private void scrollToCurrent(boolean instant) {
		Log.i("Arbeiten", "scroll to current");
		int today = adapter.getTodayPosition();
		if (today >= 0) {
			// The cast relies on the LinearLayoutManager installed in onActivityCreated.
			LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
			if (!instant) {
				smoothScroller.setTargetPosition(today);
				llm.startSmoothScroll(smoothScroller);
			} else
				llm.scrollToPositionWithOffset(today, 35);
		}
	}

	private void setupEmptyText() {
		//set no entries info-text & clickable span to open CreateArbeitActivity
		String first = getResources().getString(R.string.keine_arbeiten_satz);
		String second = getResources().getString(R.string.arbeit_hinzufuegen);
		SpannableStringBuilder ssb = new SpannableStringBuilder(first);
		ssb.append(second);
		// The span covers only the appended second string. For example, with a 20-character first
		// part and a 10-character second part, it spans indices 20 to 30.
		ssb.setSpan(new CreateArbeitSpan(), ssb.length() - second.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
		emptyView.setMovementMethod(LinkMovementMethod.getInstance());
		emptyView.setText(ssb);
	}

	private class ArbeitSelectListener implements AssignmentAdapter.AssignmentClickListener {
		@Override
		public void onAssignmentClick(Arbeit arbeit) {
			Intent detailIntent = new Intent(getActivity(), DetailArbeitActivity.class);
			detailIntent.putExtra("id", arbeit.getId());
			startActivity(detailIntent);
		}
	}

	/**
	 * Exactly one of the empty text and the list is visible at a time, depending on whether the
	 * adapter holds any tests.
	 */
	private void updateVisibility() {
		if (adapter.getAssignmentCount() > 0) {
			emptyView.setVisibility(View.GONE);
			rv.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			rv.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_arbeiten, container, false);
		rv = (RecyclerView) root.findViewById(R.id.recycler);
		// The getVerticalSnapPreference() override returns -1. This object is only used by scrollToCurrent(false).
		smoothScroller = new LinearSmoothScroller(getActivity()) {
			@Override
			protected int getVerticalSnapPreference() {
				// -1 is LinearSmoothScroller.SNAP_TO_START, so the smooth scroll ends with the
				// today row at the top of the list.
				return -1;
			}
		};
		emptyView = (TextView) root.findViewById(R.id.no_entries_view);
		return root;
	}


	@Override
	public void onGradeSystemChanged(float oldBest, float oldWorst) {

	}

	@Override
	public void update(int fromPosition, int toPosition, Arbeit arbeit, long oldId) {
		// adapter stays null until onActivityCreated(Bundle) has run. The reminder schedule is updated either way.
		if (adapter != null) {
			adapter.moveItem(fromPosition, toPosition);
			updateVisibility();
		}
		ArbeitenReceiver.updateSchedule(getActivity().getApplicationContext());
	}

	@Override
	public void add(int position, Arbeit arbeit) {
		if (adapter != null) {
			adapter.insertItem(position);
			updateVisibility();
		}
		ArbeitenReceiver.updateSchedule(getActivity().getApplicationContext());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		DatabaseAccess.addTestListener(this);
		AppPreferences.addListener(this);
		// An activity that does not implement PageNavigator gets a RuntimeException here; the
		// listener registrations above have already run by then.
		if (context instanceof PageNavigator)
			host = (PageNavigator) context;
		else
			throw new RuntimeException(context.toString() + " must implement PageNavigator");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_arbeiten, menu);
	}

	@Override
	public void setAllTests(ArrayList<Arbeit> allArbeiten) {
		if (adapter != null) {
			adapter.setAssignments(allArbeiten);
			updateVisibility();
		}
		ArbeitenReceiver.updateSchedule(getActivity().getApplicationContext());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar action scrolls smoothly to today, and the item is still passed on to super.
		if (id == R.id.action_current) {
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
		if (adapter != null) {
			// Replaces the whole list with a fresh query. Unlike the position-based callbacks, it
			// does not reschedule reminders.
			adapter.setAssignments(DatabaseAccess.getTests());
			updateVisibility();
		}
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
	public void remove(int index, Arbeit arbeit) {
		//remove the test's row at its index
		if (adapter != null) {
			adapter.removeItem(index);
			updateVisibility();
		}
		ArbeitenReceiver.updateSchedule(getActivity().getApplicationContext());
	}

	@Override
	public void onTimetableChanged() {

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Undoes the registrations made in onAttach(Context). host is cleared as well.
		DatabaseAccess.removeTestListener(this);
		AppPreferences.removeListener(this);
		host = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupEmptyText();

		Log.i("RecyclerView", "Adapter created");
		// The adapter is created here, after the views from onCreateView(LayoutInflater, ...) exist.
		// Callbacks that arrive earlier skip the adapter.
		adapter = new AssignmentAdapter(DatabaseAccess.getTests(), new ArbeitSelectListener(), getResources());
		LinearLayoutManager llm = new LinearLayoutManager(rv.getContext());
		rv.setLayoutManager(llm);
		rv.addItemDecoration(new ListDividerDecoration(rv.getContext()));
		rv.setAdapter(adapter);
		// Runs right after the adapter is attached, so the list opens already positioned at today
		// without animation.
		scrollToCurrent(true);

		updateVisibility();

		host.setToolbarTitle(getResources().getString(R.string.arbeiten));
	}
}
