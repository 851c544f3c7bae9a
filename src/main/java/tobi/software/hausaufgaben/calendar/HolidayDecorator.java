package tobi.software.hausaufgaben.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import tobi.software.hausaufgaben.customUiElements.ColoredLineBackgroundSpan;
import tobi.software.hausaufgaben.ferien.Ferien;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class HolidayDecorator implements DayViewDecorator {

    Ferien holidays;

    HolidayDecorator(Ferien holidays) {
        this.holidays = holidays;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Only status 0 gets the bar; any other status leaves the day plain.
        return holidays.getStatus(day.getDate()) == 0;
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Color, thickness and offset are read when decorate runs, not stored in the decorator.
        view.addSpan(new ColoredLineBackgroundSpan(holidays.getColor(), AppPreferences.holidayBarThickness, AppPreferences.holidayBarYOffset));
    }
}
