/*
 * Fills a RecyclerView with one header row at adapter position 0, followed by one row per
 * AgendaItem at position index + 1. getItemViewType sorts each item into view type 1 (a date row,
 * when getItemType() is negative) or 2 (an ordinary item row), and onCreateViewHolder builds the
 * matching holder. A date row looks up that weekday's timetable, shows the span of school time and
 * the day's subjects, and embeds a horizontal SubjectAdapter. An item row is coloured by its
 * subject and shows its date only when its index is in highlightedPositions. Clicks on either kind
 * of row go to the shared OverviewListener.
 */
package tobi.software.hausaufgaben.overview;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.calendar.AgendaItem;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.stundenplan.Lesson;

public class OverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String title;
    private ArrayList<AgendaItem> items;
    /**
     * Indices into items, not adapter positions. Item rows test position - 1 against this list, so
     * index 0 means the first row under the header.
     */
    private ArrayList<Integer> highlightedPositions;
    private OverviewListener listener;

    public OverviewAdapter(String title, ArrayList<AgendaItem> items, ArrayList<Integer> highlightedItems,
                           OverviewListener listener) {
        this.title = title;
        this.items = items;
        highlightedPositions = highlightedItems;
        this.listener = listener;
    }

    /**
     * Stores the caller's lists as they are and rebinds every row through notifyDataSetChanged.
     * Nothing is diffed, so later changes to these lists only appear after another notify.
     */
    public void updateItems(String title, ArrayList<AgendaItem> items, ArrayList<Integer> highlightedItems) {
        this.title = title;
        this.items = items;
        highlightedPositions = highlightedItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // These numbers must match getItemViewType: 0 is the header, 2 is an item, and any other
        // value (1) becomes a date row.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_overview, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview, parent, false);
            holder = new ItemViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_overview, parent, false);
            holder = new DayViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // position - 1 skips the header. The date row's getDate() is read as epoch milliseconds.
        if (holder instanceof DayViewHolder) {
            ((DayViewHolder) holder).bind(new Date(items.get(position - 1).getDate()), listener);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bindTitle(title);
        } else if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(items.get(position - 1),
                    highlightedPositions.contains(position -1), listener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A negative getItemType() marks a date row.
        return position == 0 ? 0 : (items.get(position - 1).getItemType() < 0 ? 1 : 2);
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty list still shows one row.
        return items.size() + 1;
    }

    public interface OverviewListener {
        void onDateClicked(Date date);
        void onItemClicked(AgendaItem item);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.agenda_list_header_text);
        }

        void bindTitle(String headerText) {
            // A null title leaves whatever text the header view already shows.
            if (headerText != null) {
                titleText.setText(headerText);
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView subjectText;
        TextView detailText;
        ImageView iconView;
        LinearLayout rowLayout;

        ItemViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.overviewText1);
            subjectText = (TextView) itemView.findViewById(R.id.overviewSubject);
            detailText = (TextView) itemView.findViewById(R.id.overviewText);
            iconView = (ImageView)itemView.findViewById(R.id.overviewIcon);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.overviewLayout);
        }

        /**
         * The parameter first is the highlight flag. When it is true the row shows its own date.
         * Otherwise the date view is made INVISIBLE rather than GONE, so it keeps its space in the
         * layout.
         */
        void bind(final AgendaItem item, boolean first, final OverviewListener listener) {
            if (item != null) {
                if (first) {
                    dateText.setVisibility(View.VISIBLE);
                    // The pattern prints the day of the month with a dot, then the short weekday
                    // name on a second line.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("d.\nEEE", Locale.getDefault());
                    dateText.setText(dateFormatter.format(new Date(item.getDate())));
                } else {
                    dateText.setVisibility(View.INVISIBLE);
                }
                // Worked out once from the subject colour. It then picks white or black for both
                // texts and for the icon tint, so they stay readable on that background.
                boolean isDark = MainActivity.isColorDark(item.getSubject().getColor());
                rowLayout.setBackgroundColor(item.getSubject().getColor());
                // Only item type 1 shows the icon. Every other non-negative type hides it with
                // GONE.
                if (item.getItemType() == 1) {
                    iconView.setVisibility(View.VISIBLE);
                    // mutate() gives this view its own drawable state, so the tint does not spread
                    // to other icons that share the same resource. wrap() makes DrawableCompat
                    // tinting work on older platforms.
                    Drawable dr = android.support.v4.graphics.drawable.DrawableCompat.wrap(iconView.getDrawable().mutate());
                    android.support.v4.graphics.drawable.DrawableCompat.setTint(dr, isDark ? Color.WHITE : Color.BLACK);
                    iconView.setImageDrawable(dr);
                } else {
                    iconView.setVisibility(View.GONE);
                }
                subjectText.setText(item.getSubject().getName());
                detailText.setText(item.getTitle());
                if (isDark) {
                    subjectText.setTextColor(Color.WHITE);
                    detailText.setTextColor(Color.WHITE);
                } else {
                    subjectText.setTextColor(Color.BLACK);
                    detailText.setTextColor(Color.BLACK);
                }
                // A new listener is set on every bind. This replaces the one from the row's
                // previous item when the holder is recycled.
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onItemClicked(item);
                    }
                });
            }
        }
    }

    private class DayViewHolder extends RecyclerView.ViewHolder {
        private TextView dayText;
        private TextView timeText;
        private TextView subjectsText;
        private RecyclerView subjectList;

        DayViewHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.overviewText1);
            timeText = (TextView) itemView.findViewById(R.id.overviewText2);
            subjectsText = (TextView) itemView.findViewById(R.id.overviewText3);
            subjectList = (RecyclerView) itemView.findViewById(R.id.overviewSubjectList);
        }

        /**
         * The date arrives as the date row item's getDate() read as epoch milliseconds. The click
         * handler reports this same Date back to the listener.
         */
        void bind(final Date date, final OverviewListener listener) {
            if (date != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives Monday
                // = 0 through Friday = 4. Saturday becomes 5 and Sunday becomes -1, so bind
                // returns early for them and leaves the holder's previous texts and click listener
                // in place.
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 2;
                if (dayOfWeek < 0 || dayOfWeek > 4)
                    return; // Day not valid
                // Format text
                SimpleDateFormat dateFormatter = new SimpleDateFormat("d.\nEEE", Locale.getDefault());
                dayText.setText(dateFormatter.format(date));
                String subjects = "";
                int first = -1;
                int last = -1;
                // With alternating weeks, the selected week flips every other calendar week
                int currentWeek = MainActivity.weeksBetween(Calendar.getInstance(), cal);
                // Week parity comes from weeksBetween: an even distance uses the stored
                // alternatingWeek, and an odd one uses the other week, since (x + 1) % 2 maps 0 to
                // 1 and 1 to 0. With alternation off, the stored week is always used.
                int selectedWeek = AppPreferences.alternatingWeekEnabled ? (currentWeek % 2 == 0 ? AppPreferences.alternatingWeek : (AppPreferences.alternatingWeek + 1) % 2) : AppPreferences.alternatingWeek;
                // The timetable is indexed as [weekday][lesson slot][week]. The inner loop reads
                // the selected week's column.
                Lesson[][] dayTimetable = DatabaseAccess.getTimetable()[dayOfWeek];
                ArrayList<Lesson> lessons = new ArrayList<>();
                // Collects the subject names, the lessons for the badge list, and the first and
                // last non-empty slots. Empty slots between them do not shorten the time span.
                for (int i = 0; i < dayTimetable.length; i++) {
                    if (dayTimetable[i][selectedWeek] == null || dayTimetable[i][selectedWeek].getSubject() == null)
                        continue; // Empty lesson
                    subjects += dayTimetable[i][selectedWeek].getSubject().getName() + ", ";
                    if (first < 0)
                        first = i;
                    last = i;
                    lessons.add(dayTimetable[i][selectedWeek]);
                }
                String[][] lessonTimes = DatabaseAccess.getLessonTimes();
                // The time text runs from the start time of the first lesson to the end time of
                // the last. For example, with first = 1 and last = 4 it reads lessonTimes[1][0] +
                // " - " + lessonTimes[4][1]. A day with no lessons, or a missing time row, shows
                // the placeholder string instead.
                if (first < 0 || last < 0 || lessonTimes[first] == null || lessonTimes[last] == null)
                    timeText.setText(R.string.keine_zeiten_eingetragen);
                else
                    timeText.setText(lessonTimes[first][0] + " - " + lessonTimes[last][1]);
                // Cuts the trailing ", ". Math.max keeps the end index at 0 when no subject was
                // added.
                subjectsText.setText(subjects.substring(0, Math.max(0, subjects.length() - 2)));
                // The layout manager and adapter are built anew on each bind, so a recycled date
                // row always shows its current day's lessons.
                subjectList.setLayoutManager(new LinearLayoutManager(subjectList.getContext(), LinearLayoutManager.HORIZONTAL, false));
                subjectList.setAdapter(new SubjectAdapter(lessons));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onDateClicked(date);
                    }
                });
            }
        }
    }
}
