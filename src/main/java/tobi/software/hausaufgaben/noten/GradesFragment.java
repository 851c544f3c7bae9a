/*
 * Shows the grade list for a chosen date-range group, with an average bar and a clickable
 * empty-state hint. onAttach registers the fragment for grade and preference callbacks,
 * onCreateView binds the views, and onActivityCreated builds the adapter, loads the groups and
 * wires the buttons. Choosing an item in the spinner stores its index in
 * AppPreferences.currentGradeGroup and sets selectedGroup, which getFilteredNotes and
 * updateAverages then read. Grade and preference callbacks rebuild the list the same way. Dialogs
 * opened here report back through onResult, which tells them apart by tag.
 */
package tobi.software.hausaufgaben.noten;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brandongogetap.stickyheaders.StickyLayoutManager;

import eltos.simpledialogfragment.SimpleDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.arbeiten.DetailArbeitActivity;
import tobi.software.hausaufgaben.customUiElements.GradeChartDialog;
import tobi.software.hausaufgaben.customUiElements.NotenGroupDialog;
import tobi.software.hausaufgaben.database.ChangeListeners;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.DetailFachActivity;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.PageNavigator;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.preferences.PreferenceListener;

public class GradesFragment extends Fragment implements SimpleDialog.OnDialogResultListener, ChangeListeners.GradeListener, PreferenceListener {
  private PageNavigator host;
  private RecyclerView recyclerView;
  private NoteAdapter adapter;
  private FrameLayout listContainer;
  private FrameLayout averageContainer;
  private TextView emptyText;
  private TextView averageText, subjectAverageText, totalAverageText;
  private Spinner groupSpinner;
  private ImageView editGroupButton, addGroupButton;
  private NoteGroup selectedGroup;
  private ArrayAdapter<NoteGroup> groupAdapter;

  /**
   * The note id travels in the dialog extras under "note_id" and is read back in onResult under
   * the tag "note_delete_dialog".
   */
  private void showDeleteNoteDialog(final long id) {
    Bundle data = new Bundle();
    data.putLong("note_id", id);
    SimpleDialog.build().title(R.string.note_loeschen).msg(R.string.wollen_sie_diese_note_wirklich_loeschen).pos
        (R.string.loeschen).neut().extra(data).show(this, "note_delete_dialog");
  }

  /**
   * The clickable span covers only the appended postfix. For example, a 20-character prefix and a
   * 15-character postfix give a span from 20 to 35. The LinkMovementMethod is needed for taps to
   * reach the span at all.
   */
  private void setupEmptyText() {
    String prefix = getString(R.string.keine_noten_satz);
    String postfix = getString(R.string.note_hinzufuegen);
    SpannableStringBuilder ssb = new SpannableStringBuilder(prefix);
    ssb.append(postfix);
    ssb.setSpan(new CreateNoteSpan(), ssb.length() - postfix.length(), ssb.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    emptyText.setMovementMethod(LinkMovementMethod.getInstance());
    emptyText.setText(ssb);
  }

  /**
   * Puts the "all grades" pseudo-group at index 0, so a stored index of 0 always means all grades.
   * A stored index past the end, for example after a group was deleted, is reset to 0. If the
   * database returns null, the spinner keeps its old adapter.
   */
  private void loadGroups() {
    ArrayList<NoteGroup> groups = DatabaseAccess.getNoteGroups();
    if (groups != null) {
      groups.add(0, new NoteGroup(getResources()));
      if (AppPreferences.currentGradeGroup >= groups.size()) {
        AppPreferences.setCurrentGradeGroup(0);
      }
      groupAdapter =
              new ArrayAdapter<NoteGroup>(getActivity(), R.layout.spinner_textview, groups);
      groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      groupSpinner.setAdapter(groupAdapter);
      // The listener is what sets selectedGroup and fills the adapter, so a restored selection
      // takes the same path as a user choice.
      groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          AppPreferences.setCurrentGradeGroup(i);
          selectedGroup = groupAdapter.getItem(i);
          adapter.setItems(getFilteredNotes());
          updateEmptyState();
          updateAverages();

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });
      groupSpinner.setSelection(AppPreferences.currentGradeGroup);
    }
  }

  /**
   * selectedGroup must be set before this runs. For a real group, only Note items whose date lies
   * in the group's range are kept. With the header preference on, one SubjectItem is added per
   * distinct subject among the kept notes, and the sort then orders headers and notes by the
   * ListItem comparison.
   */
  private ArrayList<NoteAdapter.ListItem> getFilteredNotes() {
    ArrayList<NoteAdapter.ListItem> items = new ArrayList<NoteAdapter.ListItem>();
    items.addAll(DatabaseAccess.getGrades());
    if (!selectedGroup.isAllGroups()) {
      ArrayList<NoteAdapter.ListItem> old = items;
      items = new ArrayList<NoteAdapter.ListItem>();
      for (NoteAdapter.ListItem li : old) {
        if (li instanceof Note) {
          if (selectedGroup.containsDate(((Note) li).getDate())) {
            items.add(li);
          }
        }
      }
    }
    if (!AppPreferences.gradesHeader) {
      Collections.sort(items);
    } else {
      // Removes duplicates by subject id. Notes in subjects 3, 3 and 7 give ids [3, 7], so there
      // are two headers.
      ArrayList<Long> subjectIds = new ArrayList<Long>();
      for (NoteAdapter.ListItem li : items) {
        if (li instanceof Note) {
          if (!subjectIds.contains(((Note) li).getSubject().getId())) {
            subjectIds.add(((Note) li).getSubject().getId());
          }
        }
      }
      for (Long id : subjectIds) {
        items.add(new SubjectItem(DatabaseAccess.getSubjectById(id), selectedGroup));
      }
      Collections.sort(items);
    }
    return items;
  }

  /**
   * Index 0 of the averages array is shown with the average prefix, and indexes 1 and 2 are shown
   * plain. NaN means there is nothing to average and shows the "no grade" text instead. "%.02f"
   * rounds to two decimals, so 2.456 becomes 2.46, with a locale-specific decimal mark. The "all"
   * group passes -1 for both dates.
   */
  private void updateAverages() {
    float[] averages;
    if (selectedGroup != null) {
      averages = DatabaseAccess.calculateAverages(selectedGroup.getStartDate(),
              selectedGroup.getEndDate());
    } else {
      averages = DatabaseAccess.getAllAverages();
    }
    if (Float.isNaN(averages[0])) {
      averageText.setText(String.format(Locale.getDefault(), "%s%s",
              getString(R.string.durchschnitt_zeichen),
              getString(R.string.kein_note_schraegstrich)));
    } else {
      averageText.setText(
          String.format(Locale.getDefault(), "%s%.02f", getString(R.string.durchschnitt_zeichen),
              averages[0]));
    }
    if (Float.isNaN(averages[1])) {
      subjectAverageText.setText(getString(R.string.kein_note_schraegstrich));
    } else {
      subjectAverageText.setText(String.format(Locale.getDefault(), "%.02f", averages[1]));
    }
    if (Float.isNaN(averages[2])) {
      totalAverageText.setText(getString(R.string.kein_note_schraegstrich));
    } else {
      totalAverageText.setText(String.format(Locale.getDefault(), "%.02f", averages[2]));
    }
  }

  private void showAverageDialog() {
    GradeChartDialog dialog = GradeChartDialog.newInstance();
    dialog.pos(R.string.schliessen).title(R.string.noten_durchschnitt).show(this);
  }

  /**
   * The "all grades" pseudo-group has no database row, so the edit dialog opens only for real
   * groups.
   */
  private void showEditGroupDialog() {
    if (!selectedGroup.isAllGroups()) {
      NotenGroupDialog.newInstance().pos(R.string.bearbeiten).neg(R.string.loeschen)
              .setEditGroup(selectedGroup).show(this, "noten_gruppe_dialog");
    }
  }

  private void showCreateGroupDialog() {
    NotenGroupDialog.newInstance().pos(R.string.erstellen).show(this, "noten_gruppe_dialog");
  }

  /**
   * countNotes is the test here, and its result decides whether the list and average section show.
   * When it is zero, both are hidden together with the empty hint's opposite; the average
   * section's own preference is consulted only when there are notes.
   */
  private void updateEmptyState() {
    if (adapter.countNotes() > 0) {
      emptyText.setVisibility(View.GONE);
      listContainer.setVisibility(View.VISIBLE);
      updateAverageVisibility();
    } else {
      emptyText.setVisibility(View.VISIBLE);
      listContainer.setVisibility(View.GONE);
      averageContainer.setVisibility(View.GONE);
    }
  }

  private void updateAverageVisibility() {
    if (AppPreferences.gradesAverageSection) {
      averageContainer.setVisibility(View.VISIBLE);
    } else {
      averageContainer.setVisibility(View.GONE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only binds views here. Everything that needs the activity or the adapter waits until
    // onActivityCreated.
    View v = inflater.inflate(R.layout.fragment_table_grades, container, false);
    recyclerView = v.findViewById(R.id.list);
    listContainer = v.findViewById(R.id.grades_container);
    averageContainer = v.findViewById(R.id.average_container);
    emptyText = v.findViewById(R.id.grades_empty_text);
    averageText = v.findViewById(R.id.average);
    subjectAverageText = v.findViewById(R.id.subjectAverage);
    totalAverageText = v.findViewById(R.id.totalAverage);
    groupSpinner = v.findViewById(R.id.noten_gruppe);
    editGroupButton = v.findViewById(R.id.light_button_edit);
    addGroupButton = v.findViewById(R.id.light_button_add);
    return v;
  }

  @Override
  public void clear() {
    loadGroups();
  }

  /**
   * A grade-system change only rebuilds the list, leaving the empty state and the averages
   * untouched.
   */
  @Override
  public void onGradeSystemChanged(float min, float max) {
    if (adapter != null) {
      adapter.setItems(getFilteredNotes());
    }
  }

  @Override
  public void update(int index, int position, Note item) {
    if (adapter != null) {
      adapter.setItems(getFilteredNotes());
      updateEmptyState();
      updateAverages();
    }
  }

  @Override
  public void add(int index, Note item) {
    if (adapter != null) {
      adapter.setItems(getFilteredNotes());
      updateEmptyState();
      updateAverages();
    }
  }

  @Override
  public void setAll(ArrayList<Note> items) {
    if (adapter != null) {
      adapter.setItems(getFilteredNotes());
      updateEmptyState();
      updateAverages();
    }
  }

  @Override
  public void onAttach(Context context) {
    // Listeners registered here are removed in onDetach. The host activity must implement
    // PageNavigator, or attaching fails with a RuntimeException.
    super.onAttach(context);
    DatabaseAccess.addGradeListener(this);
    AppPreferences.addListener(this);
    if (context instanceof PageNavigator) {
      host = (PageNavigator) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement PageNavigator");
    }
  }

  @Override
  public boolean onResult(String tag, int which, Bundle extras) {
    if (tag.equals("noten_detail_dialog")) {
      long id = extras.getLong("note_id", -1);
      Note n = DatabaseAccess.getGradeById(id);
      if (n != null) {
        // In the note detail dialog, -10 means edit and -11 means delete. The negative button
        // opens the first test linked to the grade. When tests are linked, the subject is locked
        // in the editor.
        if (which == -10) {
          Intent i = new Intent(getActivity(), CreateNoteActivity.class);
          if (DatabaseAccess.getTestsForGrade(n).size() > 0) {
            i.putExtra("fach_locked", true);
          }
          i.putExtra("edit", true);
          i.putExtra("id", n.getNoteId());
          startActivity(i);
        } else if (which == -11) {
          showDeleteNoteDialog(id);
        } else if (which == BUTTON_NEGATIVE) {
          ArrayList<Arbeit> arbeiten = DatabaseAccess.getTestsForGrade(n);
          if (!arbeiten.isEmpty()) {
            Intent intent = new Intent(getActivity(), DetailArbeitActivity.class);
            intent.putExtra("id", arbeiten.get(0).getId());
            startActivity(intent);
          }
        }
      }
    }
    if (tag.equals("note_delete_dialog")) {
      if (which == BUTTON_POSITIVE) {
        DatabaseAccess.removeGradeById(extras.getLong("note_id", -1));
      }
    }
    // A positive result needs both dates above 0 and end no earlier than start, so a one-day group
    // with start equal to end is accepted. An id of 0 or more edits a group, and -1 creates one.
    // Deleting moves the stored index back one so the spinner lands on the previous entry, and
    // loadGroups clamps it if needed.
    if (tag.equals("noten_gruppe_dialog")) {
      long id = extras.getLong("notenGruppernDialog.ID", -1);
      if (which == BUTTON_POSITIVE) {
        String name = extras.getString("notenGruppernDialog.Name", "");
        long start = extras.getLong("notenGruppernDialog.StartDate", -1);
        long end = extras.getLong("notenGruppernDialog.EndDate", -1);
        if (start > 0 && end > 0 && end >= start) {
          if (id >= 0) {
            DatabaseAccess.updateNoteGroup(id, name, start, end);
          } else {
            DatabaseAccess.addNoteGroup(name, start, end);
          }
          loadGroups();
        } else {
          Toast.makeText(getActivity(), R.string.ungueltige_eingabe, Toast.LENGTH_SHORT).show();
        }
      } else if (which == BUTTON_NEGATIVE) {
        if (id >= 0) {
          DatabaseAccess.removeNoteGroup(id);
          AppPreferences.setCurrentGradeGroup(AppPreferences.currentGradeGroup - 1);
          loadGroups();
        }
      }
    }
    // Returns false in every case.
    return false;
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
  public void onAlternatingWeekChanged() {

  }

  @Override
  public void onTimetableChanged() {

  }

  @Override
  public void onHolidaysChanged() {

  }

  @Override
  public void onGradesChanged() {
    if (adapter != null) {
      adapter.setItems(getFilteredNotes());
      updateAverageVisibility();
    }
  }

  @Override
  public void onGeneralChanged() {

  }

  @Override
  public void remove(int index, Note item) {
    if (adapter != null) {
      adapter.setItems(getFilteredNotes());
      updateEmptyState();
      updateAverages();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    DatabaseAccess.removeGradeListener(this);
    AppPreferences.removeListener(this);
    host = null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The adapter must exist before loadGroups, because the spinner listener calls
    // adapter.setItems. StickyLayoutManager is given the adapter so it can find the header rows.
    setupEmptyText();
    Log.i("RecyclerView", "Adapter created");
    adapter = new NoteAdapter(new ArrayList<NoteAdapter.ListItem>(0), new GradeClickListener(),
            getResources());
    StickyLayoutManager layoutManager = new StickyLayoutManager(recyclerView.getContext(), adapter);
    layoutManager.elevateHeaders(true);
    recyclerView.setLayoutManager(layoutManager);
    loadGroups();
    averageContainer.setOnClickListener(view -> showAverageDialog());
    editGroupButton.setOnClickListener(view -> showEditGroupDialog());
    addGroupButton.setOnClickListener(view -> showCreateGroupDialog());
    updateEmptyState();
    updateAverages();
    recyclerView.setAdapter(adapter);
    host.setToolbarTitle(getString(R.string.noten));
  }

  /**
   * A subject click opens the subject detail screen by id. A note click opens the note's own
   * dialog tagged "noten_detail_dialog", whose result onResult handles.
   */
  private class GradeClickListener implements NoteAdapter.NoteListener {
    @Override
    public void onSubjectClicked(Fach f) {
      Intent i = new Intent(GradesFragment.this.getActivity(), DetailFachActivity.class);
      i.putExtra("id", f.getId());
      startActivity(i);
    }

    @Override
    public void onNoteClicked(Note n) {
      Bundle data = new Bundle();
      data.putLong("note_id", n.getNoteId());
      n.showDialog(GradesFragment.this.getActivity(), GradesFragment.this, "noten_detail_dialog",
              true, data);
    }
  }

  /**
   * Starts CreateNoteActivity without an "edit" extra, which is the creation path, unlike the edit
   * path in onResult.
   */
  private class CreateNoteSpan extends ClickableSpan {

    @Override
    public void onClick(View widget) {
      Intent intent = new Intent(GradesFragment.this.getActivity(), CreateNoteActivity.class);
      startActivity(intent);
    }
  }
}
