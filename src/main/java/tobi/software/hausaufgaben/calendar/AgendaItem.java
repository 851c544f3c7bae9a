package tobi.software.hausaufgaben.calendar;

import android.app.Activity;
import android.content.Context;

import tobi.software.hausaufgaben.faecher.Fach;

public interface AgendaItem {
    /**
     * @param context The context used to start an activity
     * @param activity The activity, in which this item is displayed. Required to start an activity for result.
     * @param requestCode The request code when starting an activity for result.
     */
    void onClick(Context context, Activity activity, int requestCode);

    /**
     * Text shown for the row.
     */
    String getTitle();

    Fach getSubject();

    /**
     * Its meaning depends on the type. Headers return their count and lessons return 0.
     */
    long getId();

    /**
     * The item's date as epoch millis. Headers and lessons return 0.
     */
    long getDate();

    /**
     * 2 marks a lesson row and 3 a header.
     */
    int getItemType();

    boolean isSticky();
}
