/*
 * Lays the timetable out as one flat list for a GridLayoutManager: a header row of day labels, an
 * optional time column, and one lesson cell per day and row. Static helpers convert between
 * positions and (day, row) using 5 columns, or 6 when AppPreferences.timeInTimetable is set.
 * Lessons are stored as [day][row][week], and weekIndex chooses which of the two weeks is drawn;
 * toggleWeek redraws everything. Taps go out through TimetableCallback, and an optional subject
 * filter draws other subjects' cells without their color.
 */
package tobi.software.hausaufgaben.stundenplan;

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

public class TimetableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set only when the constructor gets a filter id of 0 or more; otherwise stays false and
     * filterSubjectId is unused.
     */
    boolean filterEnabled;
    long filterSubjectId;
    /**
     * Indexed [day][row][week] with week 0 or 1; its length is the number of day columns and
     * lessonGrid[0].length the number of lesson rows.
     */
    private Lesson[][][] lessonGrid;
    /**
     * rowTimes[row] holds the start and end text for a row, or null when the row has no times.
     */
    private String[][] rowTimes;

    private TimetableCallback callback;
    private int weekIndex = AppPreferences.alternatingWeek;

    public TimetableAdapter(Lesson[][][] lessonGrid, String[][] rowTimes, long filterSubjectId, TimetableCallback callback) {
        this.lessonGrid = lessonGrid;
        this.rowTimes = rowTimes;
        this.callback = callback;
        if (filterSubjectId >= 0) {
            this.filterEnabled = true;
            this.filterSubjectId = filterSubjectId;
        }
    }

    // The grid is filled row by row; the first row holds the day labels and,
    // if enabled, the first column holds the lesson times.
    public static int dayAndPeriodToPosition(int day, int row) {
        // With times shown, day 0 row 0 gives 1 * 6 + 0 + 1 = 7; without them it gives 1 * 5 + 0 =
        // 5.
        return (row + 1) * ((AppPreferences.timeInTimetable ? 1 : 0) + 5) + day + (AppPreferences.timeInTimetable ? 1 : 0);
    }

    public static int positionToDay(int position) {
        // Inverse of dayAndPeriodToPosition: 7 % 6 - 1 = 0. The time column gives -1.
        return position % ((AppPreferences.timeInTimetable ? 1 : 0) + 5) - (AppPreferences.timeInTimetable ? 1 : 0);
    }

    public static int positionToPeriod(int position) {
        // 7 / 6 - 1 = 0; any position in the header row gives -1.
        return position / ((AppPreferences.timeInTimetable ? 1 : 0) + 5) - 1;
    }

    @Override
    public int getItemCount() {
        // With 5 days, 10 rows and times shown this is 6 * 11 = 66 cells, the extra row being the
        // header.
        return (lessonGrid.length + (AppPreferences.timeInTimetable ? 1 : 0)) * (lessonGrid[0].length + 1);
    }

    /**
     * The given week is written even when it is not the one shown; the notified cell then redraws
     * using weekIndex.
     */
    public void setLesson(int day, int row, int week, Lesson lesson) {
        lessonGrid[day][row][week] = lesson;
        notifyItemChanged(dayAndPeriodToPosition(day, row));
    }

    public void setRowTimes(int row, String[] times) {
        rowTimes[row] = times;
        // Time cell at the start of the row (rows have 6 cells when times are shown)
        notifyItemChanged((row + 1) * 6);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LessonViewHolder) {
            // Each lesson cell reads the shown week; an empty slot binds a null subject, which
            // clears the cell but keeps it tappable.
            if (lessonGrid[positionToDay(position)][positionToPeriod(position)][weekIndex] == null) {
                ((LessonViewHolder) holder).bind(positionToDay(position), positionToPeriod(position), null, callback);
            } else {
                ((LessonViewHolder) holder).bind(positionToDay(position), positionToPeriod(position), lessonGrid[positionToDay(position)][positionToPeriod(position)][weekIndex].getSubject(), callback);
            }
        } else if (holder instanceof LabelViewHolder) {
            if (AppPreferences.timeInTimetable) {
                // Position 0 is the top-left corner, present only when the time column is shown.
                if (position == 0) {
                    ((LabelViewHolder) holder).bindWeekToggle(weekIndex, callback);
                } else if (position / ((AppPreferences.timeInTimetable ? 1 : 0) + 5) == 0) {
                    ((LabelViewHolder) holder).bindDayLabel(positionToDay(position));
                } else {
                    ((LabelViewHolder) holder).bindTimeSlot(positionToPeriod(position), rowTimes[positionToPeriod(position)], callback);
                }
            } else {
                ((LabelViewHolder) holder).bindDayLabel(positionToDay(position));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 (label) covers the whole first row and, with times shown, the first cell of
        // each row; type 1 is a lesson. With times, positions 0 to 6, 12, 18 and so on are labels.
        return (position / ((AppPreferences.timeInTimetable ? 1 : 0) + 5) == 0 || (position % ((AppPreferences.timeInTimetable ? 1 : 0) + 5)) == 0 && AppPreferences.timeInTimetable) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timetable_label, parent, false);
            viewHolder = new LabelViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timetable_lesson, parent, false);
            viewHolder = new LessonViewHolder(v);
        }
        return viewHolder;
    }

    public void toggleWeek() {
        // Alternates 0 and 1; the whole grid is redrawn because every lesson cell and the corner
        // label depend on it.
        weekIndex = (weekIndex + 1) % 2;
        notifyDataSetChanged();
    }

    public int getWeekIndex() {
        return weekIndex;
    }

    class LessonViewHolder extends RecyclerView.ViewHolder {
        TextView lessonText;

        LessonViewHolder(View itemView) {
            super(itemView);
            lessonText = itemView.findViewById(R.id.timetable_tv_lesson_subject);
        }

        /**
         * With the filter on, cells of other subjects get no background and black text; otherwise
         * the subject color fills the cell and the text turns white when that color is dark. The
         * click passes the bound subject, null for an empty cell.
         */
        void bind(int day, int row, Fach subject, TimetableCallback callback) {
            if (subject != null) {
                if (filterEnabled && filterSubjectId != subject.getId()) {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    itemView.setBackgroundColor(subject.getColor());
                }

                if (MainActivity.isColorDark(subject.getColor()) && (!filterEnabled || filterSubjectId == subject.getId())) {
                    lessonText.setTextColor(Color.WHITE);
                } else {
                    lessonText.setTextColor(Color.BLACK);
                }
                lessonText.setText(subject.getName());

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null)
                            callback.onLessonSelected(day, row, subject);
                    }
                });
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
                lessonText.setText("");

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null)
                            callback.onLessonSelected(day, row, subject);
                    }
                });
            }
        }
    }

    class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView labelText;

        LabelViewHolder(View itemView) {
            super(itemView);
            labelText = itemView.findViewById(R.id.timetable_tv_text);
        }

        void bindWeekToggle(int weekIndex, TimetableCallback callback) {
            // In filter mode label backgrounds are cleared; otherwise the layout's background
            // stays.
            if (filterEnabled) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            if (AppPreferences.alternatingWeekEnabled) {
                labelText.setTextSize(14);
                labelText.setText(weekIndex == 0 ? R.string._a : R.string._b);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) callback.onWeekToggleRequested();
                    }
                });
            } else {
                labelText.setText("");
                itemView.setOnClickListener(null);
            }
        }

        void bindTimeSlot(int row, String[] rowTimes, TimetableCallback callback) {
            if (filterEnabled) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            labelText.setTextSize(12);
            if (rowTimes != null) {
                // Shows start, a dash and end on three lines.
                labelText.setText(rowTimes[0] + "\n" + "-" + "\n" + rowTimes[1]);
            } else {
                labelText.setText("");
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) callback.onTimeSlotClicked(row);
                }
            });
        }

        void bindDayLabel(int day) {
            if (filterEnabled) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            Calendar calendar = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so day 0 is Monday; the "E"
            // pattern gives the short weekday name in the device locale.
            calendar.set(Calendar.DAY_OF_WEEK, day + 2);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E", Locale.getDefault());
            labelText.setTextSize(14);
            labelText.setText(simpleDateFormat.format(calendar.getTime()));
            itemView.setOnClickListener(null);
        }
    }

    public interface TimetableCallback {
        void onWeekToggleRequested();

        void onTimeSlotClicked(int row);

        void onLessonSelected(int day, int row, Fach subject);
    }
}
