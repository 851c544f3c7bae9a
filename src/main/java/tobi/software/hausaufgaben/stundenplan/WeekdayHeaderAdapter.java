/*
 * Feeds a six-cell header row: a week A/B toggle, then the five weekday names, each day marked in
 * the filter subject's color when that subject has a lesson on it in the shown week. Its weekIndex
 * starts from the same preference as TimetableAdapter's but is separate, so toggling here redraws
 * only this header. bindDayLabel queries DatabaseAccess every time a day cell is bound.
 */
package tobi.software.hausaufgaben.stundenplan;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tobi.software.hausaufgaben.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class WeekdayHeaderAdapter extends RecyclerView.Adapter<WeekdayHeaderAdapter.WeekdayHeaderViewHolder> {
    /**
     * Must not be null: every day cell reads its id and color.
     */
    private Fach filterSubject;
    private int weekIndex = AppPreferences.alternatingWeek;

    public WeekdayHeaderAdapter(Fach filterSubject) {
        this.filterSubject = filterSubject;
    }

    /**
     * Reached only from the corner cell's click listener.
     */
    private void toggleWeek() {
        weekIndex = (weekIndex + 1) % 2;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Week toggle cell plus five weekdays
        return 1 + 5;
    }

    @Override
    public WeekdayHeaderAdapter.WeekdayHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(tobi.software.hausaufgaben.R.layout.item_weekday_header, parent, false);

        return new WeekdayHeaderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(WeekdayHeaderAdapter.WeekdayHeaderViewHolder holder, int position) {
        // Position 0 is the toggle; positions 1 to 5 map to days 0 (Monday) to 4.
        if (position == 0) {
            holder.bindWeekToggle();
        } else {
            holder.bindDayLabel(position - 1);
        }
    }

    class WeekdayHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView dayLabel;
        ImageView dayMarker;

        WeekdayHeaderViewHolder(View itemView) {
            super(itemView);

            dayLabel = itemView.findViewById(R.id.text);
            dayMarker = itemView.findViewById(tobi.software.hausaufgaben.R.id.marker);
        }

        void bindDayLabel(int day) {
            boolean subjectInDay = false;
            // Every returned lesson needs a subject here, since getSubject().getId() is read for
            // each one.
            for (Lesson lesson : DatabaseAccess.getTimetableEntries(day, weekIndex)) {
                if (lesson.getSubject().getId() == filterSubject.getId()) {
                    subjectInDay = true;
                    break;
                }
            }
            // White text only when the day carries the marker and the subject color is dark;
            // unmarked days stay black.
            if (MainActivity.isColorDark(filterSubject.getColor()) && subjectInDay) {
                dayLabel.setTextColor(Color.WHITE);
            } else {
                dayLabel.setTextColor(Color.BLACK);
            }

            if (subjectInDay) {
                // mutate gives this cell its own drawable state, so the tint does not reach other
                // cells using the same marker resource.
                Drawable markerDrawable = DrawableCompat.wrap(dayMarker.getDrawable().mutate());
                DrawableCompat.setTint(markerDrawable, filterSubject.getColor());
                dayMarker.setImageDrawable(markerDrawable);
                dayMarker.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space in the layout, so marked and unmarked days
                // stay aligned.
                dayMarker.setVisibility(View.INVISIBLE);
            }

            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK counts Sunday as 1, so day + 2 makes day 0 Monday.
            calendar.set(Calendar.DAY_OF_WEEK, day + 2);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E", Locale.getDefault());
            dayLabel.setTextSize(14);
            dayLabel.setText(simpleDateFormat.format(calendar.getTime()));
            itemView.setOnClickListener(null);
        }

        void bindWeekToggle() {
            // A recycled holder may have been a marked day cell, so the marker and text color are
            // reset first.
            dayMarker.setVisibility(View.INVISIBLE);
            dayLabel.setTextColor(Color.BLACK);

            if (AppPreferences.alternatingWeekEnabled) {
                dayLabel.setTextSize(14);
                dayLabel.setText(weekIndex == 0 ? tobi.software.hausaufgaben.R.string._a : tobi.software.hausaufgaben.R.string._b);
                itemView.setOnClickListener(v -> WeekdayHeaderAdapter.this.toggleWeek());
            } else {
                dayLabel.setText("");
                itemView.setOnClickListener(null);
            }
        }
    }
}
