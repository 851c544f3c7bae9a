/*
 * Shows all subjects in a list and keeps it in step with database change callbacks. Views are
 * found in onCreateView, then onActivityCreated builds the adapter from DatabaseAccess, sets up
 * the list and sets the host's toolbar title. The SubjectListener methods insert, move, remove or
 * replace rows and toggle between the list and an empty-state text whose link opens the create
 * screen. update, remove and setAllSubjects also restart the notification service through
 * StartNotificationServiceReceiver.
 */
package tobi.software.hausaufgaben.faecher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.customUiElements.ListDividerDecoration;
import tobi.software.hausaufgaben.database.ChangeListeners.SubjectListener;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.PageNavigator;
import tobi.software.hausaufgaben.notification.StartNotificationServiceReceiver;

/**
 * Subject list page. onAttach(Context) registers it for subject changes and requires the host to
 * implement PageNavigator; onDetach() unregisters it and clears the host.
 */
public class FachListFragment extends android.support.v4.app.Fragment implements SubjectListener {
    /**
     * Set in onAttach and cleared in onDetach; used here only for the toolbar title.
     */
    private PageNavigator host;

    // view variables
    private TextView emptyView;
    private RecyclerView recyclerView;
    private SubjectAdapter adapter;

    /**
     * Only the appended link text is clickable: with a 20-character prefix and a 12-character
     * link, the span covers 20 to 32.
     */
    private void setupEmptyText() {
        String prefixText = getString(R.string.keine_faecher_satz);
        String linkText = getString(R.string.fach_hinzufuegen);
        SpannableStringBuilder builder = new SpannableStringBuilder(prefixText);
        builder.append(linkText);

        builder.setSpan(new CreateFachSpan(), builder.length() - linkText.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the span
        // would not react.
        emptyView.setMovementMethod(LinkMovementMethod.getInstance());
        emptyView.setText(builder);
    }

    /**
     * Exactly one of the list and the empty text is visible, chosen by the adapter's subject
     * count.
     */
    private void updateEmptyState() {
        if (adapter.getSubjectCount() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_fach_list, container, false);
        recyclerView = (RecyclerView) result.findViewById(R.id.fach_rv);
        emptyView = (TextView) result.findViewById(R.id.fach_empty_textView);
        return result;
    }

    /**
     * Change callbacks can arrive before onActivityCreated creates the adapter, hence the null checks.
     */
    @Override
    public void update(int oldIndex, int newIndex, Fach v) {
        if (adapter != null)
            adapter.moveItem(oldIndex, newIndex);
        // Runs whether or not the adapter exists, unlike the row move above.
        StartNotificationServiceReceiver.start(getActivity().getApplicationContext());
    }

    @Override
    public void add(int index, Fach v) {
        // Adding does not restart the notification service, unlike update, remove and
        // setAllSubjects.
        if (adapter != null) {
            adapter.insertItem(index);
            updateEmptyState();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listening starts on attach, before any view or adapter exists; the null checks in the
        // callbacks cover that gap.
        DatabaseAccess.addSubjectListener(this);

        if (context instanceof PageNavigator) {
            host = (PageNavigator) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PageNavigator");
        }
    }

    @Override
    public void remove(int index, Fach v) {
        if (adapter != null) {
            adapter.removeItem(index);
            updateEmptyState();
        }
        StartNotificationServiceReceiver.start(getActivity().getApplicationContext());
    }

    @Override
    public void setAllSubjects(ArrayList<Fach> list) {
        if (adapter != null) {
            adapter.setSubjects(list);
            updateEmptyState();
        }
        StartNotificationServiceReceiver.start(getActivity().getApplicationContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DatabaseAccess.removeSubjectListener(this);
        host = null;
    }

    /**
     * Uses the views found in onCreateView and the host set in onAttach.
     * updateEmptyState needs the adapter, so it must run after the adapter is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupEmptyText();

        Log.i("RecyclerView", "Adapter created");
        // The adapter starts from the current subject list; later changes arrive through the
        // listener callbacks.
        adapter = new SubjectAdapter(DatabaseAccess.getSubjects(), new FachClickListener());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(recyclerView.getContext()));
        // The visibility is set from the new adapter before it is attached to the list.
        updateEmptyState();
        recyclerView.setAdapter(adapter);

        // host was set in onAttach, which runs before this method.
        host.setToolbarTitle(getString(R.string.faecher));
    }

    private class CreateFachSpan extends ClickableSpan {
        @Override
        public void onClick(View textView) {
            // Opens the creation screen without extras, unlike the edit path in the detail screen,
            // which passes "edit" and "id".
            Intent intent = new Intent(getActivity(), CreateFachActivity.class);
            startActivity(intent);
        }
    }

    private class FachClickListener implements SubjectAdapter.OnSubjectClickListener {
        @Override
        public void onSubjectClick(Fach fach) {
            Intent intent = new Intent(getActivity(), DetailFachActivity.class);
            // Only the id is passed; DetailFachActivity looks the subject up itself.
            intent.putExtra("id", fach.getId());
            startActivity(intent);
        }
    }
}
