/*
 * Shows one stored subject and the items tied to it, rebuilt from DatabaseAccess each time
 * updateUi runs. onCreate wires the toolbar and add button, then loadFach reads the subject id
 * from the intent and fetches the subject; updateUi then fills each card in turn and hides cards
 * that have nothing to show. The grade spinner saves its position in AppPreferences and sets
 * selectedGroup, which updateGrades uses to choose a date range. Child screens report back through
 * onActivityResult, which reloads or rebuilds the views depending on the request code.
 */
package tobi.software.hausaufgaben.faecher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eltos.simpledialogfragment.SimpleDialog;
import eltos.simpledialogfragment.list.CustomListDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.activity.ColorGradient;
import tobi.software.hausaufgaben.arbeiten.CreateArbeitActivity;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.arbeiten.DetailArbeitActivity;
import tobi.software.hausaufgaben.calendar.HomeworkAdapter;
import tobi.software.hausaufgaben.customUiElements.CircleDisplayView;
import tobi.software.hausaufgaben.customUiElements.GridDividerDecoration;
import tobi.software.hausaufgaben.customUiElements.ListPickerDialog;
import tobi.software.hausaufgaben.customUiElements.NotenGroupDialog;
import tobi.software.hausaufgaben.customUiElements.TypeDialog;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.hausaufgaben.CreateHausaufgabenActivity;
import tobi.software.hausaufgaben.hausaufgaben.DetailHausaufgabenActivity;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.noten.CreateNoteActivity;
import tobi.software.hausaufgaben.noten.NoteGroup;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.stundenplan.TimetableAdapter;
import tobi.software.hausaufgaben.stundenplan.WeekdayHeaderAdapter;

/**
 * Detail screen for one subject, looked up by the long extra "id". Shows teacher and rooms, grade
 * averages, the timetable, and the first three homeworks and tests. Dialog results all come back
 * through onResult(String, int, Bundle), keyed by dialog tag.
 */
public class DetailFachActivity extends BaseActivity implements SimpleDialog.OnDialogResultListener {
    /**
     * Read from the intent in loadFach and reused to reload the subject after editing and to query
     * its homeworks and tests.
     */
    private long fachId;
    private Fach fach;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Null until the spinner first reports a selection; from then on updateGrades averages only
     * within this group's date range.
     */
    private NoteGroup selectedGroup;
    private ArrayAdapter<NoteGroup> noteAdapter;
    /**
     * Kept as a field so the week-toggle callback passed to its own constructor can reach the
     * adapter.
     */
    private TimetableAdapter timetableAdapter;
    /**
     * Tracks which timetable view is visible; the expand button flips it through setExpanded.
     */
    private boolean expanded = false;

    /**
     * Swaps between the compact grid and the full lesson list, so exactly one of the two is
     * visible after each call. Expanded shows the lesson list with the collapse icon and the
     * "less" label; collapsed shows the weekday grid with the expand icon and "more".
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (this.expanded) {
            findViewById(R.id.fach_timetable_grid).setVisibility(View.GONE);
            findViewById(R.id.fach_timetable_rv).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.fach_timetable_icon)).setImageResource(R.drawable.ic_expand_less_black_24px);
            ((TextView) findViewById(R.id.fach_timetable_text)).setText(R.string.weniger);
        } else {
            findViewById(R.id.fach_timetable_grid).setVisibility(View.VISIBLE);
            findViewById(R.id.fach_timetable_rv).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.fach_timetable_icon)).setImageResource(R.drawable.ic_expand_more_black_24px);
            ((TextView) findViewById(R.id.fach_timetable_text)).setText(R.string.mehr);
        }
    }

    /**
     * The database is initialised first because getSubject is called right after.
     */
    void loadFach() {
        DatabaseAccess.initIfNeeded(this);

        Intent intent = getIntent();
        // A missing extra yields 0, which is then looked up like any other id.
        fachId = intent.getLongExtra("id", 0);
        fach = DatabaseAccess.getSubject(fachId);

        // When no subject matches, nothing is bound and the views keep their layout state.
        if (fach != null)
            updateUi();

    }

    /**
     * Rebinds every section from the current fach, and each section queries DatabaseAccess again,
     * so repeated calls pick up changed homeworks, tests and grades.
     */
    void updateUi() {
        collapsingToolbar.setTitle(fach.getName());
        collapsingToolbar.setBackgroundColor(fach.getColor());
        collapsingToolbar.setStatusBarScrimColor(fach.getColor());
        collapsingToolbar.setContentScrimColor(fach.getColor());
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar color.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(fach.getColor());

        // Tapping the title area opens the name dialog built in copyName.
        findViewById(R.id.primitive_action).setOnClickListener(view -> copyName());

        updateInfo();
        // The spinner is set up before updateGrades runs, but on first load selectedGroup is still
        // null here, so the total average is shown until the spinner listener fires.
        setupNoteSpinner();
        updateGrades();
        setupTimetable();
        showHausaufgaben();
        showArbeiten();

        ((NestedScrollView) findViewById(R.id.fach_nestedScroll)).fullScroll(View.FOCUS_UP);
    }

    private void updateInfo() {
        String teacher = fach.getTeacher();
        String[] rooms = fach.getRooms();
        boolean showTeacher = teacher != null && !teacher.isEmpty();
        // Rooms count as present only when the first entry is non-empty, so an array like {"",
        // "B12"} hides the room row.
        boolean showRoom = rooms != null && rooms.length > 0 && rooms[0] != null && !rooms[0].isEmpty();

        // With neither teacher nor room the whole info card is hidden instead of being shown
        // empty.
        if (!showTeacher && !showRoom) {
            findViewById(R.id.fach_info_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fach_info_layout).setVisibility(View.VISIBLE);
            if (showTeacher) {
                findViewById(R.id.fach_teacher_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.fach_info_teacher)).setText(fach.getTeacher());
            } else {
                findViewById(R.id.fach_teacher_layout).setVisibility(View.GONE);
            }

            if (showRoom) {
                findViewById(R.id.fach_room_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.fach_info_room)).setText(DatabaseAccess.joinStrings(fach.getRooms(), ", "));
            } else {
                findViewById(R.id.fach_room_layout).setVisibility(View.GONE);
            }
        }
    }

    private void updateGrades() {
        // Without any grades for this subject the grade card is hidden and none of the
        // calculations below run.
        if (!DatabaseAccess.hasGrades(fach)) {
            findViewById(R.id.fach_grades_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fach_grades_layout).setVisibility(View.VISIBLE);
            final float[] average;
            // No selected group means the overall average; otherwise only grades between the
            // group's start and end dates count.
            if (selectedGroup == null)
                average = DatabaseAccess.calculateTotalAverage(fach);
            else
                average = DatabaseAccess.calculateSubjectAverages(fach, selectedGroup.getStartDate(), selectedGroup.getEndDate());

            // Fallback text and gray arc, kept when average[0] is NaN, the case the code treats as
            // no grades in range.
            String averageText = getString(R.string.kein_note_schraegstrich);
            int color = Color.GRAY; //KEINE NOTEN
            if (!Float.isNaN(average[0])) {
                // Two decimals in the device locale, e.g. 2.3333 becomes "2.33", or "2,33" under a
                // German locale.
                averageText = String.format(Locale.getDefault(), "%.02f", average[0]);
                // The arc color follows the average along the scale from ColorGradient.
                color = ColorGradient.getGradientColor(getResources(), average[0]);
            }
            CircleDisplayView progressView = (CircleDisplayView) findViewById(R.id.fach_grades_progress);
            progressView.setArcColor(color);
            // The arc is scaled between the configured best and worst grade from AppPreferences.
            progressView.setValue(average[0], AppPreferences.bestGrade, AppPreferences.worstGrade, averageText, true);

            TextView min = (TextView) findViewById(R.id.textView_fach_note_min);
            TextView max = (TextView) findViewById(R.id.textView_fach_note_max);
            // average[1] fills the min label and average[2] the max label; each falls back to the
            // no-grade text on its own when NaN.
            if (Float.isNaN(average[1]))
                min.setText(R.string.kein_note_schraegstrich);
            else
                min.setText(String.format(Locale.getDefault(), "%.02f", average[1]));
            if (Float.isNaN(average[2]))
                max.setText(R.string.kein_note_schraegstrich);
            else
                max.setText(String.format(Locale.getDefault(), "%.02f", average[2]));

            // This does nothing until the spinner has selected a group, because selectedGroup is
            // still null before that.
            findViewById(R.id.fach_grades_more).setOnClickListener(v -> {
                if (selectedGroup == null)
                    return;
                // Lists this subject's grades within the selected group's dates, for viewing only
                // since the choice mode is NO_CHOICE.
                ListPickerDialog.newInstance()
                        .title(R.string.noten)
                        .choiceMode(CustomListDialog.NO_CHOICE)
                        .setNoteList(DatabaseAccess.getGradesInRange(fach.getId(), selectedGroup.getStartDate(), selectedGroup.getEndDate()))
                        .emptyText(R.string.schliessen).show(this);
            });
        }
    }

    private void setupNoteSpinner() {
        Spinner gradeSpinner = (Spinner) findViewById(R.id.fach_grades_spinner);
        // A null result returns early, leaving the spinner without an adapter and selectedGroup
        // null.
        ArrayList<NoteGroup> notes = DatabaseAccess.getNoteGroups();
        if (notes == null)
            return;
        // Position 0 always holds the group built from resources, so a saved index of 0 stays
        // valid even when no groups are stored.
        notes.add(0, new NoteGroup(getResources()));

        // Resets a saved position that no longer exists: saved 3 with two stored groups gives
        // three entries, and 3 >= 3 sets it back to 0.
        if (AppPreferences.currentGradeGroup >= notes.size())
            AppPreferences.setCurrentGradeGroup(0);

        noteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, notes);
        noteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(noteAdapter);
        // selectedGroup is only assigned inside this listener. It is therefore registered before
        // the saved selection is restored.
        gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Persists the choice so the next visit to any subject restores the same group.
                AppPreferences.setCurrentGradeGroup(position);
                selectedGroup = noteAdapter.getItem(position);
                // Only the grade section is rebuilt for the new range.
                updateGrades();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        gradeSpinner.setSelection(AppPreferences.currentGradeGroup);

        findViewById(R.id.button_gewichtung_anpassen).setOnClickListener(view -> {
            // The button does nothing while the all-groups entry is selected; only a real group is
            // handed to NotenGroupDialog for editing.
            if (selectedGroup.isAllGroups())
                return;

            NotenGroupDialog dialog = NotenGroupDialog.newInstance();
            dialog.pos(R.string.schliessen).setEditGroup(selectedGroup).show(this);
        });
    }

    private void setupTimetable() {
        // The whole timetable card is hidden when this subject is not in the timetable.
        if (!DatabaseAccess.isSubjectInTimetable(fach)) {
            findViewById(R.id.fach_cv_timetable).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fach_cv_timetable).setVisibility(View.VISIBLE);

            // Every rebuild starts collapsed, so a refresh after a child screen resets an expanded
            // view.
            setExpanded(false);
            setupLessonGrid();
            setupScheduleGrid();

            // The listener is replaced on each rebuild, so repeated updateUi calls don't stack
            // toggles.
            findViewById(R.id.fach_timetable_expand_button).setOnClickListener(v -> {
                setExpanded(!expanded);
            });
        }
    }

    /**
     * Fills the compact view with a six-column grid driven by WeekdayHeaderAdapter for this
     * subject.
     */
    private void setupScheduleGrid() {
        RecyclerView scheduleRecyclerView = (RecyclerView) findViewById(R.id.fach_timetable_grid);

        WeekdayHeaderAdapter weekdayHeaderAdapter = new WeekdayHeaderAdapter(fach);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(scheduleRecyclerView.getContext(), 6);
        scheduleRecyclerView.setLayoutManager(gridLayoutManager);
        scheduleRecyclerView.setAdapter(weekdayHeaderAdapter);
    }

    private void setupLessonGrid() {
        RecyclerView lessonRecyclerview = (RecyclerView) findViewById(R.id.fach_timetable_rv);

        // The adapter gets the whole timetable and lesson times plus this subject's id; slot and
        // lesson taps are ignored here and only the week toggle is handled.
        timetableAdapter = new TimetableAdapter(DatabaseAccess.getTimetable(), DatabaseAccess.getLessonTimes(), fach.getId(), new TimetableAdapter.TimetableCallback() {
            @Override
            public void onTimeSlotClicked(int row) {
            }

            @Override
            public void onLessonSelected(int day, int row, Fach subject) {
            }

            @Override
            public void onWeekToggleRequested() {
                timetableAdapter.toggleWeek();
            }
        });

        // With times shown each row spans 17 columns, one time cell of 2 and five day cells of 3;
        // without them, five day cells of one column each.
        final int timetableColumns = (AppPreferences.timeInTimetable ? 17 : 5);
        GridLayoutManager layoutManager = new GridLayoutManager(lessonRecyclerview.getContext(),
                timetableColumns);

        if (AppPreferences.timeInTimetable) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Every sixth item starts a row: position 0 gets 2 spans and positions 1 to 5
                    // get 3 each, giving 2 + 15 = 17, and position 6 begins the next row.
                    return (position % 6 == 0 ? 2 : 3);
                }
            });
        }

        lessonRecyclerview.setLayoutManager(layoutManager);
        final Drawable divider = ContextCompat.getDrawable(this, R.drawable.line_divider);
        final Drawable horizontalDivider = ContextCompat.getDrawable(this, R.drawable.line_divider);
        // The last argument is 6 with the time column and 5 without, the number of cells per row.
        final GridDividerDecoration dividerDecoration = new GridDividerDecoration(divider, horizontalDivider, (AppPreferences.timeInTimetable ? 1 : 0) + 5);
        // Only one decoration is ever added: the one from the previous rebuild is replaced.
        if (lessonRecyclerview.getItemDecorationCount() > 0)
            lessonRecyclerview.removeItemDecorationAt(0);
        lessonRecyclerview.addItemDecoration(dividerDecoration);
        lessonRecyclerview.setAdapter(timetableAdapter);
    }

    private void showHausaufgaben() {
        // Sorted with the items' natural order before the first three are taken.
        final ArrayList<Homework> homeworksOfSubjectList = DatabaseAccess.getHomeworksForSubject(fachId);
        if (homeworksOfSubjectList != null)
            Collections.sort(homeworksOfSubjectList);

        if (homeworksOfSubjectList == null || homeworksOfSubjectList.isEmpty()) {
            findViewById(R.id.fach_hausaufgaben_cardView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fach_hausaufgaben_cardView).setVisibility(View.VISIBLE);

            final RecyclerView hausaufgabenRecyclerView = (RecyclerView) findViewById(R.id.fach_hausaufgaben_recyclerView);
            hausaufgabenRecyclerView.setNestedScrollingEnabled(false);
            //Maximal 3 Hausaufgaben
            ArrayList<Homework> homeworks = new ArrayList<Homework>();
            // Elements are read as ListItem and only Homework instances are copied into the shown
            // list.
            for (ListItem item : homeworksOfSubjectList) {
                if (item instanceof Homework)
                    homeworks.add((Homework) item);
            }
            // Shows at most three: 5 homeworks give subList(0, 3), 2 give subList(0, 2). Tapping
            // one passes 2, the same value onActivityResult treats as a refresh code.
            final HomeworkAdapter adapter = new HomeworkAdapter(homeworks.subList(0, (homeworks.size() >= 3 ? 3 : homeworks.size())), homework -> homework.onClick(DetailFachActivity.this, DetailFachActivity.this, 2));

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(hausaufgabenRecyclerView.getContext());
            hausaufgabenRecyclerView.setLayoutManager(mLayoutManager);
            hausaufgabenRecyclerView.setAdapter(adapter);

            // The full list opens in a single-choice dialog tagged hausaufgaben_dialog, and
            // onResult opens the homework that was tapped.
            findViewById(R.id.fach_hausaufgaben_more).setOnClickListener(view -> {
                ListPickerDialog.newInstance()
                        .title(R.string.hausaufgaben)
                        .choiceMode(CustomListDialog.SINGLE_CHOICE_DIRECT)
                        .setHomeworkSubjectId(fachId)
                        .neg(R.string.schliessen).show(DetailFachActivity.this, "hausaufgaben_dialog");
            });
        }
    }

    private void showArbeiten() {
        // Sorted by natural order so the first three shown follow that order.
        final ArrayList<Arbeit> testsOfSubjectList = DatabaseAccess.getTestsForSubject(fachId);
        if (testsOfSubjectList != null)
            Collections.sort(testsOfSubjectList);

        if (testsOfSubjectList == null || testsOfSubjectList.isEmpty()) {
            findViewById(R.id.fach_arbeiten_cardView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fach_arbeiten_cardView).setVisibility(View.VISIBLE);

            final RecyclerView arbeitenRecyclerView = (RecyclerView) findViewById(R.id.fach_arbeiten_recyclerView);
            arbeitenRecyclerView.setNestedScrollingEnabled(false);
            // Same cap as for homeworks: 4 tests give subList(0, 3), 1 test gives subList(0, 1).
            final HomeworkAdapter adapter = new HomeworkAdapter(testsOfSubjectList.subList(0, (testsOfSubjectList.size() < 3 ? testsOfSubjectList.size() : 3)), homework -> homework.onClick(DetailFachActivity.this, DetailFachActivity.this, 2));

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(arbeitenRecyclerView.getContext());
            arbeitenRecyclerView.setLayoutManager(mLayoutManager);
            arbeitenRecyclerView.setAdapter(adapter);

            // Tagged arbeiten_dialog so onResult opens DetailArbeitActivity for the chosen test.
            findViewById(R.id.fach_arbeiten_more).setOnClickListener(view -> {
                ListPickerDialog.newInstance()
                        .title(R.string.arbeiten)
                        .choiceMode(CustomListDialog.SINGLE_CHOICE_DIRECT)
                        .setTestSubjectId(fachId)
                        .neg(R.string.schliessen).show(DetailFachActivity.this, "arbeiten_dialog");
            });
        }
    }

    /**
     * The name dialog's neutral button copies the name in onResult.
     */
    private void copyName() {
        if (fach != null) {
            // Tagged action_bar_dialog; onResult reacts only to this dialog's neutral button.
            SimpleDialog.build().msg(fach.getName()).pos(R.string.schliessen)
                    .neut(R.string.kopieren).show(this, "action_bar_dialog");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fach_action_bar, menu);
        return true;
    }

    /**
     * Shares the subject as plain text: getDisplayTexts supplies the name for EXTRA_SUBJECT and
     * the formatted block for EXTRA_TEXT.
     */
    private void shareFach() {
        if (fach != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String data[] = fach.getDisplayTexts(getResources());
            intent.putExtra(Intent.EXTRA_SUBJECT, data[0]);
            intent.putExtra(Intent.EXTRA_TEXT, data[1]);
            startActivity(Intent.createChooser(intent, getString(R.string.teilen_ueber)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up navigation closes this screen and returns at once without reaching the
                // superclass handler.
                finish();
                return true;

            case R.id.action_edit:
                if (fach != null) {
                    // Request code 1 makes onActivityResult reload the subject when editing
                    // returns RESULT_OK.
                    Intent intent = new Intent(this, CreateFachActivity.class);
                    intent.putExtra("edit", true);
                    intent.putExtra("id", fach.getId());
                    startActivityForResult(intent, 1);
                }
                break;

            case R.id.action_delete:
                showDeleteDialog();
                break;

            case R.id.action_share:
                shareFach();
                break;
        }

        // Edit, delete, share and unknown items break out of the switch and still reach the
        // superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onResult(String dialogTag, int which, Bundle extras) {
        // Deletion happens only on the positive button of the confirmation dialog; result code 2
        // tells the calling screen that the subject was removed.
        if(which == DialogInterface.BUTTON_POSITIVE && dialogTag.equals("confirm_dialog")) {
            if(fach != null) {
                DatabaseAccess.removeSubjectById(fach.getId());
                setResult(2);
                finish();
            }
        } else if (dialogTag.equals("action_bar_dialog") && which == DialogInterface.BUTTON_NEUTRAL) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getString(R.string.name), fach.getName());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(DetailFachActivity.this, R.string.in_zwischenablage_kopiert, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any exception from the clipboard is only logged, and the confirmation toast is
                // then not shown.
                Log.i("Clipboard ERROR", e.getMessage());
            }
        } else if (dialogTag.equals("create_dialog") && fach != null) {
            Intent intent = null;
            if(which == -12) {
                intent = new Intent(DetailFachActivity.this, CreateHausaufgabenActivity.class);
                intent.putExtra("fach", fach.getId());
            } else if(which == -13) {
                intent = new Intent(DetailFachActivity.this, CreateArbeitActivity.class);
                intent.putExtra("fach", fach.getId());
            } else if(which == -14) {
                intent = new Intent(DetailFachActivity.this, CreateNoteActivity.class);
                intent.putExtra("fach", fach.getId());
            }

            // Request code 3 makes onActivityResult rebuild the views when the creation screen
            // returns.
            if(intent != null)
                startActivityForResult(intent, 3);
        } else if (dialogTag.equals("hausaufgaben_dialog") && which == DialogInterface.BUTTON_POSITIVE) {
            // If the key is absent, Bundle.getLong yields 0.
            long id = extras.getLong(CustomListDialog.SELECTED_SINGLE_ID);

            // Request code 2 rebuilds the views once the detail screen returns.
            Intent intent = new Intent(DetailFachActivity.this, DetailHausaufgabenActivity.class);
            intent.putExtra("id", id);
            startActivityForResult(intent, 2);

        } else if (dialogTag.equals("arbeiten_dialog") && which == DialogInterface.BUTTON_POSITIVE) {
            long id = extras.getLong(CustomListDialog.SELECTED_SINGLE_ID);

            Intent intent = new Intent(DetailFachActivity.this, DetailArbeitActivity.class);
            intent.putExtra("id", id);
            startActivityForResult(intent, 2);
        }
        // Returns false for every tag and button.
        return false;
    }

    /**
     * The tag confirm_dialog ties the delete button to the removal branch in onResult.
     */
    void showDeleteDialog() {
        SimpleDialog.build().title(R.string.fach_loeschen)
                .msg(R.string.wollen_sie_dieses_fach_wirklich_loeschen).pos(R.string.loeschen).neut().show(this, "confirm_dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful edit the subject is fetched again by fachId so the edited values are
        // read back before rebinding.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            fach = DatabaseAccess.getSubject(fachId);
            if (fach != null)
                updateUi();
        }

        // Codes 2 and 3 rebuild from the existing fach whatever the resultCode, which refreshes
        // homeworks, tests and grades.
        if(requestCode == 2 || requestCode == 3) //Update Ui
            updateUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_fach);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be found before loadFach, because updateUi sets its title and colors.
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_create_dialog);
        AddButtonListener intentListener = new AddButtonListener();
        fab.setOnClickListener(intentListener);

        // Runs last so every view set up above exists when the subject is bound.
        loadFach();
    }

    /**
     * Opens the create dialog; the chosen type comes back to onResult under the tag create_dialog.
     */
    private class AddButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TypeDialog.newInstance()
                    .withCreateChoices()
                    .title(R.string.erstellen)
                    .pos(R.string.schliessen)
                    .show(DetailFachActivity.this, "create_dialog");
        }
    }
}
