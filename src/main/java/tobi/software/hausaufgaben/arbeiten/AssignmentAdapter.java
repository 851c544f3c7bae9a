/*
 * Feeds a RecyclerView with one card per Arbeit, then a single footer row at the last position.
 * getItemCount adds one for the footer, getItemViewType gives that last slot type 1,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder passes only real items to
 * ItemViewHolder.bind. bind reads AppPreferences statics and a MainActivity helper to choose the
 * countdown text, the status icon and colour, and whether the card is dimmed and struck through.
 * The list is held by reference, and the move, remove and insert methods only send notifications,
 * so callers must change the list first.
 */
package tobi.software.hausaufgaben.arbeiten;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class AssignmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held as given, without a copy; the footer is not in it, so adapter positions 0 to size-1
     * index it directly.
     */
    private List<Arbeit> assignments;
    private AssignmentClickListener listener;
    private Resources resources;

    public interface AssignmentClickListener {
        void onAssignmentClick (Arbeit assignment);
    }

    public AssignmentAdapter(List<Arbeit> assignments, AssignmentClickListener listener, Resources resources) {
    this.assignments = assignments;
    this.listener = listener;
    this.resources = resources;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView icon;
        TextView daysLeft;
        TextView subject;
        TextView title;
        TextView topics;
        TextView date;
        ImageView statusIcon;

        ItemViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.assignment_card_container);
            icon = view.findViewById(R.id.icon);
            daysLeft = view.findViewById(R.id.days_left_textview);
            subject = view.findViewById(R.id.name_textview);
            title = view.findViewById(R.id.title_textview);
            topics = view.findViewById(R.id.topics_textview);
            date = view.findViewById(R.id.dateTextView);
            statusIcon = view.findViewById(R.id.status_image_view);
        }

        /**
         * Holders are recycled, so each branch below sets or clears every property the other
         * branch changes. A null arbeit returns early and leaves the row showing its previous
         * binding.
         */
        void bind(final Arbeit arbeit, final AssignmentClickListener listener) {
            if (arbeit == null)
                return;

            // mutate() gives this row its own drawable state, so the subject tint does not spread
            // to other rows that share the same resource.
            Drawable iconDrawable = DrawableCompat.wrap(icon.getDrawable().mutate());
            DrawableCompat.setTint(iconDrawable, arbeit.getSubject().getColor());
            icon.setImageDrawable(iconDrawable);


            // The due date, in epoch milliseconds.
            Date dueDate = new Date();
            dueDate.setTime(arbeit.getDate());
            SimpleDateFormat format = new SimpleDateFormat("d. MMM", Locale.getDefault());
            date.setText(format.format(dueDate));

            // The count text is white on a dark subject colour and black on a light one.
            if (MainActivity.isColorDark(arbeit.getSubject().getColor())) {
                daysLeft.setTextColor(Color.WHITE);
            } else {
                daysLeft.setTextColor(Color.BLACK);
            }

            // result[0] is used as a day count and result[1] as its sign. A negative sign marks
            // the item as past, and the shown number is their product.
            int[] result = MainActivity.findNextMatchingDayMillis(Calendar.getInstance(), arbeit.getDate(), AppPreferences.testDateRangeList);
            // With grade replacement on, a graded item shows its grade rounded to a whole number,
            // e.g. 2.5 becomes 3.
            if (AppPreferences.testReplaceWithNote && arbeit.getNote() != null) {
                daysLeft.setVisibility(View.VISIBLE);
                int displayedNumber = Math.round(arbeit.getNote().getGrade());
                daysLeft.setText(String.valueOf(displayedNumber));
            } else if (AppPreferences.testReplaceWithNote && !AppPreferences.testShowAbbreviationIfNoGrade) {
                daysLeft.setVisibility(View.INVISIBLE);
            } else {
                if (result[0] < 0)
                    daysLeft.setVisibility(View.INVISIBLE);
                else if (result[0] == 0) {
                    daysLeft.setVisibility(View.VISIBLE);
                    daysLeft.setText("0");
                } else {
                    daysLeft.setVisibility(View.VISIBLE);
                    // The pattern forces a sign: count 3 with sign 1 shows "+3", and with sign -1
                    // shows "-3". A count of 0 is caught above, so "+0" never appears.
                    NumberFormat signedFormat = new DecimalFormat("+#;-#");
                    daysLeft.setText(signedFormat.format(result[0]*result[1]));
                }
            }
            // Past items get the mode-1 icon tinted green, a 0.6-alpha container and
            // struck-through text.
            if (result[1] < 0) {
                Drawable imageViewTint = getTintedIcon(arbeit.getGradeType(), 1);
                DrawableCompat.setTint(imageViewTint, resources.getColor(R.color.colorGreen));
                statusIcon.setImageDrawable(imageViewTint);
                date.setTextColor(Color.BLACK);

                itemView.setBackgroundColor(resources.getColor(R.color.check_answer_background));
                container.setAlpha(0.6f);
                subject.setPaintFlags(subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                topics.setPaintFlags(topics.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                date.setPaintFlags(date.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            } else {
                // Among items that are not past, counts from 0 up to testDateRangeDueSoon
                // inclusive are yellow. With a limit of 3, counts 0 to 3 turn yellow and 4 stays
                // black.
                if (result[0] <= AppPreferences.testDateRangeDueSoon && result[0] >= 0) {
                    Drawable imageViewTint = getTintedIcon(arbeit.getGradeType(), 2);
                    DrawableCompat.setTint(imageViewTint, resources.getColor(R.color.colorYellow));
                    date.setTextColor(resources.getColor(R.color.colorYellow));
                    statusIcon.setImageDrawable(imageViewTint);
                } else {
                    Drawable imageViewTint = getTintedIcon(arbeit.getGradeType(), 0);
                    DrawableCompat.setTint(imageViewTint, Color.BLACK);
                    date.setTextColor(Color.BLACK);
                    statusIcon.setImageDrawable(imageViewTint);
                }
                // Undoes what a past binding may have left on this recycled row. ANDing with the
                // inverted flag clears only strikethrough and keeps the other paint flags.
                itemView.setBackgroundColor(resources.getColor(R.color.check_assignment_background));
                container.setAlpha(1f);
                subject.setPaintFlags(subject.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                title.setPaintFlags(title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                topics.setPaintFlags(topics.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                date.setPaintFlags(date.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            subject.setText(arbeit.getSubject().getName());
            title.setText(arbeit.getTitle());

            if (arbeit.getDescription() != null && arbeit.getDescription().length() > 0)
                topics.setText(arbeit.getDescription());
            else
                topics.setText(R.string.keine_themen);

            // Set again on every bind, so a click reports the item now in this row and not one
            // from an earlier binding.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAssignmentClick(arbeit);
                }
            });
        }
    }

    /**
     * Holds the end-of-list row; it carries no data, so onBindViewHolder skips it.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Types 1 and 2 each have one fixed icon whatever the mode; any other type picks by mode.
     * Callers tint the result, which is why each drawable is mutated.
     */
    private Drawable getTintedIcon(int type, int mode) {
        Drawable icon;
        if (type == 1) {
            icon = DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_class_quiz).mutate());
        } else if (type == 2) {
            icon = DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_class_project).mutate());
        } else {
            // mode 0 = normal, 1 = past, 2 = due soon
            if (mode == 1) {
                icon = DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_assignment_turned_in).mutate());
            } else if (mode == 2) {
                icon = DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_assignment_late).mutate());
            } else {
                icon = DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_assignment).mutate());
            }
        }
        return icon;
    }

    public void setAssignments(ArrayList<Arbeit> assignments) {
        this.assignments = assignments;
        notifyDataSetChanged();
    }

    /**
     * Counts assignments only, one less than getItemCount, which includes the footer.
     */
    public int getAssignmentCount() {
        return assignments.size();
    }

    // the last position holds the end-of-list footer
    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1)
            return 1;
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.end_of_list, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_assignment, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return assignments.size() + 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(assignments.get(position), listener);
        }
    }

    /**
     * Returns the first item whose date is at or after today's noon, which is the first upcoming one
     * only if the list is ordered by date. With none, the last index; -1 for an empty list.
     */
    public int getTodayPosition() {
        int i = 0;
        for (Arbeit a : assignments) {
            if(a.getDate() >= MainActivity.getNoonMillis(new Date().getTime()))
                return i;
            i += 1;
        }

        return assignments.size() - 1;
    }

    public void moveItem(int start, int end) {
        // The extra change notification re-binds the moved row at its new position so it is drawn
        // with current data.
        notifyItemMoved(start, end);
        notifyItemChanged(end);
    }

    /**
     * Only notifies; the caller must already have removed or inserted the item in the shared list
     * at this index.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    public void insertItem(int position) {
        notifyItemInserted(position);
    }
}
