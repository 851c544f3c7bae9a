package tobi.software.hausaufgaben.customUiElements;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;

import eltos.simpledialogfragment.a_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

/**
 * Line chart of average grades, with one x position per week or month over the last
 * gradesAverageIntervals periods.
 */
public class GradeChartDialog extends a_2<GradeChartDialog> {

	private com.github.mikephil.charting.d.l createDataSet(String label, List<j> values, int colour) {
		com.github.mikephil.charting.d.l set;

		set = new com.github.mikephil.charting.d.l(values, label);
		set.a(com.github.mikephil.charting.d.l.a.CUBIC_BEZIER);
		set.b(false);
		set.a(2f);
		set.f(colour);
		set.b(colour);

		return set;
	}

	public static GradeChartDialog newInstance() {
		return new GradeChartDialog();
	}

	@Override
	protected View o(Bundle state) {
		View v = e(R.layout.dialog_details_chart);
		LineChart chart = v.findViewById(R.id.dialog_details_chart);



		// Weekly mode steps by week and anchors on the day of the week. Monthly mode steps by
		// month and anchors on the day of the month.
		int calendarField = AppPreferences.gradesAverageWeekly?Calendar.WEEK_OF_YEAR:Calendar.MONTH;
		int calendarField2 = AppPreferences.gradesAverageWeekly?Calendar.DAY_OF_WEEK:Calendar.DATE;

		final int intervals = AppPreferences.gradesAverageIntervals;

		final ArrayList<j> overallEntries = new ArrayList<>();
		final ArrayList<j> oralEntries = new ArrayList<>();
		final ArrayList<j> writtenEntries = new ArrayList<>();

		Calendar calendar = MainActivity.setToNoon(Calendar.getInstance());
		// Moves to the start of the current period, then back intervals - 1 periods, so the last
		// loop pass covers the current period. With 6 monthly intervals in June, the first point
		// is January.
		calendar.set(calendarField2,calendar.getMinimum(calendarField2));

		calendar.add(calendarField, 1 - intervals);
		final int beginn = calendar.get(calendarField);

		// One data point per week or month
		for (int i = 0; i < intervals; i++) {
			long start,end;

			if (AppPreferences.gradesAverageWeekly) {
				calendar.set(Calendar.DAY_OF_WEEK,calendar.getFirstDayOfWeek());
				start = calendar.getTimeInMillis();
				calendar.add(Calendar.WEEK_OF_YEAR,1);
				// start is the first day of the week and end is the first day plus one week minus
				// one day. Both keep the time of day the calendar already has.
				calendar.add(Calendar.DAY_OF_YEAR,-1);
				end = calendar.getTimeInMillis();
			}else {
				calendar.set(Calendar.DATE,calendar.getActualMinimum(Calendar.DATE));

				start = calendar.getTimeInMillis();

				calendar.set(Calendar.DATE,calendar.getActualMaximum(Calendar.DATE));
				end = calendar.getTimeInMillis();
			}

			// With this preference, each point averages everything up to the end of its period
			// instead of only that period.
			if (AppPreferences.gradesAverageOverallToPoint)
				start = -1;

			// Indices 0, 1 and 2 hold the overall, written and oral averages. NaN skips the point,
			// but x stays i, so gaps keep their position.
			float[] averages = DatabaseAccess.calculateAverages(start,end);
			if (!Float.isNaN(averages[0]))
				overallEntries.add(new j(i,averages[0]));
			if (!Float.isNaN(averages[1]))
				writtenEntries.add(new j(i,averages[1]));
			if (!Float.isNaN(averages[2]))
				oralEntries.add(new j(i,averages[2]));

			// Moves on to the next period. The loop sets the day again at the start of each pass.
			calendar.add(calendarField,1);
		}

		k data = new k();

		// Empty series are left out, so only series that have points appear.
		if (!overallEntries.isEmpty())
			data.a(createDataSet(a(R.string.gesamt_druchschnitt),overallEntries, Color.BLUE));
		if (!oralEntries.isEmpty())
			data.a(createDataSet(a(R.string.muendlicher_durchschnitt),oralEntries, Color.GREEN));
		if (!writtenEntries.isEmpty())
			data.a(createDataSet(a(R.string.schriftlicher_durchschnitt),writtenEntries, Color.RED));

		data.a(false);

		chart.setData(data);

		chart.getLegend().b(true);
		chart.getLegend().a(true);

		chart.setDrawGridBackground(false);

		chart.setDescription(null);

		chart.setTouchEnabled(false);
		// reversed is true when the worst grade is numerically larger than the best. The axis
		// bounds are the smaller value and the larger value plus 0.8, e.g. grades 1 to 6 give 1
		// and 6.8.
		boolean reversed = AppPreferences.worstGrade > AppPreferences.bestGrade;

		chart.getAxisLeft().c(reversed);
		chart.getAxisLeft().b(reversed?AppPreferences.bestGrade:AppPreferences.worstGrade);
		chart.getAxisLeft().c((reversed?AppPreferences.worstGrade:AppPreferences.bestGrade)+.8f);
		chart.getAxisLeft().a(1f);

		chart.getAxisRight().b(false);
		chart.getAxisLeft().a(false);


		chart.getXAxis().a(com.github.mikephil.charting.c.h.a.BOTTOM);
		chart.getXAxis().b(0f);
		// x values run from 0 to intervals - 1, matching the loop index i.
		chart.getXAxis().c(intervals - 1);
		chart.getXAxis().a(1f);
		chart.getXAxis().a(new com.github.mikephil.charting.e.d() {

			final SimpleDateFormat format = new SimpleDateFormat("d. MMM",Locale.getDefault());

			@Override
			public String a(float v,com.github.mikephil.charting.c.a axisBase) {
				Calendar c = Calendar.getInstance();
				if (AppPreferences.gradesAverageWeekly)
					c.set(calendarField2,c.getFirstDayOfWeek());
				else
					c.set(calendarField2,c.getMinimum(calendarField2));
				c.set(calendarField,beginn);
				c.add(calendarField, (int) v);
				return format.format(c.getTime());
			}
		});

		chart.invalidate();

		return v;
	}

}
