/*
 * Shows a list of agenda items in a RecyclerView, using one of two row layouts per item.
 * getItemViewType turns each item's type into view type 1 (task row) or 0 (lesson row).
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder hands the item
 * to that holder's bind after checking the holder's class. All rows share the adapter's item list
 * and click listener, and lesson rows also read the date flag and text colour when they are bound.
 * Holders are recycled, so each bind resets every view state it can change, not only the
 * non-default case.
 */
package tobi.software.hausaufgaben.calendar;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tobi.software.hausaufgaben.R;

/**
 * Adapter for a mixed agenda list. Items whose getItemType() is 3 use the simple task row. All
 * other items use the lesson row, which has the subject tint, strike-through and an optional date.
 */
public class HomeworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Held by reference as passed in, so edits made to this list elsewhere appear only after the
     * adapter is notified.
     */
    private List<? extends AgendaItem> items;
    private OnItemClickListener listener;
    /**
     * Read by every lesson row when it is bound. textColor stays 0 until setDateOptions is called.
     */
    private boolean showDates = false;
    private int textColor;

    public interface OnItemClickListener {
        void onItemClick(AgendaItem item);
    }

    /**
     * The listener may be null; rows then ignore clicks, because each click checks it first.
     */
    public HomeworkAdapter(List<? extends AgendaItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the two holder classes made in onCreateViewHolder exist, so every position falls
        // into one of these branches.
        if (holder instanceof LessonViewHolder) {
            ((LessonViewHolder) holder).bind(items.get(position), this.listener);
        } else if (holder instanceof TaskViewHolder){
            ((TaskViewHolder) holder).bind(items.get(position), this.listener);
        }
    }

    /**
     * Unlike the constructor, this takes an ArrayList. notifyDataSetChanged rebinds every visible
     * row with the new list.
     */
    public void setItems(ArrayList<? extends AgendaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so rows already on screen keep their old date display until
     * they are bound again.
     */
    public void setDateOptions(boolean showDates, int textColor) {
        this.showDates = showDates;
        this.textColor = textColor;
    }

    @Override
    public int getItemViewType(int position) {
        // items of type 3 use the simple task layout
        return items.get(position).getItemType() == 3 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // getItemViewType returns view type 1 for items of type 3. Every other item gets the
        // lesson layout.
        if (viewType == 1) {
            View taskView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homework_simple_list_item, parent, false);
            holder = new TaskViewHolder(taskView);
        }else {
            View lessonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.exam_list_item, parent, false);
            holder = new LessonViewHolder(lessonView);
        }
        return holder;
    }

    private class LessonViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView nameView;
        TextView teacherView;
        ImageView warningView;
        TextView dateView;
        LinearLayout rowLayout;

        LessonViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.lesson_icon);
            this.nameView = itemView.findViewById(R.id.lesson_fach);
            this.teacherView = itemView.findViewById(R.id.lesson_lehrer);
            this.warningView = itemView.findViewById(R.id.lesson_warning);
            this.dateView = itemView.findViewById(R.id.lesson_date);
            this.rowLayout = itemView.findViewById(R.id.exam_layout);
        }

        void bind(final AgendaItem item, final OnItemClickListener listener) {
            if (item != null) {
                // mutate() gives this drawable its own state, so tinting it does not recolour
                // other rows that share the same icon resource.
                Drawable drawable = DrawableCompat.wrap(this.iconView.getDrawable().mutate());
                DrawableCompat.setTint(drawable, item.getSubject().getColor());
                this.iconView.setImageDrawable(drawable);


                // Both branches set the alpha and both strike-through flags, so a recycled holder
                // never keeps the look of the item it showed before. A sticky item is drawn at 60%
                // opacity with struck-through text.
                if (item.isSticky()) {
                    rowLayout.setAlpha(0.6f);
                    nameView.setPaintFlags(nameView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                    teacherView.setPaintFlags(teacherView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    rowLayout.setAlpha(1);
                    // ANDing with the inverted flag clears only strike-through and keeps every
                    // other paint flag.
                    nameView.setPaintFlags(nameView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    teacherView.setPaintFlags(teacherView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }

                // items of type 1 show the warning icon
                if (item.getItemType() == 1) {
                    this.warningView.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so the hidden warning takes no space in the row.
                    this.warningView.setVisibility(View.GONE);
                }

                this.nameView.setText(item.getSubject().getName());
                this.teacherView.setText(item.getTitle());
                if (showDates) {
                    // The pattern gives the day without a leading zero, a dot, and the short month
                    // name in the device language. For example, 5 March shows as "5. Mar" under an
                    // English locale.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d. MMM", Locale.getDefault());
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setTextColor(textColor);
                    // The item date is read as epoch milliseconds.
                    dateView.setText(simpleDateFormat.format(new Date(item.getDate())));
                } else {
                    dateView.setVisibility(View.GONE);
                }

                // A new listener is set on each bind, so a click reports the item now shown in the
                // row, not one from an earlier bind.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(item);
                        }
                    }
                });
            }
        }
    }

    private class TaskViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView dateText;

        TaskViewHolder(View itemView) {
            super(itemView);
            this.dateText = itemView.findViewById(R.id.homework_list_item_date);
            this.titleText = itemView.findViewById(R.id.homework_list_item_title);
        }

        /**
         * A null item is skipped, so the row keeps whatever it showed before.
         */
        void bind(final AgendaItem item, final OnItemClickListener listener) {
            if (item != null) {
                this.titleText.setText(item.getTitle());
                this.dateText.setText(String.valueOf(item.getId()));

                // Replaced on each bind for the same reason as in the lesson row.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(item);
                        }
                    }
                });
            }
        }
    }
}
