/*
 * Detail screen for one test, on top of BaseDetailActivity, with the test loaded by entryId into
 * the arbeit field. The header, the date and due-state labels, and an optional grade section are
 * drawn from that test. The floating button, shown only while the test has no grade, creates a
 * grade under request code 3, and that grade is then linked to the test. Tapping the grade opens a
 * dialog to edit it (request code 4) or to delete it after a confirmation dialog. After each of
 * these changes the test is reloaded and the views rebound. The screen also shares the test as
 * text or as a calendar event, and builds the edit Intent and deletion for the base class.
 */
package tobi.software.hausaufgaben.arbeiten;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import eltos.simpledialogfragment.SimpleDialog;
import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseDetailActivity;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.noten.CreateNoteActivity;
import tobi.software.hausaufgaben.noten.Note;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class DetailArbeitActivity extends BaseDetailActivity implements SimpleDialog.OnDialogResultListener {
	private Arbeit arbeit;

	private void showDeleteNoteDialog() {
		// The tag must match the "note_delete_dialog" check in onResult(), which performs the deletion.
		SimpleDialog.build().title(R.string.note_loeschen).msg(R.string.wollen_sie_diese_note_wirklich_loeschen).pos(R.string.loeschen).neut().show(this, "note_delete_dialog");
	}

	@Override
	protected void loadEntry(long entryId) {
		// arbeit stays null when no test has this id, which is why most getters below check it.
		arbeit = DatabaseAccess.getTestById(this.entryId);
	}

	@Override
	protected void onFabClick(FloatingActionButton fab) {
		Intent createNote = new Intent(this, CreateNoteActivity.class);
		createNote.putExtra("fach", getSubject().getId());
		createNote.putExtra("datum", this.arbeit.getDate());
		createNote.putExtra("fach_locked", true);
		// Request code 3 is handled in onActivityResult, which links the new grade to this test.
		startActivityForResult(createNote, 3);
	}

	@Override
	public boolean onResult(String tag, int which, Bundle extras) {
		super.onResult(tag, which, extras);

		//Note clicked --> edit or delete
		if (tag.equals("note_detail_dialog")) {
			// In the grade dialog result, -10 leads to editing the grade and -11 to the delete
			// confirmation.
			if (which == -10) {
				Intent editIntent = new Intent(this, CreateNoteActivity.class);
				editIntent.putExtra("edit", true);
				editIntent.putExtra("id", arbeit.getNote().getNoteId());
				editIntent.putExtra("fach_locked", true);
				startActivityForResult(editIntent, 4);
			} else if (which == -11) {
				if (arbeit.getNote() != null)
					showDeleteNoteDialog();
			}
		}

		//Delete note --> reload
		if (tag.equals("note_delete_dialog")) {
			// After the grade is removed, the test is reloaded and the views rebound so the grade
			// section hides and the floating button comes back.
			if (which == BUTTON_POSITIVE) {
				DatabaseAccess.removeGradeById(arbeit.getNote().getNoteId());
				loadEntry(entryId);
				bindViews();
			}
		}
		// Always returns false, for every tag.
		return false;
	}

	@Override
	protected void styleFab(FloatingActionButton fab) {
		// Hiding the button once a grade exists means this screen offers to add at most one grade
		// per test.
		if (arbeit.getNote() == null)
			fab.setVisibility(View.VISIBLE);
		else
			fab.setVisibility(View.GONE);
	}

	@Override
	protected void shareEntry(boolean calendar) {
		if (arbeit != null) {
			if (calendar) {
				// buildCalendarIntent returns null without a subject, so nothing starts in that
				// case.
				Intent calendarIntent = arbeit.buildCalendarIntent(getResources());
				if (calendarIntent != null)
					startActivity(calendarIntent);
			} else {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				String[] share = arbeit.buildShareText(getResources());
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, share[0]);
				sendIntent.putExtra(Intent.EXTRA_TEXT, share[1]);
				startActivity(Intent.createChooser(sendIntent, getString(R.string.teilen_ueber)));
			}
		}
	}

	@Override
	protected void initSubclassViews() {
		((TextView) findViewById(R.id.date_label)).setText(getString(R.string.datum));
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_note_add_white_24dp));
	}

	@Override
	protected String getCopyText() {
		return arbeit != null ? arbeit.getTitle() : getString(R.string.title_activity_detail);
	}

	@Override
	protected Fach getSubject() {
		return arbeit != null ? arbeit.getSubject() : null;
	}

	@Override
	protected boolean isReminderOn() {
		return arbeit != null ? arbeit.isChecked() : false;
	}

	@Override
	protected String getDescription() {
		// A null or empty description shows the keine_themen text instead.
		return arbeit != null && arbeit.getDescription() != null && arbeit.getDescription().length() > 0 ? arbeit.getDescription() : getString(R.string.keine_themen);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				// The new grade's id is read from the "result_noteId" extra, with -1 when it is
				// missing. A null lookup shows an error toast and links nothing.
				Note note = DatabaseAccess.getGradeById(data.getLongExtra("result_noteId", -1));
				if (note != null) {
					DatabaseAccess.setTestGrade(arbeit.getId(), note);
					loadEntry(entryId);
					bindViews();
				} else {
					Toast.makeText(this, R.string.fehler_beim_erstellen_der_note, Toast.LENGTH_SHORT).show();
				}
			}
		}
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {
				loadEntry(entryId);
				bindViews();
			}
		}
		// super runs after this screen's own handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Intent createEditIntent() {
		Intent edit = null;
		if (arbeit != null) {
			edit = new Intent(this, CreateArbeitActivity.class);
			edit.putExtra("edit", true);
			edit.putExtra("id", arbeit.getId());
		}
		return edit;
	}

	@Override
	protected void deleteEntry() {
		if (arbeit != null)
			DatabaseAccess.removeTestById(arbeit.getId(), true);
	}

	@Override
	protected void updateDetails() {
		if (arbeit.getNote() == null)
			findViewById(R.id.note_controls_wrap).setVisibility(View.GONE);
		else {
			findViewById(R.id.note_controls_wrap).setVisibility(View.VISIBLE);
			TextView noteView = ((TextView) findViewById(R.id.note_view));
			TextView weightView = ((TextView) findViewById(R.id.weight_view));
			noteView.setText(String.format(Locale.getDefault(), "%.02f", arbeit.getNote().getGrade()));
			// "%%" prints a literal percent sign, so a weight of 50 shows as "50%".
			weightView.setText(String.format(Locale.getDefault(), "%d%%", arbeit.getNote().getWeight()));
		}
	}

	@Override
	protected void onInfoClicked() {
		if (arbeit.getNote() != null) {
			arbeit.getNote().showDialog(this, this, "note_detail_dialog", false, null);
		}
	}

	@Override
	protected String getHeaderTitle() {
		return arbeit != null && arbeit.getNote() != null ? Note.typeName(getResources(), arbeit.getGradeType()) : getString(R.string.arbeit);
	}

	@Override
	protected int getHeaderImageRes() {
		int res;
		// Grade types 1 and 2 get their own icons; 0, meaning no grade, and any other value use
		// the default icon.
		switch (arbeit.getGradeType()) {
		case 1:
			res = R.drawable.ic_test_dark_48dp;
			break;
		case 2:
			res = R.drawable.ic_ma_dark_48dp;
			break;
		default:
			res = R.drawable.ic_mv_dark_48dp;
		}
		return res;
	}

	@Override
	protected void updateExtraInfo() {
		TextView dateLabel = (TextView) findViewById(R.id.date_view);
		TextView dueDateLabel = (TextView) findViewById(R.id.due_date);
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
		dateLabel.setText(sdf.format(new Date(arbeit.getDate())));

		Calendar now = Calendar.getInstance();
		Calendar testDate = Calendar.getInstance();
		testDate.setTimeInMillis(arbeit.getDate());
		// Only two entries of the result are used. differences[1] below zero marks the test as
		// already written. differences[0] is a day count: below zero switches to the month-based
		// text, 0 and 1 mean today and tomorrow, up to testDateRangeDueSoon is shown in red, and
		// beyond that in black.
		int[] differences = MainActivity.findNextMatchingDayMillis(now, testDate.getTimeInMillis(), AppPreferences.testDateRangeDetail);

		if (differences[1] < 0) {
			dueDateLabel.setTextColor(getResources().getColor(R.color.bright_green));
			dateLabel.setTextColor(getResources().getColor(R.color.bright_green));
			dueDateLabel.setText(R.string.geschrieben);
		} else if (differences[0] < 0) {
			dueDateLabel.setTextColor(Color.BLACK);
			dateLabel.setTextColor(Color.BLACK);

			// Calendar.MONTH is zero-based. With now in November and the test in March of the next
			// year, this gives 1 * 12 + 2 - 10 = 4 months.
			int monthDifference = Math.abs((testDate.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + testDate.get(Calendar.MONTH) - now.get(Calendar.MONTH));

			if (monthDifference == 0)
				dueDateLabel.setText(R.string.diesen_monat_faellig);
			else if (monthDifference == 1)
				dueDateLabel.setText(R.string.naechsten_monat_faellig);
			else
				dueDateLabel.setText(String.format(Locale.getDefault(), getString(R.string.in_x_monaten_faellig), monthDifference));
		} else if (differences[0] == 0) {
			dueDateLabel.setTextColor(getResources().getColor(R.color.bright_red));
			dateLabel.setTextColor(getResources().getColor(R.color.bright_red));
			dueDateLabel.setText(R.string.heute_faellig);
		} else if (differences[0] == 1) {
			dueDateLabel.setTextColor(getResources().getColor(R.color.bright_red));
			dateLabel.setTextColor(getResources().getColor(R.color.bright_red));
			dueDateLabel.setText(R.string.morgen_faellig);
		} else if (differences[0] <= AppPreferences.testDateRangeDueSoon) {
			dueDateLabel.setTextColor(getResources().getColor(R.color.bright_red));
			dateLabel.setTextColor(getResources().getColor(R.color.bright_red));
			dueDateLabel.setText(String.format(Locale.getDefault(), getString(R.string.in_x_tagen_faellig), differences[0]));
		} else {
			String sDays = String.format(Locale.getDefault(), getString(R.string.in_x_tagen_faellig), differences[0]);
			dueDateLabel.setTextColor(Color.BLACK);
			dateLabel.setTextColor(Color.BLACK);
			dueDateLabel.setText(sDays);
		}
	}
}
