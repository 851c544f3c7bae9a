/*
 * Marks calendar days that hold agenda items with a row of coloured dots. The calendar asks
 * shouldDecorate about each day, which matches when some item's date equals that day's noon;
 * decorate then adds one DotsLineBackgroundSpan built from the held items. addAssignment and
 * removeAssignment change the same list that both of those methods read.
 */
package tobi.software.hausaufgaben.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.ArrayList;

import tobi.software.hausaufgaben.customUiElements.DotsLineBackgroundSpan;
import tobi.software.hausaufgaben.main.MainActivity;

public class AssignmentDecorator implements DayViewDecorator {

    private ArrayList<AgendaItem> assignments;

    AssignmentDecorator(ArrayList<AgendaItem> assignments) {
        this.assignments = assignments;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Matches only when an item's date equals that day's noon timestamp exactly, so stored dates
        // must be set to noon.
        return containsDate(assignments, MainActivity.setToNoon(day.getCalendar()).getTimeInMillis());
    }

    private boolean containsDate(ArrayList<AgendaItem> collection, long date) {
        for (AgendaItem t : collection) {
            if (t.getDate() == date) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void decorate(DayViewFacade view) {
        ArrayList<DotsLineBackgroundSpan.Dot> dots = new ArrayList<>();

        // Dots come from every held item, not only those on the decorated day. Types 0 and 1 get a
        // Dot in the subject colour with first argument 5 or 8; other types get none.
        for (AgendaItem item : assignments) {
            if (item.getItemType() == 0)
                dots.add(new DotsLineBackgroundSpan.Dot(5, item.getSubject().getColor()));
            else if (item.getItemType() == 1)
                dots.add(new DotsLineBackgroundSpan.Dot(8, item.getSubject().getColor()));
        }
        view.addSpan(new DotsLineBackgroundSpan(dots));
    }

    /**
     * Removes the first equal item and returns false when none matched.
     */
    boolean removeAssignment(AgendaItem assignment) {
        return assignments.remove(assignment);
    }

    void addAssignment(AgendaItem assignment) {
        assignments.add(assignment);
    }
}
