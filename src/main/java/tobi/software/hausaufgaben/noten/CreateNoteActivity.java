/*
 * Runs the form for creating a grade or editing an existing one: the user picks a subject, date,
 * grade type, grade value and weight, and the result is written through DatabaseAccess. Choosing a
 * subject, unless the date was picked by hand, moves the date to that subject's next lesson, and
 * the arrow buttons step from lesson to lesson, carrying the alternating-week half along with each
 * lookup. The changed flag, set by every field update and cleared after the initial values are
 * loaded, decides whether leaving asks to save or discard. Intent extras choose between edit and
 * create mode and can preset or lock the subject and date.
 */
package tobi.software.hausaufgaben.noten;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import eltos.simpledialogfragment.list.CustomListDialog;
import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.customUiElements.ListPickerDialog;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.CreateFachActivity;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class CreateNoteActivity extends BaseActivity implements eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener {

    private Fach subject;
    /**
     * Half of the alternating-week cycle, passed to every lesson-date lookup and replaced by the
     * half that the lookup returns.
     */
    private int weekHalf;
    /**
     * weightEdited stops the grade type from overwriting a weight the user typed; dateSetManually
     * stops subject changes from moving a date picked in the date picker; changed drives
     * confirmDiscard; subjectLocked disables the subject and date controls.
     */
    private boolean weightEdited, dateSetManually, editMode, changed, subjectLocked;
    private long noteId;
    private long selectedDate;
    private TextView subjectName, dateView;
    private ImageView subjectIcon;
    private EditText gradeInput, weightInput;
    /**
     * Spinner position of the grade type, saved as the note's type; it starts at 0, matching the
     * spinner's first selection.
     */
    int gradeType;

    /**
     * Fills the weight field with the default for the chosen grade type, but only while the user
     * has not typed a weight of their own.
     */
    private class GradeTypeListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The first selection, of the type the form starts with, is no change by the user.
            boolean formChanged = changed || position != gradeType;
            gradeType = position;
            if (!weightEdited) {
                // Positions 0, 1 and 2 follow the order of R.array.note_types; any other position
                // leaves the weight text as it is.
                if (gradeType == 0)
                    weightInput.setText(R.string.arbeit_default_gewichtung);
                else if (gradeType == 1)
                    weightInput.setText(R.string.test_default_gewichtung);
                else if (gradeType == 2)
                    weightInput.setText(R.string.muendlich_default_gewichtung);
                // setText fires the weight field's TextWatcher, which sets weightEdited and
                // changed to true; both are restored here so a filled-in default is neither
                // treated as user input nor as a change by itself.
                weightEdited = false;
                changed = formChanged;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }


    /**
     * Stores the date and shows it in the device locale; only manual picks set dateSetManually, so
     * lesson-based steps and defaults still let a later subject change move the date.
     */
    private void setDate(long date, boolean manually) {
        if (manually) {
            dateSetManually = true;
        }
        changed = true;
        selectedDate = date;
        SimpleDateFormat sdfmin = new SimpleDateFormat("E, d. MMMM yyyy", Locale.getDefault());
        dateView.setText(sdfmin.format(new Date(date)));
    }

    /**
     * Shows the chosen subject, or the generic subject label tinted black when it is null, and for
     * a real subject jumps to its next lesson from now unless the user fixed the date by hand.
     */
    private void setSubject(Fach subject) {
        this.subject = subject;
        changed = true;

        if (this.subject == null) {
            // mutate() gives this view its own drawable state, so tinting it does not tint other
            // views that use the same image resource.
            Drawable idrawable = DrawableCompat.wrap(subjectIcon.getDrawable().mutate());
            DrawableCompat.setTint(idrawable, Color.BLACK);
            subjectIcon.setImageDrawable(idrawable);
            subjectName.setText(getString(R.string.fach));
        } else {
            Drawable idrawable = DrawableCompat.wrap(subjectIcon.getDrawable().mutate());
            DrawableCompat.setTint(idrawable, this.subject.getColor());
            subjectIcon.setImageDrawable(idrawable);
            subjectName.setText(this.subject.getName());
            if (!dateSetManually) {
                // The lookup returns two values: index 0 is the lesson date in milliseconds and
                // index 1 is the week half of that lesson, which becomes the start for the next
                // lookup.
                long[] next = DatabaseAccess.findNextLessonDate(new Date().getTime(), this.subject, weekHalf);
                setDate(next[0], false);
                weekHalf = (int) next[1];
            }
        }
    }

    /**
     * Bounds are inclusive whichever end is best. Example with bestGrade 1 and worstGrade 6: the
     * else branch runs, so 0.5 and 6.5 are out and 1 and 6 are in. With bestGrade 15 and
     * worstGrade 0, the first branch rejects 16 and -1.
     */
    private boolean isGradeOutOfRange(float grade) {
        boolean outOfRange = false;
        // The grade scale may run in either direction
        if (AppPreferences.bestGrade > AppPreferences.worstGrade) {
            if (grade > AppPreferences.bestGrade || grade < AppPreferences.worstGrade)
                outOfRange = true;
        } else {
            if (grade < AppPreferences.bestGrade || grade > AppPreferences.worstGrade)
                outOfRange = true;
        }
        return outOfRange;
    }

    private void setupGradeTypeSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.gradeTypeSpinner);
        // The spinner entries come from the same note_types array that Note.typeName reads, so a
        // position is also a stored type value.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.note_types));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The listener is attached before the adapter and the selection are set, so the first
        // selection also reaches GradeTypeListener and fills in the default weight.
        spinner.setOnItemSelectedListener(new GradeTypeListener());
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(0);
    }

    /**
     * Opens the subject picker unless the subject is locked. Picking a row returns BUTTON_POSITIVE
     * with the subject id, and the negative button returns BUTTON_NEGATIVE; both are handled in
     * onResult under the tag "fach_dialog".
     */
    private void showSubjectDialog() {
        if (!subjectLocked) {
            ListPickerDialog dialog = ListPickerDialog.newInstance()
                    .title(getString(R.string.waehle_fach))
                    .choiceMode(CustomListDialog.SINGLE_CHOICE_DIRECT)
                    .filterable(AppPreferences.gradesFilter)
                    .setSubjectList(DatabaseAccess.getSubjects())
                    .neut()
                    .neg(getString(R.string.fach_hinzufuegen));
            dialog.show(this, "fach_dialog");
        }
    }

    /**
     * Opens a date picker set to the current selection; a picked date counts as manual, so later
     * subject changes keep it.
     */
    private void showDatePicker() {
        if (!subjectLocked) {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(selectedDate);
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The calendar starts at the current moment and only year, month and day are
                    // replaced, so the stored value keeps the current time of day.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    setDate(cal.getTimeInMillis(), true);
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }


    /**
     * Without a subject, steps one calendar day forward (adding to DAY_OF_WEEK moves by days).
     * With a subject, jumps to that subject's next lesson after the shown date and takes over the
     * returned week half.
     */
    private void nextDate() {
        if (subject == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(selectedDate);
            cal.add(Calendar.DAY_OF_WEEK, 1);
            setDate(cal.getTimeInMillis(), false);
        } else {
            long[] next = DatabaseAccess.findNextLessonDate(selectedDate, subject, weekHalf);
            setDate(next[0], false);
            weekHalf = (int) next[1];
        }
    }

    /**
     * Mirrors nextDate: one day back without a subject, otherwise the subject's previous lesson
     * before the shown date.
     */
    private void previousDate() {
        if (subject == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(selectedDate);
            cal.add(Calendar.DAY_OF_WEEK, -1);
            setDate(cal.getTimeInMillis(), false);
        } else {
            long[] previous = DatabaseAccess.findPreviousLessonDate(selectedDate, subject, weekHalf);
            setDate(previous[0], false);
            weekHalf = (int) previous[1];
        }
    }

    /**
     * Handles both dialogs this activity shows. In the subject dialog, negative starts
     * CreateFachActivity with request code 1, whose result arrives in onActivityResult. In the
     * discard dialog, positive runs saveNote, which only closes the form if validation passes, and
     * negative closes it without saving. The neutral button in either dialog does nothing.
     */
    @Override
    public boolean onResult(String dialogTag, int which, Bundle extras) {
        if (dialogTag.equals("fach_dialog")) {
            if (which == BUTTON_POSITIVE) {
                setSubject(DatabaseAccess.getSubject(extras.getLong(CustomListDialog.SELECTED_SINGLE_ID)));
            } else if (which == BUTTON_NEGATIVE) {
                Intent intent = new Intent(this, CreateFachActivity.class);
                startActivityForResult(intent, 1);
            }
        } else if (dialogTag.equals("discard_dialog")) {
            if (which == BUTTON_POSITIVE) {
                saveNote();
            } else if (which == BUTTON_NEGATIVE) {
                finish();
            }
        }
        return false;
    }

    /**
     * Defaults for a new grade: subject from the "fach" extra and date from the "datum" extra,
     * where a missing extra reads as -1 and means no subject or today.
     */
    void loadInitialValues() {
        weekHalf = AppPreferences.alternatingWeek;
        long fachId = getIntent().getLongExtra("fach", -1);
        if (fachId >= 0) {
            setSubject(DatabaseAccess.getSubject(fachId));
        } else {
            setSubject(null);
        }
        // The date applied here replaces any lesson date that setSubject chose above; weekHalf
        // keeps whatever value setSubject stored.
        long date = getIntent().getLongExtra("datum", -1);
        if (date >= 0) {
            setDate(date, false);
        } else {
            setDate(new Date().getTime(), false);
        }
        // setSubject and setDate both set changed, so the flags are cleared last to start with an
        // unchanged form.
        changed = false;
        weightEdited = false;
    }

    /**
     * Closes at once when nothing changed; otherwise asks whether to save or discard, and the
     * answer arrives in onResult under the tag "discard_dialog".
     */
    void confirmDiscard() {
        if (!changed)
            finish();
        else
            eltos.simpledialogfragment.SimpleDialog.build()
                    .title(R.string.aenderungen_verwerfen)
                    .msg(R.string.note_speichern_oder_verwerfen)
                    .pos(R.string.speichern)
                    .neg(R.string.verwerfen)
                    .neut()
                    .show(this, "discard_dialog");
    }

    /**
     * Checks in order: subject chosen, grade filled in, weight filled in. The first problem found
     * is shown as a snackbar and nothing is saved. After that the numbers are parsed and
     * range-checked, and only then is the grade written and the activity closed.
     */
    void saveNote() {
        if (subject == null)
            Snackbar.make(findViewById(R.id.create_note_coordinator), getString(R.string.musst_fach_waehlen), Snackbar.LENGTH_SHORT).show();
        else if (gradeInput.getText().toString() == null || gradeInput.getText().toString().length() == 0)
            Snackbar.make(findViewById(R.id.create_note_coordinator), R.string.musst_note_eingeben, Snackbar.LENGTH_SHORT).show();
        else if (weightInput.getText().toString() == null || weightInput.getText().toString().length() == 0)
            Snackbar.make(findViewById(R.id.create_note_coordinator), R.string.musst_gewichtung_eingeben, Snackbar.LENGTH_SHORT).show();
        else {
            float grade;
            int weight;
            try {
                // Spaces and line breaks are removed before parsing, so " 2.5" gives 2.5 and "1 0"
                // gives a weight of 10. A comma decimal such as "2,5" throws, which leads to the
                // format toast.
                grade = Float.parseFloat(gradeInput.getText().toString().replace(" ", "").replace("\n", ""));
                weight = Integer.parseInt(weightInput.getText().toString().replace(" ", "").replace("\n", ""));
            } catch (Exception e) {
                Toast.makeText(this, R.string.falsches_noten_gewichtungs_format, Toast.LENGTH_SHORT).show();
                Log.i("CreateNote", e.getMessage());
                return;
            }
            if (isGradeOutOfRange(grade)) {
                Toast.makeText(this, R.string.ungueltige_note, Toast.LENGTH_SHORT).show();
            } else {
                // Edit mode updates the existing row and returns RESULT_OK without data. Create
                // mode returns the new row id in the "result_noteId" extra.
                if (editMode) {
                    DatabaseAccess.updateGrade(noteId, grade, subject.getId(), gradeType, selectedDate, weight);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    long id = DatabaseAccess.addGrade(grade, subject.getId(), gradeType, selectedDate, weight);
                    Intent intent = new Intent();
                    intent.putExtra("result_noteId", id);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Request code 1 is the CreateFachActivity started from the subject dialog; the new subject
     * comes back as "fach_callback_id" and is selected right away.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    setSubject(DatabaseAccess.getSubjectById(data.getLongExtra("fach_callback_id", -1)));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * The order matters. Views and listeners are wired first, then the spinner is set up, then
     * subjectLocked is read before any values are loaded, and the locked look is applied last.
     * Edit mode loads the stored note through the "id" extra and falls back to create-mode
     * defaults when no note is found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_note);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_cancel));

        subjectIcon = (ImageView) findViewById(R.id.gradesFragNListSubjectIcon);
        subjectName = (TextView) findViewById(R.id.gradesFragNListTextView);
        gradeInput = (EditText) findViewById(R.id.noteEditField);
        weightInput = (EditText) findViewById(R.id.gradeWeightField);
        dateView = (TextView) findViewById(R.id.date);
        findViewById(R.id.gradesFragNTitleRelContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubjectDialog();
            }
        });
        gradeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changed = true;
            }
        });
        weightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changed = true;
                weightEdited = true;
            }
        });
        findViewById(R.id.gradesFragNTitleRelContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubjectDialog();
            }
        });
        findViewById(R.id.createNoteDateRelCont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        findViewById(R.id.dateBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousDate();
            }
        });
        findViewById(R.id.dateForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextDate();
            }
        });

        setupGradeTypeSpinner();
        subjectLocked = getIntent().getBooleanExtra("fach_locked", false);

        editMode = getIntent().getBooleanExtra("edit", false);
        if (editMode) {
            getSupportActionBar().setTitle(R.string.title_activity_create_note_edit);
            noteId = getIntent().getLongExtra("id", 0);
            Note note = DatabaseAccess.getGradeById(noteId);
            if (note != null) {
                ((Spinner) findViewById(R.id.gradeTypeSpinner)).setSelection(note.getType());
                setSubject(note.getSubject());
                setDate(note.getDate(), false);
                Calendar noteDay = Calendar.getInstance();
                noteDay.setTimeInMillis(note.getDate());
                // Derives the note's week half from today's half. With alternating weeks enabled
                // and an odd number of weeks between today and the note, the half flips. Example:
                // alternatingWeek 1 and a note one week away gives (1+1)%2 = 0; two weeks away
                // keeps 1.
                weekHalf = (AppPreferences.alternatingWeekEnabled && MainActivity.weeksBetween(Calendar.getInstance(), noteDay) % 2 != 0) ? (AppPreferences.alternatingWeek + 1) % 2 : AppPreferences.alternatingWeek;
                gradeInput.setText(String.valueOf(note.getGrade()));
                // Setting the weight marks weightEdited, so the spinner listener will not replace
                // the stored weight with a type default.
                weightInput.setText(String.valueOf(note.getWeight()));
                // The field setters above all set changed, so it is cleared to treat the loaded
                // note as unchanged.
                changed = false;
            } else {
                loadInitialValues();
            }
        } else {
            loadInitialValues();
        }

        // The click handlers stay attached, but showSubjectDialog and showDatePicker return early
        // while the subject is locked. Here the backgrounds are removed and the arrows disabled,
        // so nothing looks clickable.
        if (subjectLocked) {
            findViewById(R.id.gradesFragNTitleRelContainer).setBackground(null);
            findViewById(R.id.createNoteDateRelCont).setBackground(null);
            findViewById(R.id.dateBack).setEnabled(false);
            findViewById(R.id.dateForward).setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_note, menu);
        return true;
    }

    /**
     * Save runs the validating saveNote. The toolbar's home button, shown with a cancel icon, goes
     * through the same confirmDiscard as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save_note:
                saveNote();
                break;
            case android.R.id.home:
                confirmDiscard();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }
}
