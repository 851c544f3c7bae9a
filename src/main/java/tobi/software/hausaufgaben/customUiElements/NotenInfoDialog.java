/*
 * Shows the details of one grade passed in by setGrade: the subject name in its colour, the grade
 * to two decimals, the type name resolved in advance, the weight as a percentage, a long date and
 * the title of a linked test. The delete and edit buttons close the dialog and then report their
 * own result code to the listener. Without a grade argument the layout is returned unfilled.
 */
package tobi.software.hausaufgaben.customUiElements;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eltos.simpledialogfragment.CustomViewDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.noten.Note;

public class NotenInfoDialog extends CustomViewDialog<NotenInfoDialog> {
	
	public static NotenInfoDialog newInstance() {
		return new NotenInfoDialog();
	}
	
	/**
	 * The type name is resolved with Resources here and stored as a string, so onCreateContentView needs no
	 * Resources for it. grade must not be null, since getType is called on it.
	 */
	public NotenInfoDialog setGrade(Note grade, Resources res) {
		getArguments().putParcelable("myNotenInfoDialogdata_set",grade);
		getArguments().putString("myNotenInfoDialogtime_string",Note.typeName(res, grade.getType()));
		return this;
	}
	
	@Override
	protected View onCreateContentView(Bundle state) {
		View v = inflate(R.layout.dialog_details_grades);
		
		// Null when setGrade was never called, and then every label keeps its layout default.
		Note grade = getArguments().getParcelable("myNotenInfoDialogdata_set");
		
		if (grade != null) {
			TextView title = v.findViewById(R.id.details_note_name);
			TextView grades_value = v.findViewById(R.id.details_note_word_value);
			TextView subtitle = v.findViewById(R.id.details_note_name_value);
			TextView weight = v.findViewById(R.id.details_note_weight);
			TextView date = v.findViewById(R.id.details_note_date);
			TextView related_test = v.findViewById(R.id.details_note_test);
			Button deleteButton = v.findViewById(R.id.report_delete_details_grade);
			Button editButton = v.findViewById(R.id.report_edit_details_grade);
			
			title.setText(grade.getSubject().getName());
			title.setTextColor(grade.getSubject().getColor());
			// Two decimals in the default locale. Example: 2.5 shows as "2.50", or "2,50" in a
			// locale that uses a comma.
			grades_value.setText(String.format(Locale.getDefault(), "%.02f", grade.getGrade()));
			subtitle.setText(getArguments().getString("myNotenInfoDialogtime_string"));
			// %d needs getWeight to return an integral type. A weight of 50 shows as "50%".
			weight.setText(String.format(Locale.getDefault(), "%d%%", grade.getWeight()));
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EE, d. MMMM yyyy", Locale.getDefault());
			date.setText(sdf.format(new Date(grade.getDate())));
			// When several tests are linked to the grade, the first one in the returned list is
			// shown.
			ArrayList<Arbeit> tests = DatabaseAccess.getTestsForGrade(grade);
			if (tests.isEmpty()) {
				related_test.setText(R.string.keine_verbundene_arbeit);
			} else {
				related_test.setText(tests.get(0).getTitle());
			}
			
			
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed first, then the result is reported: -11 means delete
					// and -10 means edit. Receivers tell the two actions apart by these codes.
					NotenInfoDialog.this.getDialog().dismiss();
					NotenInfoDialog.this.callResultListener(-11, null);
				}
			});
			
			// Same order as delete: dismiss, then report -10 for edit.
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NotenInfoDialog.this.getDialog().dismiss();
					NotenInfoDialog.this.callResultListener(-10, null);
				}
			});
		}
		
		return v;
	}
}
