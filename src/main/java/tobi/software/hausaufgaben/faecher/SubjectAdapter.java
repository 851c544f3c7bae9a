/*
 * Feeds a RecyclerView with one row per subject followed by one footer row. getItemCount reports
 * one more than the list size, and getItemViewType marks only the last position as type 1, so
 * onCreateViewHolder inflates the footer layout there and a subject row everywhere else.
 * onBindViewHolder fills only subject rows: it tints the icon with the subject color, picks black
 * or white for the abbreviation and builds a teacher and rooms line. The list is held by
 * reference, and moveItem, removeItem and insertItem only send change notifications, so the caller
 * must change that list the same way first.
 */
package tobi.software.hausaufgaben.faecher;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;

public class SubjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Positions 0 to size-1 map straight onto this list, and the footer sits at position size.
     */
    private List<Fach> subjects;
    private OnSubjectClickListener listener;

    public SubjectAdapter(List<Fach> subjects, OnSubjectClickListener listener) {
        this.subjects = subjects;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View itemView;
        // Type 1 comes from getItemViewType and is given to the last position only.
        if (viewType == 1) {
            //Footer
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fach_item_footer, parent, false);
            holder = new FooterViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fach_item, parent, false);
            holder = new SubjectViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 subjects getItemCount is 4, so position 3 is the footer (type 1) and positions 0
        // to 2 are subjects (type 0). With an empty list, the single position 0 is the footer.
        return position == getItemCount() - 1 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder has nothing to bind. The instanceof check also keeps subjects.get from
        // being called with position == size, which would be out of range.
        if (holder instanceof SubjectViewHolder) {
            ((SubjectViewHolder) holder).bind(subjects.get(position), listener);
        }
    }

    @Override
    public int getItemCount() {
        return subjects.size() + 1;
    }

    /**
     * Swaps the whole list and redraws every row without working out which rows changed.
     */
    public void setSubjects(ArrayList<Fach> subjects) {
        this.subjects = subjects;
        notifyDataSetChanged();
    }

    /**
     * Counts subjects only, so it is one less than getItemCount.
     */
    public int getSubjectCount() {
        return subjects.size();
    }


    /**
     * notifyItemChanged(to) makes the moved row bind again after the move notification, so its
     * content is refreshed at its new place.
     */
    public void moveItem(int from, int to) {
        notifyItemMoved(from, to);
        notifyItemChanged(to);
    }

    public void removeItem(int from) {
        notifyItemRemoved(from);
    }

    public void insertItem(int to) {
        notifyItemInserted(to);
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

     class SubjectViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView abbreviationView;
        TextView nameView;
        TextView detailsView;

        SubjectViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon);
            abbreviationView = (TextView) itemView.findViewById(R.id.fach_shortname);
            nameView = (TextView) itemView.findViewById(R.id.fach_name);
            detailsView = (TextView) itemView.findViewById(R.id.fach_details);
        }

        void bind(final Fach subject, final OnSubjectClickListener listener) {
            if (subject != null) {
                // mutate() gives this view its own drawable state, so the tint does not spread to
                // other rows that share the same icon resource.
                Drawable mutableIcon = iconView.getDrawable();
                mutableIcon = DrawableCompat.wrap(mutableIcon.mutate());
                DrawableCompat.setTint(mutableIcon, subject.getColor());
                iconView.setImageDrawable(mutableIcon);

                if (MainActivity.isColorDark(subject.getColor())) {
                    //dark subject
                    abbreviationView.setTextColor(Color.WHITE);
                } else {
                    //light subject
                    abbreviationView.setTextColor(Color.BLACK);
                }

                // Names shorter than two characters are shown whole, because substring(0, 2) would
                // throw on them: "Mathe" gives "Ma", "M" gives "M", and an empty name gives an
                // empty abbreviation.
                if (subject.getName().length() >= 2) {
                    abbreviationView.setText(subject.getName().substring(0, 2));
                } else {
                    abbreviationView.setText(subject.getName());
                }

                nameView.setText(subject.getName());

                // Starts as the placeholder text, and teacherExists records whether a real teacher
                // name replaced it.
                String teacher = detailsView.getContext().getString(R.string.kein_lehrer);
                boolean teacherExists = false;
                if (subject.getTeacher() != null && subject.getTeacher().length() > 0) {
                    teacher = subject.getTeacher();
                    teacherExists = true;
                }

                String rooms = DatabaseAccess.joinStrings(subject.getRooms(), ", ");

                SpannableString informationSpan;
                // A null or empty room string drops the dash. With rooms joined to "A1, B2", the
                // text becomes teacher + " – A1, B2".
                if (rooms != null && rooms.length() > 0) {
                    informationSpan = new SpannableString(teacher + " – " + rooms);
                } else {
                    informationSpan = new SpannableString(teacher);
                }

                // Only a real teacher name gets the span, from 0 to teacher.length(). The
                // placeholder and the rooms keep the view's default color.
                if (teacherExists) {
                    informationSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
                            teacher.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                detailsView.setText(informationSpan);

                // A new listener is set on every bind and captures the subject bound now, so a
                // recycled view reports the subject it currently shows. With a null listener a
                // click does nothing.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSubjectClick(subject);
                        }
                    }
                });
            }
        }
    }

    public interface OnSubjectClickListener {
        void onSubjectClick(Fach subject);
    }
}
