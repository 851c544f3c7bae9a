/*
 * Fills a grade group form from the arguments set by setNewGroup or setEditGroup and hands its
 * values back when a button is pressed. onCreateContentView copies the arguments into fields and
 * labels. Tapping a date row opens a DatePickerDialog, and the chosen day, moved to noon, goes
 * through updateDate into the matching field and label. onResult then reads those fields, so the
 * dates it returns are the last ones picked. The code 0 means start date and 1 means end date
 * throughout.
 */
package tobi.software.hausaufgaben.customUiElements;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import eltos.simpledialogfragment.CustomViewDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.noten.NoteGroup;

/**
 * Creates a grade group (type 0) or edits one (type 1). The name and date range are returned
 * through onResult(int).
 */
public class NotenGroupDialog extends CustomViewDialog<NotenGroupDialog> {
	private android.widget.TextView nameView;
	private android.widget.TextView startDateView;
	private android.widget.TextView endDateView;
	/**
	 * -1 when neither setter was called before the dialog was shown.
	 */
	private int type;
	private long groupId;
	/**
	 * Epoch milliseconds. Dates picked in the dialog are normalised to noon.
	 */
	private long startDate;
	private long endDate;

	/**
	 * Each setter updates both the field and its label. onResult(int) returns the field values.
	 */
	private void setStartDate(long startDate){
		this.startDate = startDate;
		SimpleDateFormat sdf = new SimpleDateFormat(
				"E, d. MMMM yyyy", Locale.getDefault());
		startDateView.setText(sdf.format(new Date(startDate)));
	}
	private void setEndDate(long endDate){
		this.endDate = endDate;
		SimpleDateFormat sdf = new SimpleDateFormat(
				"E, d. MMMM yyyy", Locale.getDefault());
		endDateView.setText(sdf.format(new Date(endDate)));
	}
	/**
	 * Values of which other than 0 or 1 are ignored.
	 */
	private void updateDate(long time, int which) {
		if (which == 0){
			setStartDate(time);
		} else if (which == 1){
			setEndDate(time);
		}
	}

	/**
	 * Copies the id, name and both dates. The type key is written by the calling setter
	 * afterwards.
	 */
	private void putGroupArgs(NoteGroup noteGroup){
		getArguments().putLong("notenGruppernDialog.ID",noteGroup.getId());
		getArguments().putString("notenGruppernDialog.Name",noteGroup.getName());
		getArguments().putLong("notenGruppernDialog.StartDate",noteGroup.getStartDate());
		getArguments().putLong("notenGruppernDialog.EndDate",noteGroup.getEndDate());
	}
	public static NotenGroupDialog newInstance() {
		return new NotenGroupDialog();
	}

	/**
	 * Show date picker dialog
	 * 0: startDate
	 * 1: endDate
	 */
	private void showDatePicker(int which){
		// For a which other than 0 or 1 the picker opens on today.
		Calendar calendar = Calendar.getInstance();
		if(which == 0){
			calendar.setTimeInMillis(startDate);
		} else if(which == 1){
			calendar.setTimeInMillis(endDate);
		}
		// DatePickerDialog and Calendar both count months from 0, so the month is passed through
		// unchanged. setToNoon replaces the time of day taken from the current moment.
		DatePickerDialog dpd = new DatePickerDialog(getContext(),(view, year, month, dayOfMonth) -> {
			Calendar selectedCalendar = Calendar.getInstance();
			selectedCalendar.set(Calendar.YEAR,year);
			selectedCalendar.set(Calendar.MONTH,month);
			selectedCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
			updateDate(MainActivity.setToNoon(selectedCalendar).getTimeInMillis(),which);
		},calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dpd.show();
	}

	public NotenGroupDialog setNewGroup(NoteGroup noteGroup) {
		putGroupArgs(noteGroup);
		getArguments().putInt("notenGruppernDialog.Type", 0);
		return this;
	}
	public NotenGroupDialog setEditGroup(NoteGroup noteGroup) {
		putGroupArgs(noteGroup);
		getArguments().putInt("notenGruppernDialog.Type", 1);
		return this;
	}

	@Override
	protected Bundle onResult(int which) {
		Bundle result = new Bundle();
		// The id is included when a setter chose type 0 or 1. Name and dates are added for the
		// positive button, so any other button returns the id alone.
		if(type == 0 || type == 1){
			result.putLong("notenGruppernDialog.ID",groupId);
		}
		if(which == DialogInterface.BUTTON_POSITIVE){
			result.putString("notenGruppernDialog.Name",nameView.getText().toString());
			result.putLong("notenGruppernDialog.StartDate",startDate);
			result.putLong("notenGruppernDialog.EndDate",endDate);
		}
	return result;
	}

	@Override
	protected View onCreateContentView(Bundle state) {
		View v = inflate(R.layout.dialog_new_gradegroup);

		nameView = v.findViewById(R.id.notenGruppernName);
		startDateView = v.findViewById(R.id.notenGruppernDateStart);
		endDateView = v.findViewById(R.id.notenGruppernDateEnd);

		// Missing keys read as -1, which the check below treats as no usable group data.
		type = getArguments().getInt("notenGruppernDialog.Type",-1);
		groupId = getArguments().getLong("notenGruppernDialog.ID",-1);
		String name = getArguments().getString("notenGruppernDialog.Name");
		startDate = getArguments().getLong("notenGruppernDialog.StartDate",-1);
		endDate = getArguments().getLong("notenGruppernDialog.EndDate",-1);
		// If the id or either date is negative, both dates become today at noon. Example: a new
		// group passed with id -1 opens with today as its start and end, even if it carried dates.
		if(groupId < 0 || startDate < 0 || endDate < 0){
			startDate = endDate = MainActivity.getNoonMillis(new Date().getTime());
		}

		nameView.setText(name);
		setStartDate(startDate);
		setEndDate(endDate);

		// The start row opens the picker with code 0 and the end row with code 1.
		v.findViewById(R.id.notenGruppernLayoutStart).setOnClickListener(v1 -> {
			showDatePicker(0);
		});
		v.findViewById(R.id.notenGruppernLayoutEnd).setOnClickListener(v2 -> {
			showDatePicker(1);
		});
		return v;
	}
}
