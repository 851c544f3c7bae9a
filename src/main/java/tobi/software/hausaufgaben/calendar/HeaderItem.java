package tobi.software.hausaufgaben.calendar;

import android.app.Activity;
import android.content.Context;

import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.main.PageNavigator;

/**
 * Represents a header in the list of items of the calendar tab
 */
public class HeaderItem implements AgendaItem {

    /**
     * title, count, type and host are fixed at construction.
     */
    private String title;
    private int count;
    private int type;
    private PageNavigator host;

    /**
     * Creates an new instance of this class
     * @param title the text to be displayed in the header
     * @param count the number of items in the list this header belongs to
     * @param type the page to open when this item is clicked (like timetable or tests)
     * @param host the host to tell what page to navigate to, if this item is clicked
     */
    public HeaderItem(String title, int count, int type, PageNavigator host) {
        this.title = title;
        this.count = count;
        this.type = type;
        this.host = host;
    }

    @Override
    public void onClick(Context context, Activity activity, int requestCode) {
        // host is the PageNavigator of the fragment. That fragment clears its own field on detach,
        // but this copy stays.
        host.openPage(type);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Fach getSubject() {
        return null;
    }

    @Override
    public long getId() {
        // The section's item count serves as the id.
        return count;
    }

    @Override
    public long getDate() {
        return 0;
    }

    @Override
    public int getItemType() {
        // Type 3 marks a header row. Lessons use 2.
        return 3;
    }

    @Override
    public boolean isSticky() {
        return false;
    }
}
