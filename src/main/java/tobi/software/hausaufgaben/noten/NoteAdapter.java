/*
 * Feeds a RecyclerView with a mixed, already ordered list of subject headers and notes, followed
 * by one footer row that has no list entry of its own. View type 0 is a note, 1 a subject header
 * and 2 the footer. The sticky-header library reads the same list through getAdapterData to pin
 * headers. Clicks on rows go to the NoteListener.
 */
package tobi.software.hausaufgaben.noten;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.ColorGradient;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler {

    private List<ListItem> notes;
    private NoteListener listener;
    private Resources resources;

    public NoteAdapter(List<ListItem> notes, NoteListener listener, Resources resources) {
        this.notes = notes;
        this.listener = listener;
        this.resources = resources;
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so positions 0 to notes.size()-1 map directly to list
        // indexes and the last position has no item.
        return 1 + notes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // A footer holder matches neither branch, so the footer position never indexes the list.
        if (viewHolder instanceof NoteViewHolder) {
            ((NoteViewHolder) viewHolder).bind((Note) notes.get(position), listener);
        } else if (viewHolder instanceof SubjectAverageViewHolder){
            ((SubjectAverageViewHolder) viewHolder).bind((SubjectItem) notes.get(position), listener);
        }
    }

    /**
     * Replaces the list reference rather than copying it, and redraws every row.
     */
    public void setItems(ArrayList<ListItem> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Example: with 3 list entries the count is 4, so position 3 is the footer and positions 0
        // to 2 are typed by their entry.
        if (position == getItemCount() - 1) {
            type = 2;
        } else {
            type = notes.get(position) instanceof SubjectItem ? 1 : 0;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 2) {
            View row = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_footer_view, viewGroup, false);
            viewHolder = new FooterViewHolder(row);
        } else if (viewType == 1) {
            View row = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_subject_average_view, viewGroup, false);
            viewHolder = new SubjectAverageViewHolder(row);
        } else {
            View row = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.grades_fragn_note_view, viewGroup, false);
            viewHolder = new NoteViewHolder(row);
        }
        return viewHolder;
    }

    @Override
    public List<?> getAdapterData() {
        return notes;
    }

    /**
     * Counts only notes, leaving out subject headers and the footer.
     */
    public int countNotes() {
        int noteCount = 0;
        for (ListItem i : notes) {
            if (i instanceof Note) noteCount++;
        }
        return noteCount;
    }

    public interface NoteListener {

        void onSubjectClicked(Fach fach);

        void onNoteClicked(Note note);
    }

    /**
     * Lets notes and subject headers share one sortable list; each type implements compareTo to
     * order itself against either kind.
     */
    public interface ListItem extends Comparable<ListItem> { }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }
    }

    class SubjectAverageViewHolder extends RecyclerView.ViewHolder {
        TextView subjectName, averageView;

        SubjectAverageViewHolder(View itemView) {
            super(itemView);
            subjectName = (TextView) itemView.findViewById(R.id.gradesFragNListTextView);
            averageView = (TextView) itemView.findViewById(R.id.averageView);
        }

        /**
         * The average covers only the header's subject within its NoteGroup's start and end dates,
         * taking element 0 of the returned array, shown with one decimal in the device locale.
         */
        void bind(final SubjectItem subject, final NoteListener listener) {
            if (subject != null) {
                subjectName.setText(subject.getSubject().getName());
                float average = DatabaseAccess.calculateSubjectAverages(subject.getSubject(), subject.getNoteGroup().getStartDate(), subject.getNoteGroup().getEndDate())[0];
                averageView.setText(String.format(Locale.getDefault(), "%.01f", average));

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSubjectClicked(subject.getSubject());
                        }
                    }
                });
            }
        }
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageView icon;
        TextView gradeView, subjectNameView, dateView, weightView;

        NoteViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout) itemView.findViewById(R.id.noteViewContainer);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            gradeView = (TextView) itemView.findViewById(R.id.gradesNGradeView);
            subjectNameView = (TextView) itemView.findViewById(R.id.textView13);
            dateView = (TextView) itemView.findViewById(R.id.date);
            weightView = (TextView) itemView.findViewById(R.id.gradeWeightTextView);
        }

        /**
         * The circle is colored by subject or by a gradient over the grade, depending on the
         * preference, and the grade text turns white on dark colors and black on light ones.
         */
        void bind(final Note note, final NoteListener listener) {
            if (note != null) {
                int color;
                if (AppPreferences.gradesCircleSubjectColor) {
                    color = note.getSubject().getColor();
                } else {
                    color = ColorGradient.getGradientColor(resources, note.getGrade());
                }
                Drawable idrawable = DrawableCompat.wrap(icon.getDrawable().mutate());
                DrawableCompat.setTint(idrawable, color);
                icon.setImageDrawable(idrawable);

                int textColor;
                if (MainActivity.isColorDark(color)) {
                    textColor = Color.WHITE;
                } else {
                    textColor = Color.BLACK;
                }
                gradeView.setTextColor(textColor);

                // The grade is shown rounded to a whole number: 2.4 shows 2 and 2.5 shows 3, since
                // Math.round rounds halves up.
                int grade = Math.round(note.getGrade());
                gradeView.setText(String.valueOf(grade));
                subjectNameView.setText(note.getSubject().getName());
                Date date = new Date();
                date.setTime(note.getDate());
                SimpleDateFormat sdfmin = new SimpleDateFormat("d. MMM", Locale.getDefault());
                dateView.setText(sdfmin.format(date));
                // weightView shows the grade type's label, not the weight.
                weightView.setText(Note.typeName(resources, note.getType()));

                itemView.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onNoteClicked(note);
                    }
                });
            }
        }
    }
}
