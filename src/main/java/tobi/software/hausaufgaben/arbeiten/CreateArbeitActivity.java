/*
 * Create and edit screen for a test, built on BaseEditActivity, which supplies the inputs and the
 * subject and date state. loadEntry fills the form from the stored test or falls back to
 * initNewEntry when none is found. saveNew inserts a test from the inputs and saveEdited updates
 * the test under entryId. Subject filtering in the picker follows the testFilter preference.
 */
package tobi.software.hausaufgaben.arbeiten;

import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import java.util.Calendar;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.activity.BaseEditActivity;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class CreateArbeitActivity extends BaseEditActivity {
	@Override
	public void loadEntry(long entryId) {
		// Looks up the entryId field rather than the parameter.
		Arbeit arbeit = DatabaseAccess.getTestById(this.entryId);
		if (arbeit != null) {
			Calendar today = Calendar.getInstance();
			Calendar arbeitsWeek = Calendar.getInstance();
			arbeitsWeek.setTimeInMillis(arbeit.getDate());

			// alternating week of the test's date, relative to the current week
			int weekDifference = MainActivity.weeksBetween(today, arbeitsWeek);
			// An even week distance keeps the current alternating week, and an odd one flips it.
			// With alternatingWeek 0 and a distance of 3, the result is (0 + 1) % 2 = 1. A
			// distance of -3 gives -1 in Java, which is non-zero, so past weeks flip too.
			if (weekDifference % 2 == 0)
				weekHalf = AppPreferences.alternatingWeek;
			else
				weekHalf = (AppPreferences.alternatingWeek + 1) % 2;
			setSubject(arbeit.getSubject());
			setDate(arbeit.getDate(), true);
			titleInput.setText(arbeit.getTitle());
			noteInput.setText(arbeit.getDescription());
			reminderSwitch.setChecked(arbeit.isChecked());
			// Reset after the inputs are filled, so the loaded values start out as unchanged.
			changed = false;
		} else
			initNewEntry();
	}

	@Override
	public int getTitleRes(boolean edit) {
		return edit ? R.string.title_activity_create_arbeit_edit : R.string.title_activity_create_arbeit;
	}

	@Override
	public void initSubclassViews() {
		((TextInputLayout) findViewById(R.id.til_title)).setHint(getString(R.string.themen));
		((TextView) findViewById(R.id.date_header)).setText(getString(R.string.datum));
	}

	@Override
	public boolean isSubjectFilterable() {
		return AppPreferences.testFilter;
	}

	@Override
	public String getDiscardMessage() {
		return getString(R.string.arbeit_speichern_oder_verwerfen);
	}

	@Override
	public void saveNew() {
		// Needs a chosen subject, since subject.getId() is read directly.
		DatabaseAccess.addTest(titleInput.getText().toString(), noteInput.getText().toString(), subject.getId(), dateMillis, reminderSwitch.isChecked());
	}

	@Override
	public void saveEdited() {
		DatabaseAccess.updateTest(entryId, titleInput.getText().toString(), noteInput.getText().toString(), subject.getId(), dateMillis, reminderSwitch.isChecked());
	}
}
