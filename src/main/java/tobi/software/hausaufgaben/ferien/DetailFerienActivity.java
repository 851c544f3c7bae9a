/*
 * Shows one holiday, read by the "id" intent extra: its name and color in the collapsing toolbar,
 * its dates, and a status line that counts down to its start or its end. The edit menu item opens
 * CreateFerienActivity in edit mode with request code 1, and onActivityResult loads and draws the
 * holiday again on RESULT_OK. Delete removes the holiday through DatabaseAccess and closes the
 * screen. Share opens a type dialog whose choices -10 and -11 lead to a calendar entry or a plain
 * text share. A tap on the title bar offers to copy the name. The ferien field stays null when the
 * lookup fails, and the menu and share paths check for that before they use it.
 */
package tobi.software.hausaufgaben.ferien;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.customUiElements.TypeDialog;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class DetailFerienActivity extends BaseActivity implements eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener {

    private Ferien ferien;
    private long ferienId;

    private CollapsingToolbarLayout toolbarLayout;

    private void shareFerien(boolean asCalendarEntry) {
        if (this.ferien != null) {
            Intent intent;
            // A null calendar intent does nothing. Either way the method returns before the text
            // share.
            if (asCalendarEntry) {
                intent = this.ferien.buildCalendarIntent(getResources());
                if (intent != null) {
                    startActivity(intent);
                    return;
                }
                return;
            }
            // Index 0 holds the name, used as the subject, and index 1 holds the formatted body.
            String share[] = this.ferien.buildShareText(getResources());
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.SUBJECT", share[0]);
            intent.putExtra("android.intent.extra.TEXT", share[1]);
            startActivity(Intent.createChooser(intent, getString(R.string.teilen_ueber)));
        }
    }

    private void showShareDialog() {
        TypeDialog.newInstance()
                .withShareChoices()
                .title(R.string.teilen)
                .pos(R.string.schliessen)
                .show(this, "share_dialog");
    }

    /**
     * Needs ferien to be non-null, and is called only from showFerien, which the callers reach
     * only after a null check.
     */
    private void showDates() {
        long start = this.ferien.getStart();
        long end = this.ferien.getEnd();

        TextView startDateView = (TextView) findViewById(R.id.start_date_value);
        TextView endDateView = (TextView) findViewById(R.id.end_date_value);
        TextView statusView = (TextView) findViewById(R.id.ferien_status);
        // Made visible on every call because a past holiday hides it at the end, and a redraw
        // after an edit may need it back.
        statusView.setVisibility(View.VISIBLE);
        SimpleDateFormat format = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
        startDateView.setText(format.format(new Date(start)));
        endDateView.setText(format.format(new Date(end)));

        // getStatus returns -1 before the holiday, 0 while it runs and 1 after it ends.
        int status = this.ferien.getStatus(new Date());
        if (status < 0) {
            // Only element 0 is read. A negative value switches to a message in months, 1 gives
            // "tomorrow", and any other value is shown as a number of days.
            int daysToStart[] = MainActivity.findNextMatchingDayMillis(Calendar.getInstance(), start, AppPreferences.holidayDateRangeDetail);
            if (daysToStart[0] < 0) {
                Calendar today = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                startDate.setTimeInMillis(start);
                int diffInYears = startDate.get(Calendar.YEAR) - today.get(Calendar.YEAR);
                // Counts whole calendar months between the two dates, ignoring the day. For
                // example, with today in month 10 and the start in month 1 of the next year: 1 +
                // 12 - 10 = 3.
                int diffInMonths = startDate.get(Calendar.MONTH) + (diffInYears * 12) - today.get(Calendar.MONTH);
                // abs keeps the month count from being negative.
                diffInMonths = Math.abs(diffInMonths);
                if (diffInMonths == 0) {
                    statusView.setText(R.string.diesen_monat_Ferien);
                } else if (diffInMonths == 1) {
                    statusView.setText(R.string.naechsten_monat_ferien);
                } else {
                    statusView.setText(String.format(Locale.getDefault(), getString(R.string.in_x_monaten_ferien), diffInMonths));
                }
            } else if (daysToStart[0] == 1) {
                statusView.setText(R.string.morgen_ferien);
            } else {
                statusView.setText(String.format(Locale.getDefault(), getString(R.string.in_x_tagen_ferien), daysToStart[0]));
            }
            startDateView.setTextColor(Color.BLACK);
            endDateView.setTextColor(Color.BLACK);
            statusView.setTextColor(Color.BLACK);
            return;
        } else if (status == 0) {
            // Counts toward the end date in the same way, with one more case: 0 means today is the
            // last day.
            int daysToEnd[] = MainActivity.findNextMatchingDayMillis(Calendar.getInstance(), end, AppPreferences.holidayDateRangeDetail);
            if (daysToEnd[0] < 0) {
                Calendar today = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                endDate.setTimeInMillis(end);
                int diffInYears = endDate.get(Calendar.YEAR) - today.get(Calendar.YEAR);
                int diffInMonths = endDate.get(Calendar.MONTH) + (diffInYears * 12) - today.get(Calendar.MONTH);
                diffInMonths = Math.abs(diffInMonths);
                if (diffInMonths == 0) {
                    statusView.setText(R.string.noch_diesen_monat_ferien);
                } else if (diffInMonths == 1) {
                    statusView.setText(R.string.bis_naechsten_monat_ferien);
                } else {
                    statusView.setText(String.format(Locale.getDefault(), getString(R.string.bis_in_x_monaten_ferien), diffInMonths));
                }
            } else if (daysToEnd[0] == 0) {
                statusView.setText(R.string.nur_noch_heute_ferien);
            } else if (daysToEnd[0] == 1) {
                statusView.setText(R.string.bis_morgen_ferien);
            } else {
                statusView.setText(String.format(Locale.getDefault(), getString(R.string.noch_x_tage_ferien), daysToEnd[0]));
            }
            startDateView.setTextColor(getResources().getColor(R.color.lightPrimaryColor));
            endDateView.setTextColor(getResources().getColor(R.color.lightPrimaryColor));
            statusView.setTextColor(getResources().getColor(R.color.lightPrimaryColor));
            return;
        }
        // Reached only for status 1, a holiday that is over: its dates get the lighter color and
        // the status line is hidden.
        startDateView.setTextColor(getResources().getColor(R.color.lighterPrimaryColor));
        endDateView.setTextColor(getResources().getColor(R.color.lighterPrimaryColor));
        statusView.setVisibility(View.GONE);
    }

    /**
     * The name goes in the message, and the neutral copy button is handled in onResult under
     * "action_bar_dialog".
     */
    private void showActionDialog() {
        if (this.ferien != null) {
            eltos.simpledialogfragment.SimpleDialog.build()
                    .msg(this.ferien.getName())
                    .pos(R.string.schliessen)
                    .neut(R.string.kopieren)
                    .show(this, "action_bar_dialog");
        }
    }

    public boolean onResult(String tag, int which, Bundle extras) {
        if (tag.equals("action_bar_dialog") && which == DialogInterface.BUTTON_NEUTRAL) {
            // Any exception during the clipboard copy is only logged at info level, and no toast
            // is shown.
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.name), this.ferien.getName()));
                    Toast.makeText(this, R.string.in_zwischenablage_kopiert, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.i("Clipboard ERROR", e.getMessage());
            }
        } else if (tag.equals("share_dialog")) {
            switch (which) {
                // The which codes -10 and -11 come from the TypeDialog share choices and map to a
                // calendar entry or a text share. Other codes are ignored.
                case -10:
                    shareFerien(true);
                    break;
                case -11:
                    shareFerien(false);
                    break;
            }
        }
        return false;
    }

    void loadFerien() {
        // initIfNeeded runs before getHolidayById so that the lookup has a database to read from.
        DatabaseAccess.initIfNeeded(this);
        // Falls back to 0 when the intent has no "id" extra.
        this.ferienId = getIntent().getLongExtra("id", 0);
        this.ferien = DatabaseAccess.getHolidayById(this.ferienId);
        if (this.ferien != null) {
            showFerien();
        }
    }

    void showFerien() {
        toolbarLayout.setTitle(this.ferien.getName());
        // All three scrims use the holiday color, so the toolbar keeps that color whether it is
        // expanded or collapsed.
        toolbarLayout.setBackgroundColor(this.ferien.getColor());
        toolbarLayout.setStatusBarScrimColor(this.ferien.getColor());
        toolbarLayout.setContentScrimColor(this.ferien.getColor());

        // Window.setStatusBarColor is only available from API level 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop
            getWindow().setStatusBarColor(this.ferien.getColor());
        }

        showDates();
        // Scrolls the details back to the top, which also applies when the holiday is drawn again
        // after an edit.
        findViewById(R.id.action_bar_ferien).setOnClickListener(view -> showActionDialog());
        ((NestedScrollView) findViewById(R.id.ferien_meta)).fullScroll(View.FOCUS_UP);
    }

    void deleteFerien() {
        DatabaseAccess.removeHolidayById(this.ferien.getId(), true);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the edit launch in onOptionsItemSelected. CreateFerienActivity
        // sets RESULT_OK only after it saves an edit.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            this.ferien = DatabaseAccess.getHolidayById(this.ferienId);
            if (this.ferien != null) {
                showFerien();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_ferien);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        loadFerien();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_detail_ferien_action, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_ferien:
                // Without a holiday the edit item does nothing. Both cases break and then reach
                // super.
                if (this.ferien != null) {
                    Intent i = new Intent(this, CreateFerienActivity.class);
                    i.putExtra("edit", true);
                    i.putExtra("id", this.ferien.getId());
                    startActivityForResult(i, 1);
                    break;
                }
                break;
            case R.id.delete_ferien:
                if (this.ferien != null)
                    deleteFerien();
                break;
            case R.id.share_ferien:
                showShareDialog();
                break;
            // Home returns true directly, while the other handled items still fall through to
            // super.onOptionsItemSelected.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
