/*
 * Draws a coloured bar, in the holiday's colour, on each calendar day for which the held Ferien
 * reports status 0 for that date.
 */
package tobi.software.hausaufgaben.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import tobi.software.hausaufgaben.customUiElements.ColoredLineBackgroundSpan;
import tobi.software.hausaufgaben.ferien.Ferien;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class HolidayDecorator implements DayViewDecorator {

    Ferien holiday;

    HolidayDecorator(Ferien holiday) {
        this.holiday = holiday;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return holiday.getStatus(day.getDate()) == 0;
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Bar thickness and vertical offset come from static preference fields, read anew each
        // time a day is decorated.
        view.addSpan(new ColoredLineBackgroundSpan(holiday.getColor(), AppPreferences.holidayBarThickness, AppPreferences.holidayBarYOffset));
    }
}
