/*
 * Lays the lesson grid out as one flat RecyclerView list, row by row: the first row holds day
 * headers and each further row is one lesson slot. When AppPreferences.timeInTimetable is set,
 * every row starts with an extra header cell for the slot's times, giving 6 cells per row instead
 * of 5. toPosition, getColumn and getRow convert between flat positions and day/slot coordinates,
 * and each reads that preference at call time, so changing it shifts every position and needs a
 * full rebind. Header cells go to HeaderViewHolder and lesson cells to LessonViewHolder, and taps
 * reach the OnCellClickListener passed in.
 */
package tobi.software.hausaufgaben.stundenplan;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class StundenplanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Indexed [day][slot][week]; binding picks the week with AppPreferences.alternatingWeek.
     */
    private Lesson[][][] lessons;
    /**
     * One entry per slot; a non-null entry must hold at least a start and an end string, read as
     * times[0] and times[1].
     */
    private String[][] times;
    private OnCellClickListener listener;

    public StundenplanAdapter(Context context, Lesson[][][] lessons, String[][] times, OnCellClickListener listener) {
        this.context = context;

        this.lessons = lessons;
        this.times = times;
        this.listener = listener;
    }

    /**
     * row + 1 skips the header row, and the extra 1 skips a row's time cell when it is shown.
     * Example: day 2, slot 0 gives 1 * 6 + 2 + 1 = 9 with times and 1 * 5 + 2 = 7 without.
     */
    public static int toPosition(int column, int row) {
        return (row + 1) * (5 + (AppPreferences.timeInTimetable ? 1 : 0)) + column + (AppPreferences.timeInTimetable ? 1 : 0);
    }

    /**
     * Inverse of toPosition: position 9 with times shown gives 9 % 6 - 1 = 2, while a row's time
     * cell maps to -1.
     */
    public static int getColumn(int position) {
        return (position % (5 + (AppPreferences.timeInTimetable ? 1 : 0))) - (AppPreferences.timeInTimetable ? 1 : 0);
    }

    /**
     * Position 9 with six cells per row gives 9 / 6 - 1 = 0; every position in the header row
     * gives -1.
     */
    public static int getRow(int position) {
        return (position / (5 + (AppPreferences.timeInTimetable ? 1 : 0))) - 1;
    }

    @Override
    public int getItemCount() {
        // Cells per row times slot rows plus the header row, e.g. 5 days, 10 slots and times shown
        // give 6 * 11 = 66. Reads lessons[0], so there must be at least one day.
        return (lessons.length + (AppPreferences.timeInTimetable ? 1 : 0)) * (lessons[0].length + 1);
    }

    public void setLessons(Lesson[][][] lessons) {
        this.lessons = lessons;

        // A full refresh is needed because the new arrays may differ in size and any cell may
        // change.
        notifyDataSetChanged();
    }

    public void setData(Lesson[][][] lessons, String[][] times) {
        this.times = times;

        setLessons(lessons);
    }

    public void setLesson(int column, int row, int index, Lesson l) {
        lessons[column][row][index] = l;

        // Only the cell at that day and slot is refreshed, even when index names a week that is
        // not shown.
        notifyItemChanged(toPosition(column, row));
    }

    public void setTimes(int row, String[] t) {
        times[row] = t;

        // Position (row + 1) * 6 is the time cell that starts that slot's row when the time
        // column is shown, so slot 0 maps to 6.
        notifyItemChanged((row + 1) * 6);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header: the whole first row, or, with times shown, each row's first cell
        // (position % 6 == 0). All other positions are lesson cells of type 1.
        return position / (5 + (AppPreferences.timeInTimetable ? 1 : 0)) == 0 || (position % 6 == 0 && AppPreferences.timeInTimetable) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.timetable_header, parent, false);
            vh = new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.timatable_item, parent, false);
            vh = new LessonViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof LessonViewHolder) {
            ((LessonViewHolder) holder).bind(lessons[getColumn(position)][getRow(position)][AppPreferences.alternatingWeek], listener, context);
        } else if(holder instanceof HeaderViewHolder) {
            // With times shown, position 0 is the corner cell carrying the week toggle, positions
            // 1 to 5 name days 0 to 4, and later header cells show slot times; without times every
            // header sits in the first row, so position p names day p.
            if(AppPreferences.timeInTimetable) {
                if(position == 0) {
                    ((HeaderViewHolder) holder).bindAction(AppPreferences.alternatingWeek, listener);
                } else if(position / 6 == 0) {
                    ((HeaderViewHolder) holder).bindDay(getColumn(position), listener);
                } else {
                    ((HeaderViewHolder) holder).bindTimes(times[getRow(position)]);
                }
            } else {
                ((HeaderViewHolder) holder).bindDay(getColumn(position), listener);
            }
        }
    }

    class LessonViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView teacherView;
        TextView detailView;

        LessonViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.nameView);
            teacherView = (TextView) itemView.findViewById(R.id.roomView);
            detailView = (TextView) itemView.findViewById(R.id.detailView);
        }

        /**
         * Holders are recycled, so the empty branch must reset text, background and click
         * listener, or a blank slot would keep the look and tap target of a lesson bound earlier.
         * Text is white on a dark subject color and black otherwise.
         */
        void bind(final Lesson lesson, final OnCellClickListener listener, Context context) {
            if(lesson != null && lesson.getSubject() != null) {
                itemView.setBackgroundColor(lesson.getSubject().getColor());

                if (MainActivity.isColorDark(lesson.getSubject().getColor())) {
                    nameView.setTextColor(Color.WHITE);
                    teacherView.setTextColor(Color.WHITE);
                    detailView.setTextColor(Color.WHITE);
                } else {
                    nameView.setTextColor(Color.BLACK);
                    teacherView.setTextColor(Color.BLACK);
                    detailView.setTextColor(Color.BLACK);
                }

                nameView.setText(lesson.getSubject().getName());
                teacherView.setText(lesson.getSubject().getTeacher());
                detailView.setText(lesson.getDetail());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLessonClicked(lesson.getSubject());
                        }
                    }
                });
            } else {
                nameView.setText("");
                teacherView.setText("");
                detailView.setText("");
                itemView.setBackgroundColor(Color.TRANSPARENT);
                itemView.setOnClickListener(null);
            }
        }
    }

    /**
     * Serves all three header kinds, so each bind method sets its own text size and click
     * listener, since a recycled holder may come from another kind.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            labelView = (TextView) itemView.findViewById(R.id.labelView);
        }

        /**
         * Shows the _a label for week 0 and _b for any other value, and a tap asks the listener to
         * switch weeks; with alternating weeks off the cell is blank and not clickable.
         */
        public void bindAction(int alternatingWeek, final OnCellClickListener listener) {
            if(AppPreferences.alternatingWeekEnabled) {
                labelView.setTextSize(14f);
                labelView.setText(alternatingWeek == 0 ? R.string._a : R.string._b);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null) {
                            listener.onWeekToggleRequested();
                        }
                    }
                });
            } else {
                labelView.setText("");
                itemView.setOnClickListener(null);
            }
        }

        public void bindTimes(String[] times) {
            labelView.setTextSize(12f);
            itemView.setOnClickListener(null);
            if(times != null) {
                // Start and end are stacked on three lines with a dash between them.
                labelView.setText(times[0] + "\n-\n" + times[1]);
            } else {
                labelView.setText("");
            }
        }

        public void bindDay(final int day, final OnCellClickListener listener) {
            Calendar cal = Calendar.getInstance();
            // Day 0 becomes Calendar.MONDAY (2) and day 4 becomes Calendar.FRIDAY (6); only the
            // weekday of the resulting date is shown.
            cal.set(Calendar.DAY_OF_WEEK, day + 2);
            // Pattern E gives the short weekday name in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.getDefault());

            labelView.setTextSize(14f);
            labelView.setText(sdf.format(cal.getTime()));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onDayClicked(day);
                    }
                }
            });
        }
    }

    /**
     * Receives taps on the week toggle, on a day header with its day index, and on a lesson cell
     * with its subject.
     */
    public interface OnCellClickListener {
        void onWeekToggleRequested();

        void onDayClicked(int day);

        void onLessonClicked(Fach fach);
    }
}
