/*
 * Holds one stored grade: its value, subject, grade type, date in milliseconds and weight, plus
 * the row id. Objects are ordered against other list entries so that, under the first sort order,
 * each note sits below its subject's header, and otherwise by the sort order chosen in
 * AppPreferences. When parcelled, the subject is written as its id and looked up again through
 * DatabaseAccess on read. The class can also open an info dialog for itself.
 */
package tobi.software.hausaufgaben.noten;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.customUiElements.NotenInfoDialog;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class Note implements Parcelable, NoteAdapter.ListItem {
    private long noteId, date;
    private float grade;
    private Fach subject;
    private int type, weight;

    public Note(long id, float grade, Fach subject, int type, long date, int weight) {
        this.noteId = id;
        this.grade = grade;
        this.subject = subject;
        this.type = type;
        this.date = date;
        this.weight = weight;
    }

    @Override
    public int compareTo(NoteAdapter.ListItem o) {
        return compareNotes(o);
    }

    /**
     * Against a subject header, a note of the same subject sorts after it (1); otherwise the
     * subject names decide, ignoring case. Between notes, gradesSortOrder selects the ordering.
     * Order 0 groups by subject name, then older date first, then lower grade first. Orders 1 and
     * 2 sort by date, ascending and descending, breaking ties by name and then grade. Orders 3 and
     * 4 sort by grade, ascending and descending, breaking ties by older date and then name. Any
     * other sort order returns 0.
     */
    public int compareNotes(NoteAdapter.ListItem other) {
        int value = 0;
        if (other instanceof SubjectItem) {
            SubjectItem o = (SubjectItem) other;

            if (o.getSubject().getId() == subject.getId()) {
                value = 1;
            } else {
                value = subject.getName().compareToIgnoreCase(o.getSubject().getName());
            }
        } else if (other instanceof Note) {
            Note o = (Note) other;
            if (AppPreferences.gradesSortOrder == 0) {
                // Subjects are matched by id, but different subjects whose names differ only in
                // case compare as 0 here.
                if (subject.getId() == o.getSubject().getId()) {
                    if (date > o.getDate()) {
                        value = 1;
                    } else if (date < o.getDate()) {
                        value = -1;
                    } else {
                        value = Float.compare(grade, o.getGrade());
                    }
                } else {
                    value = subject.getName().compareToIgnoreCase(o.getSubject().getName());
                }
            } else if (AppPreferences.gradesSortOrder == 1 || AppPreferences.gradesSortOrder == 2) {
                if (date > o.getDate()) {
                    value = (AppPreferences.gradesSortOrder == 1) ? 1 : -1;
                } else if (date < o.getDate()) {
                    value = (AppPreferences.gradesSortOrder == 1) ? -1 : 1;
                } else {
                    value = subject.getName().compareToIgnoreCase(o.getSubject().getName());
                    if (value == 0) {
                        value = Float.compare(grade, o.getGrade());
                    }
                }
            } else if (AppPreferences.gradesSortOrder == 3 || AppPreferences.gradesSortOrder == 4) {
                if (grade > o.getGrade()) {
                    value = (AppPreferences.gradesSortOrder == 3) ? 1 : -1;
                } else if (grade < o.getGrade()) {
                    value = (AppPreferences.gradesSortOrder == 3) ? -1 : 1;
                } else {
                    if (date > o.getDate()) {
                        value = 1;
                    } else if (date < o.getDate()) {
                        value = -1;
                    } else {
                        value = subject.getName().compareToIgnoreCase(o.getSubject().getName());
                    }
                }
            }
        }
        return value;
    }

    @Override
    public int describeContents() {
        return hashCode();
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them; both sides must
     * change together. The subject travels only as its id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(noteId);
        dest.writeFloat(grade);
        dest.writeLong(subject.getId());
        dest.writeInt(type);
        dest.writeLong(date);
        dest.writeInt(weight);
    }

    public Note(Parcel in) {
        noteId = in.readLong();
        grade = in.readFloat();
        // The subject is rebuilt from the database by id, so unparcelling needs database access
        // and reflects the subject's current stored state.
        subject = DatabaseAccess.getSubjectById(in.readLong());
        type = in.readInt();
        date = in.readLong();
        weight = in.readInt();
    }

    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    public long getNoteId() {
        return noteId;
    }

    public float getGrade() {
        return grade;
    }

    public Fach getSubject() {
        return subject;
    }

    public int getType() {
        return type;
    }

    public void setGrade(float newGrade) {
        grade = newGrade;
    }

    public void setWeight(int newWeight) {
        weight = newWeight;
    }

    public void setType(int newType) {
        type = newType;
    }

    public void setDate(long newDate) {
        date = newDate;
    }

    public void setSubject(Fach subject) {
        this.subject = subject;
    }

    public int getWeight() {
        return weight;
    }

    public long getDate() {
        return date;
    }

    /**
     * Maps a stored type to its display label; a type outside the array falls back to the first
     * entry, so with three labels both -1 and 5 show label 0.
     */
    public static String typeName(Resources r, int type) {
        String[] noteTypes = r.getStringArray(R.array.note_types);
        String type_string;
        if (type < 0 || type >= noteTypes.length) {
            type_string = noteTypes[0];
        } else {
            type_string = noteTypes[type];
        }
        return type_string;
    }

    /**
     * Builds the info dialog with a close button. The button for opening a test is added only when
     * requested and when the database has tests linked to this grade.
     */
    private eltos.simpledialogfragment.SimpleDialog createDialog(Context context, Bundle extras, boolean button) {
        NotenInfoDialog dialog = NotenInfoDialog.newInstance().setGrade(this, context.getResources())
                .pos(R.string.schliessen).extra(extras);
        if (button && !DatabaseAccess.getTestsForGrade(this).isEmpty())
            dialog.neg(R.string.arbeit_oeffnen);

        return dialog;
    }

    public void showDialog(Context context, android.support.v4.app.Fragment host, String tag, boolean button, Bundle extras) {
        createDialog(context, extras, button).show(host, tag);
    }

    public void showDialog(Context context, FragmentActivity activity, String tag, boolean button, Bundle extras) {
        createDialog(context, extras, button).show(activity, tag);
    }
}
