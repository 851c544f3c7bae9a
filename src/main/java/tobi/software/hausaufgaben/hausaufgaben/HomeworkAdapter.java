/*
 * Feeds a RecyclerView with homework rows and section headers from a shared list of ListItem, plus
 * one footer row after the last item that is not stored in the list. getItemCount and
 * getItemViewType account for that footer position, and onCreateViewHolder inflates one layout per
 * view type. onBindViewHolder casts the list entry to Homework or HeaderItem according to the
 * holder it receives. The same list is handed to the sticky headers library through
 * getAdapterData. moveItem, insertItem and removeItem only send change notifications, so whoever
 * owns the list must change it first.
 */
package tobi.software.hausaufgaben.hausaufgaben;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class HomeworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler {

    /**
     * Holds the list passed in, not a copy, so changes made by its owner become visible once a
     * notify call follows.
     */
    private List<ListItem> items;
    private Resources resources;
    /**
     * Called when a homework row is tapped.
     */
    private OnHomeworkClickListener listener;

    public HomeworkAdapter(List<ListItem> items, OnHomeworkClickListener listener, Resources resources) {
        this.items = items;
        this.listener = listener;
        this.resources = resources;
    }

    // one extra row for the footer
    @Override
    public int getItemCount() {
        // With three items this reports four rows, the last being the footer.
        return this.items.size()+1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders match neither branch, so nothing is bound and items.get is never asked
        // for the footer position.
        if (holder instanceof HomeworkViewHolder) {
            HomeworkViewHolder homeworkViewHolder = (HomeworkViewHolder) holder;
            Homework item = (Homework) items.get(position);
            homeworkViewHolder.bind(item, listener);
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            HeaderItem item = (HeaderItem) items.get(position);
            headerViewHolder.bind(item);
        }
    }

    /**
     * Replaces the whole list and redraws every row; the new list is also what getAdapterData
     * returns from then on.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // 2: footer, 1: header, 0: homework
    @Override
    public int getItemViewType(int position) {
        // The footer check must come first: its position equals items.size(), which items.get
        // would reject.
        if(position==getItemCount()-1){
            return 2;
        }else {
            ListItem item = items.get(position);
            return item instanceof HeaderItem ? 1 : 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder=null;
        if(viewType== 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer_listitem,parent,false);
            viewHolder = new FooterViewHolder(view);
        }else if(viewType== 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.homework_list_header_item, parent, false);
            viewHolder = new HeaderViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.homework_list_item, parent, false);
            viewHolder = new HomeworkViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public List<?> getAdapterData() {
        return this.items;
    }

    public int countHomework() {
        // Counts only Homework, so a list holding just headers counts as empty.
        int cnt = 0;
        for (ListItem item : this.items) {
            if (item instanceof Homework) {
                cnt = cnt + 1;
            }
        }
        return cnt;
    }

    public void moveItem(int from, int to) {
        // The row is also rebound at its new position, so content that changed along with the move
        // is redrawn.
        this.notifyItemMoved(from, to);
        this.notifyItemChanged(to);
    }

    public void insertItem(int pos) {
        this.notifyItemInserted(pos);
    }

    public void removeItem(int pos) {
        this.notifyItemRemoved(pos);
    }

    public interface OnHomeworkClickListener {
        void onHomeworkClick(Homework homework);
    }

    public class HomeworkViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subjectView;
        TextView dateView;
        ImageView icon;
        ImageView doneIcon;
        TextView dayCountView;
        TextView descriptionView;
        RelativeLayout card;

        HomeworkViewHolder(View itemView) {
            super(itemView);
            this.card = (RelativeLayout) itemView.findViewById(R.id.fragment_content);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.dayCountView = (TextView) itemView.findViewById(R.id.daysLabel);
            this.subjectView = (TextView) itemView.findViewById(R.id.list_homework_item_subject);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.list_homework_item_description);
            this.dateView = (TextView) itemView.findViewById(R.id.dateTextView);
            this.doneIcon = (ImageView) itemView.findViewById(R.id.list_homework_item_status);
        }

        void bind(final Homework homework, final OnHomeworkClickListener listener) {
            if (homework != null) {
                // mutate gives this view its own drawable state, so tinting with the subject color
                // does not leak into other rows sharing the same drawable.
                Drawable wrappedDrawable = DrawableCompat.wrap(icon.getDrawable().mutate());
                DrawableCompat.setTint(wrappedDrawable, homework.getSubject().getColor());
                icon.setImageDrawable(wrappedDrawable);

                Date date = new Date();
                date.setTime(homework.getDueDate());
                SimpleDateFormat sdf = new SimpleDateFormat("d. MMM", Locale.getDefault());
                dateView.setText(sdf.format(date));

                // The day count text is white on dark subject colors and black on light ones, as
                // MainActivity.isColorDark decides.
                if (MainActivity.isColorDark(homework.getSubject().getColor())) {
                    dayCountView.setTextColor(Color.WHITE);
                } else {
                    dayCountView.setTextColor(Color.BLACK);
                }

                // A negative diff[0] hides the count, zero shows a plain "0", and otherwise the
                // product diff[0] * diff[1] is shown.
                int[] diff = MainActivity.findNextMatchingDayMillis(Calendar.getInstance(), homework.getDueDate(), AppPreferences.dateRangeList);
                if (diff[0] < 0) {
                    dayCountView.setVisibility(View.INVISIBLE);
                } else {
                    if (diff[0] == 0) {
                        dayCountView.setVisibility(View.VISIBLE);
                        dayCountView.setText("0");
                    } else {
                        dayCountView.setVisibility(View.VISIBLE);
                        // The pattern gives both halves an explicit sign: 3 and 1 give "+3", and 3
                        // and -1 give "-3"; zero is handled above, so it never shows as "+0".
                        DecimalFormat df = new DecimalFormat("+#;-#");
                        dayCountView.setText(df.format((diff[0] * diff[1])));
                    }
                }

                // itemView is the view holder's root view
                if (homework.isSticky()) {
                    //done Homework -> green Icon
                    Drawable img = resources.getDrawable(R.drawable.ic_done_black_24dp);
                    img = DrawableCompat.wrap(img.mutate());
                    DrawableCompat.setTint(img, resources.getColor(R.color.colorGreen));
                    doneIcon.setImageDrawable(img);
                    dateView.setTextColor(Color.BLACK);
                    itemView.setBackgroundColor(resources.getColor(R.color.disabled));
                    card.setAlpha(0.6f);
                    // OR adds only the strike-through bit and keeps the other paint flags; the
                    // open branch clears it again with AND NOT, because recycled holders keep the
                    // flags, colors and alpha of their previous item.
                    subjectView.setPaintFlags(subjectView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    descriptionView.setPaintFlags(descriptionView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    dateView.setPaintFlags(dateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    //not done Homework -> red Icon
                    Drawable img = resources.getDrawable(R.drawable.ic_highlight_off_black_24dp);
                    img = DrawableCompat.wrap(img.mutate());
                    // A negative diff[1] colors icon and date red; otherwise a diff[0] from 0 up
                    // to AppPreferences.dateRangeDueSoon uses the accent color, and anything else
                    // stays black.
                    if (diff[1] < 0) {
                        DrawableCompat.setTint(img, resources.getColor(R.color.colorRed));
                        dateView.setTextColor(resources.getColor(R.color.colorRed));
                    } else if (diff[0] <= AppPreferences.dateRangeDueSoon && diff[0] >= 0) {
                        DrawableCompat.setTint(img, resources.getColor(R.color.colorAccent));
                        dateView.setTextColor(resources.getColor(R.color.colorAccent));
                    } else {
                        DrawableCompat.setTint(img, Color.BLACK);
                        dateView.setTextColor(Color.BLACK);
                    }
                    doneIcon.setImageDrawable(img);
                    itemView.setBackgroundColor(resources.getColor(R.color.fastAdapterBackground));
                    card.setAlpha(1.0f);
                    subjectView.setPaintFlags(subjectView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    descriptionView.setPaintFlags(descriptionView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    dateView.setPaintFlags(dateView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                subjectView.setText(homework.getSubject().getName());
                titleView.setText(homework.getTitle());
                // A null or empty description shows the placeholder text instead.
                if (homework.getDescription() != null && homework.getDescription().length() > 0) {
                    descriptionView.setText(homework.getDescription());
                } else {
                    descriptionView.setText(R.string.keine_beschreibung);
                }
                // The listener is replaced on every bind, so a recycled row reports the homework
                // it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onHomeworkClick(homework);
                    }
                });
            }
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.homework_list_header_item);
        }

        void bind(HeaderItem item) {
            // A null item leaves the previous title in place.
            if (item != null) {
                titleView.setText(item.getTitle());
            }
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * The footer layout needs no binding, so this holder keeps no views.
         */
        public FooterViewHolder(View itemView) {
            super(itemView);

        }
    }

}
