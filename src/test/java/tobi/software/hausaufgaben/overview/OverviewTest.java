/*
 * Drives the app through its own screens, entering a subject, a lesson, two homework and one test,
 * then checks what the overview page built from them. The first test reads the stacked bar chart,
 * tomorrow's day view and the list of coming school days, then follows taps from that page to the
 * detail screen, to other pages and to the create forms. The second test leaves and reopens the
 * page and recreates the activity, then counts what stays behind. Data is entered and read back
 * only through the EnteredData and StartTest helpers.
 */
package tobi.software.hausaufgaben.overview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tobi.software.hausaufgaben.overview.EnteredData.inDays;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.CreateArbeitActivity;
import tobi.software.hausaufgaben.calendar.CalendarFragment;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.hausaufgaben.CreateHausaufgabenActivity;
import tobi.software.hausaufgaben.hausaufgaben.DetailHausaufgabenActivity;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.HomeworkFragment;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.main.StartTest;
import tobi.software.hausaufgaben.noten.CreateNoteActivity;

/** Page 0 on data entered through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    @Test
    public void listsEnteredItemsUnderTheirDaysAndChartsTheirCounts() {
        MainActivity main = StartTest.startApp();
        EnteredData.subject(main, "Mathe", "R1", "R2");
        EnteredData.lessons(main, 1);
        // Due tomorrow, so it should land in bar 1 and in the tomorrow day view.
        EnteredData.homework(main, "Vokabeln", 0, inDays(1));
        // This homework and the test below share a day three days ahead, so bar 3 carries one of
        // each and both rows fall under one date header.
        EnteredData.homework(main, "Seite 12", 0, inDays(3));
        EnteredData.test(main, "Algebra", 0, inDays(3));

        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        EnteredData.layout(main);

        // the chart: today and the next six days, homework and tests stacked
        BarChart chart = main.findViewById(R.id.sectionChart);
        List<BarEntry> bars = chart.getData().getDataSets().get(0).getEntries();
        // Seven bars: index 0 is today and index 6 is six days ahead.
        assertEquals(7, bars.size());
        for (int i = 0; i < 7; i++) {
            // Each bar stacks {homework, tests}: bar 1 is {1, 0} from "Vokabeln", bar 3 is {1, 1}
            // from "Seite 12" plus "Algebra", and every other bar is {0, 0}.
            float[] expected = i == 1 ? new float[]{1, 0} : i == 3 ? new float[]{1, 1} : new float[]{0, 0};
            assertArrayEquals(expected, bars.get(i).getYVals(), 0f);
        }
        // Three items were entered in all (two homework, one test); the check only needs the digit
        // 3 to appear somewhere in the title.
        assertTrue(((TextView) main.findViewById(R.id.sectionTitle)).getText().toString().contains("3"));

        // tomorrow's day view lists its homework, and on a weekday its lesson with the room
        List<String> tomorrow = EnteredData.texts(main.findViewById(R.id.chartDayView2));
        assertTrue(tomorrow.toString(), tomorrow.contains("Vokabeln"));
        // The room check below runs only when tomorrow is Monday to Friday, so the test passes on
        // whatever day it runs.
        int weekday = inDays(1).get(Calendar.DAY_OF_WEEK);
        if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY)
            assertTrue(tomorrow.toString(), tomorrow.contains("R1"));

        // the coming school days: homework and test under the date of their day
        RecyclerView days = main.findViewById(R.id.sectionNextSchooldays);
        // The most recent visible date header; rows after it that hide their own date count as
        // belonging to that day.
        String shownDate = null;
        View homeworkRow = null;
        // Set once any row's lesson text is exactly the subject name, whatever day that row is
        // under.
        boolean lessonRow = false;
        for (int i = 0; i < days.getChildCount(); i++) {
            View row = days.getChildAt(i);
            TextView date = row.findViewById(R.id.overviewText1);
            if (date != null && date.getVisibility() == View.VISIBLE)
                shownDate = date.getText().toString();
            TextView lessons = row.findViewById(R.id.overviewText3);
            lessonRow |= lessons != null && lessons.getText().toString().equals("Mathe");
            TextView title = row.findViewById(R.id.overviewText);
            if (title != null && (title.getText().toString().equals("Seite 12") || title.getText().toString().equals("Algebra"))) {
                // The expected header is the day of the month with a dot, a line break, then the
                // short weekday name in the default locale.
                assertEquals(new SimpleDateFormat("d.\nEEE", Locale.getDefault()).format(inDays(3).getTime()), shownDate);
                // Keeps the first matching row, whichever of the two titles the list shows first.
                if (homeworkRow == null)
                    homeworkRow = row;
            }
        }
        assertTrue(homeworkRow != null && lessonRow);

        // tapping the homework opens its detail
        homeworkRow.findViewById(R.id.overviewLayout).performClick();
        // Robolectric records the start instead of launching it; this pops the recorded intent.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailHausaufgabenActivity.class.getName(), detail.getComponent().getClassName());
        // The id extra must equal the first homework stored for that day; the default of -1 makes
        // a missing extra fail.
        assertEquals(((Homework) DatabaseAccess.getHomeworkForDay(inDays(3).getTimeInMillis()).get(0)).getId(), detail.getLongExtra("id", -1));

        // the section links open the pages they name
        main.findViewById(R.id.viewHomeworks).performClick();
        // Runs the queued fragment transaction so the page switch is visible before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(StartTest.currentPage(main) instanceof HomeworkFragment);
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        main.findViewById(R.id.sectionNextSchooldaysMore).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(StartTest.currentPage(main) instanceof CalendarFragment);

        // the FAB's type dialog opens the homework, test and grade forms
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        // Paired by index with the forms below: each radio choice must start the activity at the
        // same position.
        int[] choices = {R.id.standard_type_radio, R.id.homework_radio, R.id.test_radio};
        Class<?>[] forms = {CreateHausaufgabenActivity.class, CreateArbeitActivity.class, CreateNoteActivity.class};
        for (int i = 0; i < choices.length; i++) {
            // The dialog is reopened from the FAB for each choice.
            main.findViewById(R.id.fab).performClick();
            ShadowLooper.idleMainLooper();
            EnteredData.tapInDialog(main, "create_dialog", choices[i]);
            EnteredData.assertStarted(main, forms[i]);
        }
    }

    @Test
    public void theDayViewsGoWithThePageWhenItIsLeftOrTheDeviceTurned() {
        MainActivity main = StartTest.startApp();
        // Visits the overview, leaves it for the calendar and returns, so the day views are
        // created twice.
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        StartTest.tapDrawer(main, R.id.dra_kalendar);
        StartTest.tapDrawer(main, R.id.dra_ubersicht);
        // nothing of the first visit is left in the activity, only the page shown
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());

        // A new activity instance replaces main, so the resumed one is fetched from the lifecycle
        // registry.
        main.recreate();
        ShadowLooper.idleMainLooper();
        MainActivity turned = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        // one day view for today and one for tomorrow
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.chartDayView)).getChildCount());
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.chartDayView2)).getChildCount());
    }
}
