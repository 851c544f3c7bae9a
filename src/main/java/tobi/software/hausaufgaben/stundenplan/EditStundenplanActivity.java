/*
 * Lets the user edit the timetable: a subject spinner and a room spinner choose what to place, and
 * tapping a grid cell stores that subject and room for the cell's day, row and shown week. Picking
 * a subject sets selectedSubject, which refreshRoomSpinner turns into a room list ending in a
 * "new" entry; picking that entry opens a form dialog whose result, through onResult, adds the
 * room in the database, reloads the subject and selects the new room. The grid is a
 * TimetableAdapter whose callbacks send week toggles, time-cell taps (start picker, then end
 * picker) and lesson taps back here. setupViews, run from onCreate, creates timetableAdapter and
 * roomSpinner, which the menu code and the listeners then use.
 */
package tobi.software.hausaufgaben.stundenplan;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.customUiElements.GridDividerDecoration;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class EditStundenplanActivity extends BaseActivity implements eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener {
    private TimetableAdapter timetableAdapter;
    /**
     * Subject written by cell taps; null is the first spinner entry ("frei"), so tapping then
     * stores a lesson without a subject.
     */
    private Fach selectedSubject;
    /**
     * Index into selectedSubject's rooms, or -1 when no room applies; set by RoomSelectionListener
     * and read when a lesson is created.
     */
    private int selectedRoomIndex;
    /**
     * Number of real rooms in the room spinner; any position at or past it is the trailing "new"
     * entry. It is -1 while no subject is chosen.
     */
    private int roomCount = -1;
    private MenuItem weekMenuItem;
    private Spinner roomSpinner;

    /**
     * Needs weekMenuItem, so it can run only after onCreateOptionsMenu; weekIndex 0 shows A and 1
     * shows B.
     */
    private void updateWeekMenuItem() {
        if (AppPreferences.alternatingWeekEnabled) {
            weekMenuItem.setTitle(timetableAdapter.getWeekIndex() == 0 ? R.string._a : R.string._b);
            weekMenuItem.setVisible(true);
        } else {
            weekMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onResult(String dialogTag, int which, Bundle extras) {
        if (dialogTag.equals("neuer_raum_dialog") && which == DialogInterface.BUTTON_POSITIVE) {
            int id;
            // The returned id is later used as the spinner position to select, so it has to be the
            // new room's index in the reloaded room array.
            id = DatabaseAccess.addRoom(selectedSubject, extras.getString("raum_key", ""));

            // The held subject is replaced with a fresh copy from the database so getRooms
            // includes the room just added.
            selectedSubject = DatabaseAccess.getSubject(selectedSubject.getId());

            refreshRoomSpinner(id);
        }
        return false;
    }

    /**
     * Rebuilds the room adapter from selectedSubject; an id of 0 or more selects that position, -1
     * keeps the adapter's default. Example: rooms "101" and "Lab" give roomCount 2 and entries
     * "101", "Lab", neu, and the spinner is enabled because 3 > 1.
     */
    void refreshRoomSpinner(int id) {
        ArrayAdapter<String> roomSpinnerAdapter;

        if (selectedSubject == null) {
            roomCount = -1;
            roomSpinnerAdapter = new ArrayAdapter<>(EditStundenplanActivity.this, android.R.layout.simple_spinner_item, new String[]{});
        } else {
            roomCount = selectedSubject.getRooms().length;

            // Rooms of the subject plus a last entry for adding a new room
            String[] roomArray = new String[roomCount + 1];
            for (int i = 0; i < selectedSubject.getRooms().length; i++) {
                roomArray[i] = selectedSubject.getRooms()[i];
            }
            roomArray[roomArray.length - 1] = getString(R.string.neu);

            roomSpinnerAdapter = new ArrayAdapter<>(EditStundenplanActivity.this, android.R.layout.simple_spinner_item, roomArray);
        }
        roomSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With no subject (0 entries) or a subject without rooms (only the "new" entry) the
        // spinner stays disabled.
        roomSpinner.setEnabled(roomSpinnerAdapter.getCount() > 1);
        roomSpinner.setAdapter(roomSpinnerAdapter);

        if (id >= 0) {
            roomSpinner.setSelection(id);
        }
    }

    /**
     * Index 0 and 1 of the parsed times are the stored start hour and minute, index 2 and 3 the
     * end hour and minute, each -1 when missing. Nothing is stored unless the end picker returns a
     * time after the start.
     */
    void showTimePickers(int row) {
        final int[] time = DatabaseAccess.parseLessonTimes(row);

        TimePickerDialog startTimePickerDialog = new TimePickerDialog(this, (timePicker, startHour, startMinute) -> {
            final int defaultLessonLength = AppPreferences.defaultLessonLength;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, startHour);
            calendar.set(Calendar.MINUTE, startMinute);
            // Calendar carries the minutes into the hour and past midnight, e.g. 23:30 + 45 gives
            // 0:15.
            calendar.add(Calendar.MINUTE, defaultLessonLength);
            // Each stored end field of 0 or more is kept, so 14:00 keeps its 0 minutes. A missing
            // one (-1) takes its value from start plus the default lesson length, e.g. 8:00 + 45.
            int endHour = time[2] >= 0 ? time[2] : calendar.get(Calendar.HOUR_OF_DAY),
                    endMinute = time[3] >= 0 ? time[3] : calendar.get(Calendar.MINUTE);

            TimePickerDialog endTimePickerDialog = new TimePickerDialog(this, (timePicker1, endHour1, endMinute1) -> {
                // The end must be strictly after the start: 8:00 to 8:45 passes since the hours
                // match and 45 > 0, while 8:00 to 8:00 or 7:50 only shows the toast.
                if (!(endHour1 > startHour || (endMinute1 > startMinute && endHour1 >= startHour))) {
                    Toast.makeText(this, R.string.endzeit_muss_nach_startzeit, Toast.LENGTH_SHORT).show();
                } else {
                    // The formatted strings are what the time cell shows; bindTimeSlot prints
                    // entry 0 as start and entry 1 as end.
                    String[] times = DatabaseAccess.formatLessonTimes(row, startHour, startMinute, endHour1, endMinute1);

                    timetableAdapter.setRowTimes(row, times);

                }
            }, endHour, endMinute, true);
            endTimePickerDialog.setMessage(getString(R.string.endzeit_waehlen));
            endTimePickerDialog.show();
        }, time[0], time[1], true);
        startTimePickerDialog.setMessage(getString(R.string.startzeit_waehlen));
        startTimePickerDialog.show();
    }

    void setupViews() {
        Spinner subjectSpinner = findViewById(R.id.subject_spinner);
        // ArrayList.clone gives a new list, so inserting the null entry changes only this copy and
        // not the list returned by getSubjects.
        ArrayList<Fach> subjects = (ArrayList<Fach>) DatabaseAccess.getSubjects().clone();
        // The null entry at position 0 stands for a free cell; SubjectSpinnerAdapter draws it as
        // "frei".
        subjects.add(0, null);
        SubjectSpinnerAdapter subjectSpinnerAdapter = new SubjectSpinnerAdapter(this, R.layout.filter_spinner_item, subjects);
        subjectSpinner.setOnItemSelectedListener(new SubjectSelectionListener());
        subjectSpinner.setAdapter(subjectSpinnerAdapter);

        roomSpinner = findViewById(R.id.room_spinner);
        // Starts empty; it is filled when the subject spinner reports its first selection and
        // refreshRoomSpinner runs.
        ArrayAdapter<String> roomSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{});
        roomSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roomSpinner.setOnItemSelectedListener(new RoomSelectionListener());
        roomSpinner.setAdapter(roomSpinnerAdapter);

        RecyclerView timetableRV = findViewById(R.id.timetable_rv);
        // 17 spans are 2 for the time column plus 3 for each of the 5 days; without times each of
        // the 5 columns spans 1.
        GridLayoutManager layoutManager = new GridLayoutManager(timetableRV.getContext(), (AppPreferences.timeInTimetable ? 17 : 5));
        // With the time column shown, it spans 2 and each day column spans 3
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (!AppPreferences.timeInTimetable) return 1;
                // Position modulo 6 is 0 for the first cell of each row: position 6 is row 1's
                // time cell (span 2), position 7 its Monday cell (span 3).
                if (position % ((AppPreferences.timeInTimetable ? 1 : 0) + 5) == 0) return 2;
                else return 3;
            }
        });
        timetableRV.setLayoutManager(layoutManager);

        // A filter id of -1 leaves the adapter's filter off, so every lesson is drawn in its own
        // color.
        timetableAdapter = new TimetableAdapter(DatabaseAccess.getTimetable(), DatabaseAccess.getLessonTimes(), -1, new TimetableActionListener());
        // The last argument is the column count, 6 with the time column and 5 without.
        timetableRV.addItemDecoration(new GridDividerDecoration(ContextCompat.getDrawable(this, R.drawable.horizontal_divider_grid), ContextCompat.getDrawable(this, R.drawable.horizontal_divider_grid), (AppPreferences.timeInTimetable ? 1 : 0) + 5));
        timetableRV.setAdapter(timetableAdapter);
    }

    void showNewRoomDialog() {
        // The tag and the "raum_key" field name must match the checks in onResult.
        eltos.simpledialogfragment.form.SimpleFormDialog.build().title(R.string.neuen_raum_hinzufuegen)
                .fields(new eltos.simpledialogfragment.form.FormElement[]{eltos.simpledialogfragment.form.Input.plain("raum_key").hint(R.string.raum).inputType(InputType.TYPE_CLASS_TEXT).required()})
                .pos(R.string.hinzufuegen)
                .neut()
                .show(this, "neuer_raum_dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_stundenplan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_stundenplan, menu);

        // Kept so updateWeekMenuItem can retitle it after toggles from the menu or from the grid's
        // corner cell.
        weekMenuItem = menu.findItem(R.id.action_current_week);
        updateWeekMenuItem();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else if (id == R.id.action_current_week) {
            // The same toggle-then-retitle pair is used by the corner cell callback, so the grid
            // and the title always show the same week.
            timetableAdapter.toggleWeek();
            updateWeekMenuItem();

            // After toggling, the result is whatever the base class returns for this item.
            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @SuppressWarnings("ALL")
    private class SubjectSpinnerAdapter extends ArrayAdapter<Fach> {
        LayoutInflater inflater;

        /**
         * Reassigned on every getView call, so it only ever refers to the row being drawn at that
         * moment.
         */
        SubjectViewHolder holder;

        public SubjectSpinnerAdapter(Context context, int id, List<Fach> subjectList) {
            super(context, id, subjectList);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.filter_spinner_item, parent, false);
                holder = new SubjectViewHolder();
                holder.label = convertView.findViewById(R.id.filter_v_view_item_text);
                holder.icon = convertView.findViewById(R.id.filter_v_view_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (SubjectViewHolder) convertView.getTag();
            }

            if (getItem(position) != null) {
                holder.label.setText(getItem(position).getName());
                // mutate gives this row its own drawable state, so the tint does not spread to
                // other rows that load the same icon resource.
                Drawable icon = DrawableCompat.wrap(holder.icon.getDrawable().mutate());
                DrawableCompat.setTint(icon, getItem(position).getColor());
                holder.icon.setImageDrawable(icon);
            } else {
                holder.label.setText(R.string.frei);
                Drawable icon = DrawableCompat.wrap(holder.icon.getDrawable().mutate());
                DrawableCompat.setTint(icon, 0);
                holder.icon.setImageDrawable(icon);
            }

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        private class SubjectViewHolder {
            public TextView label;
            public ImageView icon;
        }
    }

    /**
     * Positions below roomCount are real rooms, and a null or empty room name counts as no room
     * (-1). Any other position is the trailing "new" entry, which opens the dialog and leaves
     * selectedRoomIndex unchanged.
     */
    private class RoomSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            if (position < roomCount) {
                if (selectedSubject == null) {
                    selectedRoomIndex = -1;
                } else if (selectedSubject.getRooms()[position] == null || selectedSubject.getRooms()[position].equals("")) {
                    selectedRoomIndex = -1;
                } else {
                    selectedRoomIndex = position;
                }
            } else {
                showNewRoomDialog();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> spinner) {
        }
    }

    /**
     * Every subject choice rebuilds the room list with no preset selection.
     */
    private class SubjectSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            selectedSubject = (Fach) adapter.getItemAtPosition(position);
            refreshRoomSpinner(-1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    }

    /**
     * Receives taps from the grid; a lesson tap ignores the subject already in the cell and writes
     * the spinners' current choice.
     */
    private class TimetableActionListener implements TimetableAdapter.TimetableCallback {
        @Override
        public void onWeekToggleRequested() {
            timetableAdapter.toggleWeek();
            updateWeekMenuItem();
        }

        @Override
        public void onTimeSlotClicked(int row) {
            showTimePickers(row);
        }

        @Override
        public void onLessonSelected(int day, int row, Fach subject) {
            Lesson lesson;

            // The subject may be null, which stores a free lesson, and the room index may be -1.
            lesson = new Lesson(selectedSubject, selectedRoomIndex);

            // The lesson is written to the database first, then the same Lesson goes into the
            // adapter's grid for the shown week so only that cell is redrawn.
            DatabaseAccess.setTimetableEntry(day, row, timetableAdapter.getWeekIndex(), lesson);
            timetableAdapter.setLesson(day, row, timetableAdapter.getWeekIndex(), lesson);
        }
    }
}
