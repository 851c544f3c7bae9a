/*
 * Holds one timetable cell: a subject, an index picking one of its rooms, and a color that starts
 * at -1. copy and clone keep only subject and index, so a copy's color is -1 again.
 */
package tobi.software.hausaufgaben.stundenplan;

import tobi.software.hausaufgaben.faecher.Fach;

public class Lesson {
    private Fach subject;
    private int index;
    private int color = -1;

    public Lesson(Fach subject, int index) {
        this.subject = subject;
        this.index = index;
    }

    public Fach getSubject() {
        return subject;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Any index outside the rooms array, including every index when there are no rooms, yields an
     * empty string.
     */
    public String getDetail() {
        return (subject.getRooms().length >= 1 && subject.getRooms().length > index && index >= 0 ? subject.getRooms()[index] : "");
    }

    public int getIndex() {
        return index;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public int getColor() {
        return color;
    }

    public Lesson copy() {
        return new Lesson(subject, index);
    }
}
