/*
 * Edit screen for homework built on BaseEditActivity: loadEntry fills the inherited inputs from
 * the stored homework, or starts a new entry when none is found, and saveNew or saveEdited writes
 * the inputs through DatabaseAccess. It also works out which half of the alternating week the due
 * date falls in, relative to the current week.
 */
package tobi.software.hausaufgaben.hausaufgaben;

import java.util.Calendar;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.activity.BaseEditActivity;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class CreateHausaufgabenActivity extends BaseEditActivity{
    // load data to edit
    @Override
    public void loadEntry(long id){
        // Looks up by the inherited entryId field; if nothing matches, the else branch starts a
        // blank entry instead.
        Homework hausaufgabe = DatabaseAccess.getHomeworkById(entryId);
        if(hausaufgabe != null) {
            // update the week half after detecting the week
            Calendar curr = Calendar.getInstance();
            Calendar hausCal = Calendar.getInstance();
            hausCal.setTimeInMillis(hausaufgabe.getDueDate());
            // The parity of the week difference picks the week half. An even difference keeps
            // alternatingWeek. An odd one flips it, e.g. 1 becomes (1+1)%2 = 0. Java's % can give
            // -1 for negative differences, which also counts as odd here.
            if(MainActivity.weeksBetween(curr, hausCal) % 2 == 0)
                weekHalf = AppPreferences.alternatingWeek;
            else
                weekHalf = (AppPreferences.alternatingWeek + 1) % 2;

            setSubject(hausaufgabe.getSubject());
            setDate(hausaufgabe.getDueDate(), true);
            titleInput.setText(hausaufgabe.getTitle());
            noteInput.setText(hausaufgabe.getDescription());
            reminderSwitch.setChecked(hausaufgabe.isReminder());
            // Reset after all setters so the loaded values are the baseline that later edits are
            // compared against.
            changed = false;
        } else {
            // 404, cannot display this entry
            initNewEntry();
        }
    }

    @Override
    public int getTitleRes(boolean update){
        int ret;
        // update selects the edit title, otherwise the create title.
        if(!update) {
            ret = R.string.title_activity_create_hausaufgabe;
        } else {
            ret = R.string.title_activity_create_hausaufgabe_edit;
        }

        return ret;
    }

    @Override
    public void initSubclassViews(){

    }

    @Override
    public boolean isSubjectFilterable(){
        // Subject filtering follows the homeworkFilter preference.
        return AppPreferences.homeworkFilter;
    }

    @Override
    public String getDiscardMessage(){
        return getString(R.string.hausaufgabe_speichern_oder_verwerfen);
    }

    @Override
    public void saveNew(){
        // Writes the current inputs with dateMillis as the due date; the fourth argument is always
        // false for a new homework.
        DatabaseAccess.addHomework(titleInput.getText().toString(),
                noteInput.getText().toString(),
                subject.getId(),
                false,
                dateMillis,
                reminderSwitch.isChecked());
    }

    @Override
    public void saveEdited(){
        // Updates the entry under entryId with the same inputs, without the boolean that saveNew
        // passes.
        DatabaseAccess.updateHomework(
                entryId,
                titleInput.getText().toString(),
                noteInput.getText().toString(),
                subject.getId(),
                dateMillis,
                reminderSwitch.isChecked()
        );
    }
}
