/*
 * Holds one holiday: an id, a name, a color, and start and end times in epoch milliseconds.
 * getStatus places the noon of a given moment before, inside or after that range. compareWith
 * builds an order on that status, sorting by start, then end, then name without regard to case,
 * except that a holiday that is over sorts before one that is running. Two helpers build the share
 * text and a calendar insert intent, which DetailFerienActivity uses.
 */
package tobi.software.hausaufgaben.ferien;

import android.content.Intent;
import android.content.res.Resources;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;

public class Ferien implements Comparable {
    private long id;
    private String name;
    private long start;
    private long end;
    private int color;

    public Ferien(long id, String name, long start, long end, int color) {
        this.id = id;
        this.name = name;
        this.start = start;
        this.end = end;
        this.color = color;
    }

    /**
     * Both ends of the range count. Because now is moved to noon and the pickers store noon
     * values, a holiday that ends today returns 0 for the whole day.
     */
    public int getStatus(Date now) {
        long nowMillis = MainActivity.getNoonMillis(now.getTime());
        if (this.start <= nowMillis && nowMillis <= this.end) {
            return 0;
        } else if (nowMillis < this.start) {
            return -1;
        } else {
            return 1;
        }
    }

    public int compareWith(Ferien anotherFerien) {
        // Each call reads the current time, so the same two holidays can compare differently at
        // different times.
        int thisStatus = getStatus(new Date());
        int otherStatus = anotherFerien.getStatus(new Date());
        if (otherStatus <= 0 || thisStatus != 0) {
            // Example: this running (0) and other over (1) takes the outer else and returns 1.
            // This over and other running returns -1. Any other pair is compared by start, then
            // end, then name.
            return (thisStatus <= 0 || otherStatus != 0) ? this.start > anotherFerien.getStart() ? 1 : this.start < anotherFerien.getStart() ? -1 : this.end > anotherFerien.getEnd() ? 1 : this.end < anotherFerien.getEnd() ? -1 : this.name.compareToIgnoreCase(anotherFerien.getName()) : -1;
        } else {
            return 1;
        }
    }

    public int compareTo(Object another) {
        // Takes a raw Object, so an argument that is not a Ferien throws ClassCastException.
        return compareWith((Ferien) another);
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public long getStart() {
        return this.start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return this.end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getColor() {
        return this.color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(int color) {
        this.color = color;
    }

    String[] buildShareText(Resources res) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd. MMM yyyy", Locale.getDefault());
        StringBuilder share = new StringBuilder(this.name).append("\n");
        // Underline length is fixed before appending
        int length = share.length();
        // Example: the name "Ostern" makes the first line "Ostern\n", so length is 7 and the loop
        // appends 9 '=' signs.
        for (int i = 0; i < length + 2; i++) {
            share.append("=");
        }
        share.append("\n");
        share.append(res.getString(R.string.startdatum)).append(": ").append(dayFormat.format(new Date(this.start))).append("\n");
        share.append(res.getString(R.string.enddatum)).append(": ").append(dayFormat.format(new Date(this.end)));
        return new String[]{this.name, share.toString()};
    }

    Intent buildCalendarIntent(Resources res) {
        // These extra keys match CalendarContract's beginTime, endTime and allDay extras and the
        // Events.TITLE column. This makes an all-day event over the stored range, and the calendar
        // app shows it before anything is saved.
        Intent intent = new Intent("android.intent.action.INSERT");
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra("beginTime", this.start);
        intent.putExtra("endTime", this.end);
        intent.putExtra("allDay", true);
        intent.putExtra("title", this.name);
        return intent;
    }
}
