/*
 * Draws a line chart of grade averages over the last N weeks or months, as set in AppPreferences.
 * onCreateContentView moves one Calendar forward one interval at a time and asks
 * DatabaseAccess.calculateAverages for each interval's start and end. It turns every non-NaN
 * overall, written and oral average into an entry whose x value is the interval index. Each
 * non-empty series becomes a coloured smoothed line. The y axis spans the configured grade range,
 * and the x-axis labels are rebuilt from the first interval plus the index.
 */
package tobi.software.hausaufgaben.customUiElements;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import eltos.simpledialogfragment.CustomViewDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class GradeChartDialog extends CustomViewDialog<GradeChartDialog> {

	/**
	 * Styles one series as a smoothed 2px line in the given colour, with no point markers.
	 */
	private com.github.mikephil.charting.data.LineDataSet createDataSet(String label, List<Entry> values, int colour) {
		com.github.mikephil.charting.data.LineDataSet set;

		set = new com.github.mikephil.charting.data.LineDataSet(values, label);
		set.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.CUBIC_BEZIER);
		set.setDrawCircles(false);
		set.setLineWidth(2f);
		set.setCircleColor(colour);
		set.setColor(colour);

		return set;
	}

	public static GradeChartDialog newInstance() {
		return new GradeChartDialog();
	}

	@Override
	protected View onCreateContentView(Bundle state) {
		View v = inflate(R.layout.dialog_details_chart);
		LineChart chart = v.findViewById(R.id.dialog_details_chart);



		// Weekly mode steps by WEEK_OF_YEAR and anchors on DAY_OF_WEEK; monthly mode steps by
		// MONTH and anchors on DATE.
		int calendarField = AppPreferences.gradesAverageWeekly?Calendar.WEEK_OF_YEAR:Calendar.MONTH;
		int dayField = AppPreferences.gradesAverageWeekly?Calendar.DAY_OF_WEEK:Calendar.DATE;

		final int intervals = AppPreferences.gradesAverageIntervals;

		final ArrayList<Entry> overallEntries = new ArrayList<>();
		final ArrayList<Entry> oralEntries = new ArrayList<>();
		final ArrayList<Entry> writtenEntries = new ArrayList<>();

		Calendar calendar = MainActivity.setToNoon(Calendar.getInstance());
		// Moves the calendar, already at noon, to the smallest value of the day field, for example
		// day 1 of the month in monthly mode.
		calendar.set(dayField,calendar.getMinimum(dayField));

		// Goes back intervals - 1 steps so the last point is the current period. Example: monthly,
		// 6 intervals, today in June: 1 June minus 5 months gives 1 January, so beginn is
		// Calendar.JANUARY.
		calendar.add(calendarField, 1 - intervals);
		// Kept for the axis formatter, which rebuilds each label from this first field value.
		final int beginn = calendar.get(calendarField);

		// One data point per week or month
		for (int i = 0; i < intervals; i++) {
			long start,end;

			// The week runs from its first day to six days later (one week forward, one day back),
			// both at noon. The calendar stays on the last day, and the step at the end of the
			// loop moves it into the next week before it is reset to that week's first day.
			if (AppPreferences.gradesAverageWeekly) {
				calendar.set(Calendar.DAY_OF_WEEK,calendar.getFirstDayOfWeek());
				start = calendar.getTimeInMillis();
				calendar.add(Calendar.WEEK_OF_YEAR,1);
				calendar.add(Calendar.DAY_OF_YEAR,-1);
				end = calendar.getTimeInMillis();
			}else {
				// The month runs from day 1 to its actual last day. Stepping forward from the last
				// day can clamp (31 January + 1 month gives 28 or 29 February), but the next pass
				// resets to day 1 anyway.
				calendar.set(Calendar.DATE,calendar.getActualMinimum(Calendar.DATE));

				start = calendar.getTimeInMillis();

				calendar.set(Calendar.DATE,calendar.getActualMaximum(Calendar.DATE));
				end = calendar.getTimeInMillis();
			}

			// With this preference, -1 replaces the interval start, so each point is computed from
			// -1 up to the interval's end instead of over one interval alone.
			if (AppPreferences.gradesAverageOverallToPoint)
				start = -1;

			// Index 0 is read as overall, 1 as written and 2 as oral. A NaN entry adds no point,
			// which leaves a gap in that line.
			float[] averages = DatabaseAccess.calculateAverages(start,end);
			if (!Float.isNaN(averages[0]))
				overallEntries.add(new Entry(i,averages[0]));
			if (!Float.isNaN(averages[1]))
				writtenEntries.add(new Entry(i,averages[1]));
			if (!Float.isNaN(averages[2]))
				oralEntries.add(new Entry(i,averages[2]));

			calendar.add(calendarField,1);
		}

		LineData data = new LineData();

		// Series with no points are left out, so the legend shows only lines that have data.
		if (!overallEntries.isEmpty())
			data.addDataSet(createDataSet(getString(R.string.gesamt_druchschnitt),overallEntries, Color.BLUE));
		if (!oralEntries.isEmpty())
			data.addDataSet(createDataSet(getString(R.string.muendlicher_durchschnitt),oralEntries, Color.GREEN));
		if (!writtenEntries.isEmpty())
			data.addDataSet(createDataSet(getString(R.string.schriftlicher_durchschnitt),writtenEntries, Color.RED));

		data.setDrawValues(false);

		chart.setData(data);

		chart.getLegend().setEnabled(true);
		chart.getLegend().setWordWrapEnabled(true);

		chart.setDrawGridBackground(false);

		chart.setDescription(null);

		chart.setTouchEnabled(false);
		// Reversed when a higher number is a worse grade. Example: best 1, worst 6 gives min 1,
		// max 6.8, and the axis is inverted so 1 is on top. With best 15, worst 0, the axis runs
		// from 0 to 15.8, not inverted.
		boolean reversed = AppPreferences.worstGrade > AppPreferences.bestGrade;

		chart.getAxisLeft().setInverted(reversed);
		chart.getAxisLeft().setAxisMinimum(reversed?AppPreferences.bestGrade:AppPreferences.worstGrade);
		chart.getAxisLeft().setAxisMaximum((reversed?AppPreferences.worstGrade:AppPreferences.bestGrade)+.8f);
		chart.getAxisLeft().setGranularity(1f);

		chart.getAxisRight().setEnabled(false);
		chart.getAxisLeft().setDrawGridLines(false);


		chart.getXAxis().setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
		chart.getXAxis().setAxisMinimum(0f);
		// The x range 0 to intervals - 1 matches the entry indices used in the loop.
		chart.getXAxis().setAxisMaximum(intervals - 1);
		chart.getXAxis().setGranularity(1f);
		chart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {

			final SimpleDateFormat format = new SimpleDateFormat("d. MMM",Locale.getDefault());

			@Override
			public String getFormattedValue(float v,com.github.mikephil.charting.components.AxisBase axisBase) {
				// Each label starts from the current date, anchors the day field, sets the period
				// field to beginn and adds the index v. In monthly mode with beginn January, v = 2
				// gives "1. Mar".
				Calendar c = Calendar.getInstance();
				if (AppPreferences.gradesAverageWeekly)
					c.set(dayField,c.getFirstDayOfWeek());
				else
					c.set(dayField,c.getMinimum(dayField));
				c.set(calendarField,beginn);
				c.add(calendarField, (int) v);
				return format.format(c.getTime());
			}
		});

		chart.invalidate();

		return v;
	}

}
