/*
 * Declares callback interfaces that pass on changes to the timetable, holidays, subjects,
 * homework, exams and grades. The five list interfaces share one shape: update with the entry's
 * old and new index, a call that replaces the whole list, and add and remove at an index.
 */
package tobi.software.hausaufgaben.database;

import java.util.ArrayList;

import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.ferien.Ferien;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.noten.Note;
import tobi.software.hausaufgaben.stundenplan.Lesson;

public class ChangeListeners {

    public interface TimetableListener {

        /**
         * A single cell is addressed by day, hour and week.
         */
        void setLesson(int day, int hour, int week, Lesson lesson);

        /**
         * Sets the times shown for one hour.
         */
        void setNames(int hour, String[] times);

        void setAll(Lesson[][][] table);

        void setAllWithNames(Lesson[][][] table, String[][] names);

    }

    public interface HolidayListener {
        void update(int oldIndex, int newIndex, Ferien ferien);

        void setAllHolidays(ArrayList<Ferien> newHolidays);

        void add(int index, Ferien ferien);

        void remove(int index, Ferien ferien);
    }

    public interface SubjectListener {
        void update(int oldIndex, int newIndex, Fach fach);

        void setAllSubjects(ArrayList<Fach> newSubjects);

        void add(int index, Fach fach);

        void remove(int index, Fach fach);
    }

    public interface HomeworkListener {
        /**
         * Homework and exam updates also carry the entry's date before the change, alongside the
         * two indexes.
         */
        void update(int oldIndex, int newIndex, Homework item, long oldDate);

        /**
         * Takes ListItem entries, while add and remove take Homework.
         */
        void setAll(ArrayList<ListItem> items);

        void add(int index, Homework homework);

        void remove(int index, Homework homework);
    }

    public interface ExamListener {
        void update(int oldIndex, int newIndex, Arbeit arbeit, long oldDate);

        void setAllTests(ArrayList<Arbeit> arbeiten);

        void add(int index, Arbeit arbeit);

        void remove(int index, Arbeit arbeit);
    }

    public interface GradeListener {

        void update(int oldIndex, int newIndex, Note note);

        void setAll(ArrayList<Note> notes);

        void add(int index, Note note);

        /**
         * Only the grade listener has a clear call.
         */
        void clear();

        void remove(int index, Note note);
    }

}
