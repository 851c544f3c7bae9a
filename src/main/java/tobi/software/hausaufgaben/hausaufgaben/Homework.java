/*
 * Holds one homework entry and decides its place in the sorted homework list, next to HeaderItem
 * rows, by reading the global AppPreferences.homeworkSortOrder on every comparison. compareTo
 * delegates to compareWith, which either sorts by due date alone or keeps open homework above done
 * homework. In every date case it falls back to compareByDueDate, which breaks ties by subject
 * name and title. The entry also builds share texts, a calendar insert intent and the intent that
 * opens its detail screen by its stored id.
 */
package tobi.software.hausaufgaben.hausaufgaben;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.calendar.AgendaItem;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.preferences.AppPreferences;

public class Homework implements Comparable, AgendaItem, ListItem {

    private String title;
    private String description;
    private Fach subject;
    private long dueDate;
    private boolean reminder, done;
    private long id;

    /**
     * The incoming order is returned when this due date is later and negated when it is earlier:
     * with order 1, a due date of 100 against 200 gives -1 (ascending), and with order -1 it gives
     * 1 (descending). Equal dates compare subject names, then titles, ignoring case, so both
     * subjects must be non-null here.
     */
    private int compareByDueDate(Homework anderesHausufgabe, int order) {
        if (this.dueDate < anderesHausufgabe.getDueDate()) order = -order;
        if (this.dueDate == anderesHausufgabe.getDueDate()) {
            order = this.subject.getName().compareToIgnoreCase(anderesHausufgabe.getSubject().getName());
            if (order == 0)
                order = this.title.compareToIgnoreCase(anderesHausufgabe.getTitle());
        }
        return order;
    }

    public int compareWith(ListItem other) {
        int order = 1;
        if (other instanceof Homework) {
            Homework anderesHausufgabe = (Homework) other;
            // Sort orders other than 0 and 2 ignore the done state: order 1 sorts ascending by due
            // date, and any other value sorts descending.
            if (AppPreferences.homeworkSortOrder != 0 && AppPreferences.homeworkSortOrder != 2) {
                //sortieren nicht nach erledigt
                if (AppPreferences.homeworkSortOrder != 1) {
                    order = -1;
                }
                order = compareByDueDate(anderesHausufgabe, order);
            } else if (this.isSticky()) {
                //this erledigt
                if (anderesHausufgabe.isSticky()) {
                    //beide erledigt, sortieren nach Datum
                    order = compareByDueDate(anderesHausufgabe, AppPreferences.homeworkSortOrder != 0 ? 1 : -1);
                }
                //other ist nicht erledigt, dann wird this nach unten gesetzt
            } else if (anderesHausufgabe.isSticky()) {
                //other is done, set this up
                order = -1;
            } else {
                //both not done, sort accordingly
                if (AppPreferences.homeworkSortOrder != 0) {
                    // Under order 0 open homework sorts ascending by due date and under order 2
                    // descending, while two done items are compared in the reverse direction.
                    order = -1;
                }
                order = compareByDueDate(anderesHausufgabe, order);
            }

        } else if (other.getItemType() != 1) {
            // header of the done items: open homework goes above it, done homework below
            if (other.getItemType() == 2) {
                if (!this.isSticky()) {
                    order = -1;
                }
            } else {
                // Any other non-Homework item whose type is neither 1 nor 2 compares as equal.
                order = 0;
            }
        }
        // Against a type-1 header the initial 1 stands, so homework sorts below it, matching
        // HeaderItem putting that header first.
        return order;
    }

    /**
     * Constructor for Homework items
     *
     * @param id          id of the Homework
     * @param title       title of Homework, e.g. Aufgabe X
     * @param description description of Homework, e.g. S.X Aufgabe X
     * @param subject     the corresponding Fach
     * @param done        whether the Homework is done
     */
    public Homework(long id, String title, String description, Fach subject, boolean done, long dueDate, boolean reminder) {
        // The subject is stored as given; getShareTexts and createCalendarIntent check it for
        // null, while the comparisons call getName on it directly.
        this.id = id;
        this.title = title;
        this.description = description;
        this.subject = subject;
        this.dueDate = dueDate;
        this.reminder = reminder;
        this.done = done;
    }

    public long getId() {
        return this.id;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public void onClick(Context context, Activity activity, int requestcode) {
        // The record id travels under the key "id", the same key EntryClickListener in
        // HomeworkFragment uses.
        Intent intent = new Intent(context, DetailHausaufgabenActivity.class);
        intent.putExtra("id", this.id);
        // Without an activity the detail screen starts from the context and no result comes back;
        // with one, the result goes to that activity under requestcode.
        if (activity == null) {
            context.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestcode);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public void setSubject(Fach subject) {
        this.subject = subject;
    }

    /**
     * Returns a subject line and a plain-text body; without a subject both are empty strings.
     */
    String[] getShareTexts(Resources res) {
        if (subject != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd.MM.yy", Locale.getDefault());
            String hausaufgabe = res.getString(R.string.hausaufgabe);
            StringBuilder titel = new StringBuilder();
            titel.append(subject.getName()).append(" – ").append(hausaufgabe);
            String subjectTitle = titel.toString();
            titel = new StringBuilder();
            titel.append(hausaufgabe).append(" ").append(sdf.format(new Date(this.dueDate))).append("\n");
            // length includes the trailing newline and the loop runs length + 2 times, so the '='
            // underline is three characters longer than the visible first line: a 14-character
            // line plus its newline gives 17 '='.
            int length = titel.length();
            for (int i = 0; i < length + 2; i++) {
                titel.append("=");
            }
            titel.append("\n");
            titel.append(subject.getName()).append("\n");
            titel.append(this.title);
            // A non-empty description follows the title after a colon; otherwise the title line
            // just ends.
            if (this.description != null && this.description.length() > 0) {
                titel.append(":\n").append(this.description).append("\n");
            } else {
                titel.append("\n");
            }
            titel.append(res.getString(R.string.erledigt)).append(": ").append(this.done ? "✓" : "-");
            String text = titel.toString();

            return new String[]{subjectTitle, text};
        } else {
            return new String[]{"", ""};
        }
    }

    /**
     * Returns null when there is no subject, so callers must check the result before starting it.
     */
    Intent createCalendarIntent(Resources res) {
        Intent exportToCalendarIntent = null;
        if (subject != null) {
            String hausaufgabe = res.getString(R.string.hausaufgabe);
            StringBuilder sb = new StringBuilder();
            sb.append(hausaufgabe);
            if (this.description != null && this.description.length() > 0) {
                sb.append(":\n").append(this.description).append("\n");
            } else {
                sb.append("\n");
            }
            sb.append(res.getString(R.string.erledigt)).append(": ").append(this.done ? "✓" : "-");
            // The event location is the text DatabaseAccess returns for this subject on the due
            // date.
            String place = DatabaseAccess.getLessonText(this.subject, this.dueDate);

            // Begin and end are both the due date and the event is marked all-day, so it lands on
            // that day in the calendar app.
            exportToCalendarIntent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, this.dueDate)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, this.dueDate)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                    .putExtra(CalendarContract.Events.TITLE, this.subject.getName() + " – " + this.title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, sb.toString())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, place);
        }
        return exportToCalendarIntent;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(Object another) {
        return this.compareWith((ListItem) another);
    }

    @Override
    public Fach getSubject() {
        return subject;
    }

    public long getDueDate() {
        return this.dueDate;
    }

    /**
     * Returns the due date. The stored record id comes from getId.
     */
    @Override
    public long getDate() {
        return this.dueDate;
    }

    public boolean isReminder() {
        return this.reminder;
    }

    /**
     * Under sort orders 0 and 2 compareWith depends on the done state, so after toggling, the item
     * may belong at another place in a sorted list.
     */
    public void toggleDone() {
        this.done = !this.done;
    }

    /**
     * @return true if done
     */
    @Override
    public boolean isSticky() {
        return this.done;
    }

    @Override
    public int getItemType() {
        // 0 marks homework; compareWith treats items of type 1 and 2 as the headers it sorts
        // around.
        return 0;
    }

}
