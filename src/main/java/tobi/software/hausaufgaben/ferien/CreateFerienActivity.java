/*
 * Lets the user create a new holiday or edit an existing one, with a name, a color and a start and
 * end date. onCreate finds the views and wires the clicks, then loads the holiday named by the
 * "id" extra when the intent has "edit" set to true, or else fills in defaults. Every setter and
 * every edit of the name sets the shared changed flag, which confirmDiscard reads to decide
 * between closing at once and asking whether to save or discard. Dialog answers come back through
 * onResult under the tags "color_dialog" and "discard_dialog". saveFerien checks the name and the
 * date order before it writes through DatabaseAccess.
 */
package tobi.software.hausaufgaben.ferien;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;

public class CreateFerienActivity extends BaseActivity implements eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener {

    private EditText nameInput;
    private View colorView;
    private TextView startDateView;
    private TextView endDateView;

    /**
     * The dates are epoch milliseconds. The defaults and the date picker set them to noon of the
     * chosen day.
     */
    private int color;
    private long startDate;
    private long endDate;

    /**
     * Both are read from the intent in onCreate, and ferienId is used only when editMode is true.
     */
    private boolean editMode;
    private long ferienId;

    /**
     * Turns true on any setter call or name edit. It is reset to false after the first values are
     * loaded, so loading alone does not count as a change.
     */
    private boolean changed;

    /**
     * Sets black, today at noon and tomorrow at noon. Each setter sets changed, so changed is
     * cleared at the end. The setters write to colorView and the date views, so this must run
     * after onCreate has found those views.
     */
    void setDefaultValues() {
        setColor(Color.BLACK);
        setStartDate(MainActivity.getNoonMillis(new Date().getTime()));
        Calendar cal = MainActivity.setToNoon(Calendar.getInstance());
        // Adding 1 to DAY_OF_WEEK moves the calendar forward by one day, with month and year
        // rolling over as needed.
        cal.add(Calendar.DAY_OF_WEEK, 1);
        setEndDate(cal.getTimeInMillis());

        changed = false;
    }

    void showColorPicker() {
        // The color dialog opens with the current color selected. The chosen color comes back in
        // onResult under "color_dialog" in the SimpleColorDialog.COLOR extra.
        eltos.simpledialogfragment.color.SimpleColorDialog.build()
                .title(R.string.waehle_farbe)
                .colorPreset(color)
                .allowCustom(true)
                .show(this, "color_dialog");
    }


    void confirmDiscard() {
        if (!changed) {
            finish();
        } else {
            // onResult handles this dialog under "discard_dialog": positive saves, negative
            // closes, and the neutral button leaves the screen open.
            eltos.simpledialogfragment.SimpleDialog.build()
                    .title(getString(R.string.aenderungen_verwerfen))
                    .msg(getString(R.string.ferien_speichern_oder_verwerfen))
                    .pos(getString(R.string.speichern))
                    .neg(getString(R.string.verwerfen))
                    .neut()
                    .show(this, "discard_dialog");
        }
    }

    void setColor(int color) {
        changed = true;
        this.color = color;
        colorView.setBackgroundColor(this.color);
    }

    private void showDatePicker(int id) {
        Calendar c = Calendar.getInstance();
        // id 0 stands for the start date and 1 for the end date. Any other id leaves c at the
        // current time, and the picker opens on that value.
        if (id == 0) {
            c.setTimeInMillis(startDate);
        } else if (id == 1) {
            c.setTimeInMillis(endDate);
        }
        DatePickerDialog d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // getInstance keeps the current time of day, so setToNoon is what brings the
                // picked day to noon. The picker's month is zero-based like Calendar.MONTH, so it
                // passes straight through.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                onDatePicked(MainActivity.setToNoon(cal).getTimeInMillis(), id);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.show();
    }

    private void onDatePicked(long date, int id) {
        if (id == 0) {
            setStartDate(date);
        } else if (id == 1) {
            setEndDate(date);
        }
    }

    private void setStartDate(long start) {
        changed = true;
        this.startDate = start;
        // Formats the date with the device locale as short weekday, day, full month name and year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, d. MMMM yyyy", Locale.getDefault());
        this.startDateView.setText(dateFormat.format(new Date(start)));
    }

    private void setEndDate(long end) {
        changed = true;
        this.endDate = end;
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, d. MMMM yyyy", Locale.getDefault());
        this.endDateView.setText(dateFormat.format(new Date(end)));
    }

    void saveFerien() {
        boolean canSave = true;
        // Both checks always run, so each failure shows its own snackbar. Only the length is
        // checked, so a name made only of spaces passes.
        if (nameInput.getText().toString() == null || nameInput.getText().toString().length() == 0) {
            Snackbar.make(findViewById(R.id.content_create_ferien), R.string.musst_namen_eingeben, Snackbar.LENGTH_SHORT).show();
            canSave = false;
        }

        // An end date equal to the start date is allowed, which makes a holiday of a single day.
        if (endDate < startDate) {
            Snackbar.make(findViewById(R.id.content_create_ferien), R.string.enddatum_muss_nach_startdatum, Snackbar.LENGTH_SHORT).show();
            canSave = false;
        }
        if (canSave) {
            // Only the edit path sets RESULT_OK. DetailFerienActivity waits for that result with
            // request code 1 and then reloads the holiday.
            if (editMode) {
                DatabaseAccess.updateHoliday(ferienId, nameInput.getText().toString(), startDate, endDate, color);
                setResult(RESULT_OK);
                finish();
            } else {
                DatabaseAccess.addHoliday(nameInput.getText().toString(), startDate, endDate, color);
                finish();
            }
        }
    }

    public boolean onResult(String tag, int which, Bundle extras) {
        // Any other button on the color dialog is ignored, so the color stays as it was.
        if (tag.equals("color_dialog") && which == DialogInterface.BUTTON_POSITIVE) {
            setColor(extras.getInt(eltos.simpledialogfragment.color.SimpleColorDialog.COLOR));
        } else if (tag.equals("discard_dialog")) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // If the checks in saveFerien fail, the activity stays open and the snackbar
                    // explains why.
                    saveFerien();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
            }
        }
        return false;
    }

    public void onBackPressed() {
        // Back goes through the same discard check as the close icon in the toolbar.
        confirmDiscard();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ferien);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The close icon replaces the up arrow, and a tap on it reaches confirmDiscard through
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close_white_24dp));

        nameInput = (EditText) findViewById(R.id.ferien_name);
        colorView = findViewById(R.id.select_color);
        startDateView = (TextView) findViewById(R.id.start_date_value);
        endDateView = (TextView) findViewById(R.id.end_date_value);

        findViewById(R.id.select_color_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showColorPicker();
            }
        });
        // This also fires for the setText call in the edit path, which is why changed is cleared
        // again right after it.
        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void afterTextChanged(Editable editable) {
                changed = true;
            }
        });
        findViewById(R.id.start_date_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(0);
            }
        });
        findViewById(R.id.end_date_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(1);
            }
        });
        Intent i = getIntent();
        editMode = i.getBooleanExtra("edit", false);
        if (editMode) {
            getSupportActionBar().setTitle(R.string.title_activity_create_ferien_edit);
            // Falls back to 0 when the intent has no "id" extra.
            this.ferienId = i.getLongExtra("id", 0);
            Ferien ferien = DatabaseAccess.getHolidayById(this.ferienId);
            if (ferien != null) {
                this.setColor(ferien.getColor());
                this.setStartDate(ferien.getStart());
                this.setEndDate(ferien.getEnd());
                this.nameInput.setText(ferien.getName());
                changed = false;
            } else {
                // No holiday was found, so defaults are shown. editMode stays true, so a save
                // still calls updateHoliday with this id.
                setDefaultValues();
            }
        } else {
            setDefaultValues();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_create_ferien_action, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_ferien:
                saveFerien();
                return true;
            case android.R.id.home:
                confirmDiscard();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
