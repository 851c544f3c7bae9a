/*
 * An agenda entry that stands for a single date. Its id and its date are both the date's millis,
 * it has no title or subject, clicking it does nothing, it is never sticky, and its item type is
 * -1.
 */
package tobi.software.hausaufgaben.overview;

import android.app.Activity;
import android.content.Context;

import java.util.Date;

import tobi.software.hausaufgaben.calendar.AgendaItem;
import tobi.software.hausaufgaben.faecher.Fach;

public class DateItem implements AgendaItem {

    private Date date;

    DateItem(Date date) {
        this.date = date;
    }

    @Override
    public int getItemType() {
        return -1;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public long getId() {
        // The id is the timestamp itself, so two DateItems for the same instant share an id.
        return date.getTime();
    }

    @Override
    public long getDate() {
        return date.getTime();
    }

    @Override
    public Fach getSubject() {
        return null;
    }

    @Override
    public void onClick(Context context, Activity host, int week) {
    }

    @Override
    public boolean isSticky() {
        return false;
    }
}
