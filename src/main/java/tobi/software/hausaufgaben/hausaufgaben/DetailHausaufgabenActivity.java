/*
 * Detail screen for one homework on top of BaseDetailActivity: loadEntry reads it by entryId into
 * hausaufgabe, and the other hooks read from that field, several falling back to defaults when it
 * is null. The floating button saves the homework through DatabaseAccess.saveHomework, then
 * refreshes its icon and the status text from isSticky. updateExtraInfo turns the due date into a
 * colored status line using MainActivity.findNextMatchingDayMillis and the date-range preferences.
 */
package tobi.software.hausaufgaben.hausaufgaben;

import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseDetailActivity;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class DetailHausaufgabenActivity extends BaseDetailActivity {
    private Homework hausaufgabe;

    /**
     * isSticky serves as the done flag here; a missing homework counts as not done.
     */
    private boolean isHomeworkDone(){
        if(hausaufgabe != null) {
            return hausaufgabe.isSticky();

        } else {
            return false;
        }
    }

    @Override
    protected void loadEntry(long id){
        hausaufgabe = DatabaseAccess.getHomeworkById(entryId);
    }

    @Override
    protected void onFabClick(FloatingActionButton fab){
        // The icon is chosen after the save, so it reflects isSticky as it stands after saving.
        DatabaseAccess.saveHomework(hausaufgabe, true);
        if(isHomeworkDone()){
            // Undo icon when done, check icon otherwise; styleFab applies the same rule on first
            // display.
            this.fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_undo_24dp));
        }else{
            this.fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_24dp));
        }
        updateExtraInfo();
    }

    @Override
    protected void styleFab(FloatingActionButton fab){
        if(isHomeworkDone()){
            this.fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_undo_24dp));
        }else{
            this.fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_24dp));
        }
    }

    @Override
    protected void shareEntry(boolean calendar) {
        if(hausaufgabe != null) {
            if (calendar) {
                // The calendar intent can be null, in which case nothing opens.
                Intent intent = hausaufgabe.createCalendarIntent(getResources());
                if (intent != null)
                    startActivity(intent);
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Index 0 becomes the share subject and index 1 the body.
                String[] strings = hausaufgabe.getShareTexts(getResources());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, strings[0]);
                sendIntent.putExtra(Intent.EXTRA_TEXT, strings[1]);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.teilen_ueber)));
            }
        }
    }

    @Override
    protected void initSubclassViews(){
        // Hides infoAreaContent, which this screen does not fill.
        findViewById(R.id.infoAreaContent).setVisibility(View.GONE);
    }

    @Override
    protected String getCopyText(){
        return hausaufgabe!=null?hausaufgabe.getTitle():getString(R.string.title_activity_detail);
    }

    @Override
    protected Fach getSubject(){
        return hausaufgabe!=null?hausaufgabe.getSubject():null;
    }

    @Override
    protected boolean isReminderOn(){
        return hausaufgabe!=null?hausaufgabe.isReminder():false;
    }

    @Override
    protected String getDescription(){
        // Falls back to keine_beschreibung when the description is null or empty.
        return hausaufgabe!=null&&hausaufgabe.getDescription()!=null&&hausaufgabe.getDescription().length()>0?
                hausaufgabe.getDescription():getString(R.string.keine_beschreibung);
    }

    @Override
    protected void updateDetails(){

    }

    @Override
    protected void onInfoClicked(){

    }

    @Override
    protected Intent createEditIntent(){
        // Stays null when no homework was loaded; otherwise opens CreateHausaufgabenActivity with
        // "edit" true and the id.
        Intent ret = null;
        if(hausaufgabe != null) {
            ret = new Intent(this, CreateHausaufgabenActivity.class);
            ret.putExtra("edit", true);
            ret.putExtra("id", hausaufgabe.getId());
        }
        return ret;
    }

    @Override
    protected void deleteEntry(){
        DatabaseAccess.removeHomeworkById(hausaufgabe.getId(), true);
    }

    @Override
    protected String getEntryTypeName(){
        return getString(R.string.hausaufgabe);
    }

    @Override
    protected int getHeaderImageRes(){
        return R.drawable.ic_book_open_24dp;
    }

    @Override
    protected void updateExtraInfo(){
        TextView dateText = findViewById(R.id.date);
        TextView timeText = findViewById(R.id.time);

        // Display date
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
        // Full weekday and month names in the default locale.
        dateText.setText(sdf.format(new Date(hausaufgabe.getDueDate())));
        // Done homework skips the due-status logic and shows erledigt in secondaryDarkColor.
        if(hausaufgabe.isSticky()){
            timeText.setTextColor(getResources().getColor(R.color.secondaryDarkColor));
            dateText.setTextColor(getResources().getColor(R.color.secondaryDarkColor));
            timeText.setText(getString(R.string.erledigt));
        }else{
            // Display due-status
            Calendar nowCal = Calendar.getInstance();
            Calendar dueCal = Calendar.getInstance();
            dueCal.setTimeInMillis(hausaufgabe.getDueDate());
            // The first value serves as a count of days and the sign of the second picks upcoming
            // versus overdue; a negative first value switches to month-based text.
            int[] nextDate = MainActivity.findNextMatchingDayMillis(nowCal, dueCal.getTimeInMillis(), AppPreferences.dateRangeDetail);

            if(nextDate[0] < 0){
                // Counts calendar months between the two dates and drops the sign, e.g. now in
                // month 10 of one year and due in month 1 of the next gives abs(12 + 1 - 10) = 3.
                int monthsBetween = Math.abs((dueCal.get(Calendar.YEAR) - nowCal.get(Calendar.YEAR))*12 +
                        dueCal.get(Calendar.MONTH) - nowCal.get(Calendar.MONTH));
                // A positive second value picks black text and the faellig month strings;
                // otherwise urgentColor and the ueberfaellig month strings.
                if(nextDate[1] > 0) {
                    timeText.setTextColor(Color.BLACK);
                    dateText.setTextColor(Color.BLACK);
                    // Zero and one month have their own strings; from two on, the count is
                    // formatted into the string.
                    if(monthsBetween == 0) {
                        timeText.setText(R.string.diesen_monat_faellig);
                    }else if(monthsBetween == 1){
                        timeText.setText(R.string.naechsten_monat_faellig);
                    }else{
                        timeText.setText(String.format(Locale.getDefault(), getString(R.string.in_x_monaten_faellig), monthsBetween));
                    }
                }else{
                    timeText.setTextColor(getResources().getColor(R.color.urgentColor));
                    dateText.setTextColor(getResources().getColor(R.color.urgentColor));
                    if(monthsBetween == 0) {
                        timeText.setText(R.string.seit_diesem_monat_ueberfaellig);
                    }else if(monthsBetween == 1){
                        timeText.setText(R.string.seit_letztem_monat_ueberfaellig);
                    }else{
                        timeText.setText(String.format(Locale.getDefault(), getString(R.string.seit_x_monaten_ueberfaellig), monthsBetween));
                    }
                }
            }else if(nextDate[1]>=0) {
                // Zero and one use fixed strings, counts up to dateRangeDueSoon use warningColor,
                // larger ones black, e.g. with dateRangeDueSoon 3 a value of 3 is warning and 4 is
                // black.
                if(nextDate[0] == 0){
                    timeText.setTextColor(getResources().getColor(R.color.warningColor));
                    dateText.setTextColor(getResources().getColor(R.color.warningColor));
                    timeText.setText(R.string.heute_faellig);
                }else if(nextDate[0] == 1){
                    timeText.setTextColor(getResources().getColor(R.color.warningColor));
                    dateText.setTextColor(getResources().getColor(R.color.warningColor));
                    timeText.setText(R.string.morgen_faellig);
                }else if(nextDate[0] <= AppPreferences.dateRangeDueSoon) {
                    timeText.setTextColor(getResources().getColor(R.color.warningColor));
                    dateText.setTextColor(getResources().getColor(R.color.warningColor));
                    timeText.setText(String.format(Locale.getDefault(), getString(R.string.in_x_tagen_faellig), nextDate[0]));
                }else{
                    timeText.setTextColor(Color.BLACK);
                    dateText.setTextColor(Color.BLACK);
                    timeText.setText(String.format(Locale.getDefault(), getString(R.string.in_x_tagen_faellig), nextDate[0]));
                }
            }else{
                // overdue by days
                timeText.setTextColor(getResources().getColor(R.color.urgentColor));
                dateText.setTextColor(getResources().getColor(R.color.urgentColor));
                if(nextDate[0] == 1){
                    timeText.setText(R.string.seit_gestern_ueberfaellig);
                } else{
                    timeText.setText(String.format(Locale.getDefault(),getString(R.string.seit_x_tagen_ueberfaellig), nextDate[0]));
                }
            }
        }
    }
}
