/*
 * Models one test entry: its id, title, description, subject, optional grade, date in epoch
 * milliseconds and reminder flag. compareTo and compareByDate order tests by date, then by subject
 * name and title. onClick opens DetailArbeitActivity for the test's id. buildShareText and
 * buildCalendarIntent turn the entry into share text or a calendar insert Intent, and both return
 * an empty result when no subject is set.
 */
package tobi.software.hausaufgaben.arbeiten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.calendar.AgendaItem;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.noten.Note;

public class Arbeit implements Comparable, AgendaItem {
	private long id;
	private String title;
	private String description;
	private Fach subject;
	/**
	 * May be null when the test has no grade yet; getGradeType then returns 0, and the share and
	 * calendar texts fall back to the plain R.string.arbeit label.
	 */
	private Note note;
	/**
	 * Epoch milliseconds, passed directly to Date, Calendar.setTimeInMillis and the calendar event
	 * extras.
	 */
	private long date;
	private boolean checked;

	public Arbeit(long id, String title, String description, Fach subject, Note note, long date, boolean checked) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.subject = subject;
		this.note = note;
		this.date = date;
		this.checked = checked;
		Log.i("Arbeit", "created: " + this.note);
	}

	/**
	 * The modifier only scales the date comparison. Ties on the date fall through to a
	 * case-insensitive comparison of subject names and then titles, which the modifier does not
	 * affect. For example, two tests on the same day in "Math" and "math" compare equal on
	 * subject, so their titles decide the order.
	 */
	private int compareWith(Arbeit toCompare, int modifier) {
		int result;
		if (this.date > toCompare.getDate())
			result = modifier * 1;
		else if (this.date < toCompare.getDate())
			result = modifier * (-1);
		else {
			result = this.subject.getName().compareToIgnoreCase(toCompare.getSubject().getName());
			if (result == 0)
				result = this.title.compareToIgnoreCase(toCompare.getTitle());
		}
		return result;
	}

	public int compareByDate(Arbeit toCompare) {
		return compareWith(toCompare, 1);
	}


	public long getId() {
		return id;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * With a null parent the detail screen starts without a result; otherwise the parent receives
	 * the result under requestCode. In both cases the screen finds the test through the "id"
	 * extra.
	 */
	@Override
	public void onClick(Context c, Activity parent, int requestCode) {
		Intent detailIntent = new Intent(c, DetailArbeitActivity.class);
		detailIntent.putExtra("id", id);
		if (parent == null)
			c.startActivity(detailIntent);
		else
			parent.startActivityForResult(detailIntent, requestCode);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSubject(Fach subject) {
		this.subject = subject;
	}

	public void setNote(Note note) {
		this.note = note;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Returns a two-element array of a subject line and a body, or two empty strings when no
	 * subject is set. The body is made of a heading of type and date, an underline of '=', the
	 * subject, the grade when present, and then the title followed by the description when it is
	 * non-empty.
	 */
	String[] buildShareText(Resources res) {
		String[] share;
		if (subject != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("EEE dd.MM.yy", Locale.getDefault());
			String type = note != null ? Note.typeName(res, note.getType()) : res.getString(R.string.arbeit);
			String subjectLine = this.subject.getName() + " \u2013 " + type;
			StringBuilder body = new StringBuilder(type).append(" ").append(sdf.format(new Date(date))).append("\n");
			// The length includes the trailing newline, so the underline is three characters
			// longer than the visible heading: a 15-character heading gets 18 '=' characters.
			int length = body.length();
			for (int i = 0; i < length + 2; i++) {
				body.append("=");
			}
			body.append("\n");
			body.append(this.subject.getName()).append("\n");
			if (note != null)
				body.append(res.getString(R.string.note)).append(": ").append(String.format(Locale.getDefault(), "%.02f", note.getGrade())).append("\n");
			body.append(title);
			if (description != null && description.length() > 0)
				body.append(":\n").append(description);
			share = new String[]{subjectLine, body.toString()};
		} else
			share = new String[]{"", ""};
		return share;
	}

	/**
	 * Returns null when no subject is set, and callers must check for that. Otherwise it builds an
	 * all-day insert event whose begin and end are both the test date. The event location is the
	 * lesson text that DatabaseAccess finds for the subject on that date.
	 */
	Intent buildCalendarIntent(Resources res) {
		Intent calendarIntent = null;
		if (subject != null) {
			StringBuilder body = new StringBuilder();

			String type = note != null ? Note.typeName(res, note.getType()) : res.getString(R.string.arbeit);
			if (note != null)
				body.append(res.getString(R.string.note)).append(": ").append(String.format(Locale.getDefault(), "%.02f", note.getGrade())).append("\n");
			body.append(type);

			if (description != null && description.length() > 0)
				body.append(":\n").append(description);

			String location = DatabaseAccess.getLessonText(subject, date);

			calendarIntent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date)
				.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
				.putExtra(CalendarContract.Events.TITLE, subject.getName() + " \u2013 " + title)
				.putExtra(CalendarContract.Events.DESCRIPTION, body.toString())
				.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		}
		return calendarIntent;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int compareTo(Object another) {
		return compareByDate((Arbeit) another);
	}

	@Override
	public Fach getSubject() {
		return subject;
	}

	public Note getNote() {
		return note;
	}

	@Override
	public long getDate() {
		return date;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * 0 means no grade. DetailArbeitActivity picks its header icon from this value.
	 */
	public int getGradeType() {
		return note != null ? note.getType() : 0;
	}

	@Override
	public boolean isSticky() {
		return false;
	}

	@Override
	public int getItemType() {
		return 1;
	}
}
