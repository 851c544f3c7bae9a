/*
 * Holds the app's data in static caches loaded through Database, and routes every change through
 * them. A mutator writes the row with Database, patches or reloads the matching cached object,
 * sorts the list again and tells each registered listener of that kind the old and new positions.
 * init or initIfNeeded must run first: it opens Database, stores the context and Snackbar view,
 * and fills every cache. Methods guarded by database do nothing while it is null. Deleting a
 * homework, test or holiday with undo parks the object in a deleted list, from which the restore
 * methods write it back, passing its old id. Around this sit timetable lookups, grade averages,
 * lesson date searches, grade scale conversion, and file operations that back up, import or reset
 * the database file.
 */
package tobi.software.hausaufgaben.database;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.database.ChangeListeners.*;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.ferien.Ferien;
import tobi.software.hausaufgaben.hausaufgaben.HeaderItem;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.noten.Note;
import tobi.software.hausaufgaben.noten.NoteGroup;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.preferences.PreferenceListener;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/**
 * This class encapsulates the entire database structure and communicates with the view classes using the
 * listener classes. It also provides several methods for general actions and complex database actions.
 * This class is completely static, the Database class that encapsulates the SQLiteDatabase class performs the read and write operations.
 * The static fields of this class are filled with the objects loaded from the database. Changes made to the database like adding or removing
 * objects modify the instances of these objects in the static fields of this class and make the actual changes to the database using
 * the Database class.
 */
public class DatabaseAccess implements PreferenceListener {

    /**
     * Grid indexed [day][lesson][week half]. day is 0 to 4, taken from Calendar DAY_OF_WEEK minus
     * 2, so Monday is 0. lesson runs up to AppPreferences.lessonsPerDay as it was at load time.
     * The last index is 0 or 1 for the two alternating week halves. A null entry, or an entry
     * whose subject is null, is a free slot.
     */
    private static Lesson[][][] timetable;
    /**
     * One row per lesson: {start, end} as "HH:MM" strings, the form formatLessonTimes writes and
     * parseLessonTimes reads. A row can be null if the database has no times for that lesson.
     */
    private static String[][] lessonTimes;

    /**
     * Sorted list of Homework objects. When AppPreferences.homeworkHeader is set, it also holds
     * two HeaderItem rows. The indices given to HomeworkListener refer to positions in this sorted
     * list, headers included.
     */
    private static ArrayList<ListItem> homeworks;
    /**
     * Undo stack for homeworks. removeHomework appends here when undo is requested. The restore
     * methods remove an item only when they re-insert it.
     */
    private static ArrayList<ListItem> deletedHomeworks = new ArrayList<>();
    /**
     * Sorted cache of all tests, replaced as a whole by loadTests.
     */
    private static ArrayList<Arbeit> tests;
    /**
     * Undo stack for tests. Each item keeps its Note attached so restoreTest can write the grade
     * back too.
     */
    private static ArrayList<Arbeit> deletedTests = new ArrayList<>();
    /**
     * Sorted cache of all grades, without date filtering. Range queries such as getGradesInRange
     * go to the database instead.
     */
    private static ArrayList<Note> grades;
    private static ArrayList<Ferien> holidays;
    /**
     * Undo stack for holidays, filled by removeHolidayAt and drained by restoreHoliday.
     */
    private static ArrayList<Ferien> deletedHolidays = new ArrayList<>();
    /**
     * Sorted cache of subjects. Items created in this class take their Fach from here through
     * getSubjectById.
     */
    private static ArrayList<Fach> subjects;

    /**
     * Listener lists, one per kind of data. Every change is pushed to each entry of the matching
     * list. Entries stay registered, and referenced, until the matching remove method is called.
     */
    private static ArrayList<TimetableListener> timetableListeners = new ArrayList<>();
    private static ArrayList<HomeworkListener> homeworkListeners = new ArrayList<>();
    private static ArrayList<ExamListener>  testListeners = new ArrayList<>();
    private static ArrayList<GradeListener> gradeListeners = new ArrayList<>();
    private static ArrayList<SubjectListener> subjectListeners = new ArrayList<>();
    private static ArrayList<HolidayListener> holidayListeners = new ArrayList<>();

    /**
     * Null before init and after close. Most public methods check it and then do nothing.
     */
    private static Database database;

    /**
     * The context is used to access resources, show toasts and locate the database files.
     */
    private static Context context;
    /**
     * This view is used in cases of deletion of list items to display a Snackbar with an undo button.
     */
    private static View snackbarView;

    /**
     * Replaces the list object itself. Listeners that hold the old list need setAll to see the new
     * one, which convertGrades, updateSubject and removeSubject send.
     */
    private static void loadGrades() {
        grades = database.readGrades();
        Collections.sort(grades);
    }

    private static void loadHolidays() {
        holidays = database.readHolidays();
        Collections.sort(holidays);
    }

    /**
     * Linear search of the homework undo stack by id. It returns the item's former position in
     * that stack, via restoreHomework, or -1 if no deleted homework has this id. Returning
     * straight out of the loop matters: restoreHomework removes the item from the list being
     * iterated.
     */
    public static int restoreHomeworkById(long id) {
        if (deletedHomeworks != null) {
            for (ListItem item : deletedHomeworks) {
                if (item instanceof Homework && ((Homework) item).getId() == id) {
                    return restoreHomework((Homework) item);
                }
            }
        }
        return -1;
    }

    /**
     * Puts a deleted test back and returns its former position in deletedTests. It returns -1 if
     * the test was not there or the database is closed. The linked grade is restored first, under
     * its old note id, and announced to grade listeners. Only then is the test row written,
     * pointing at that note id, or -1 when it has none.
     */
    public static int restoreTest(Arbeit item) {
        int index = -1;
        if (database != null) {
            index = deletedTests.indexOf(item);
            deletedTests.remove(item);
            if (item.getNote() != null) {
                database.restoreGrade(item.getNote().getNoteId(), item.getNote().getGrade(), item.getNote().getSubject().getId(), item.getNote().getType(), item.getNote().getDate(), item.getNote().getWeight());
                grades.add(item.getNote());
                Collections.sort(grades);
                for (GradeListener gradeListener : gradeListeners) {
                    gradeListener.add(grades.indexOf(item.getNote()), item.getNote());
                }
            }
            long oldTestId = item.getId();
            // The id given back by Database is only logged. The cached Arbeit keeps item.getId().
            long newTestId = database.restoreTest(item.getId(), item.getTitle(), item.getDescription(), item.getSubject().getId(), (item.getNote() == null) ? -1 : item.getNote().getNoteId(), item.getDate(), item.isChecked());
            Log.i("DB", "old ID: " + oldTestId + "; new: " + newTestId);
            tests.add(item);
            Collections.sort(tests);
            for (ExamListener testListener : testListeners) {
                // The position is read after sorting, so listeners insert the test where it now
                // sits in the sorted list.
                testListener.add(tests.indexOf(item), item);
            }
        }
        return index;
    }

    /**
     * Appends one room to the subject and returns its index in the new room array. Null and empty
     * rooms are dropped first, so the index equals the count of non-empty rooms. Example: rooms
     * {"A1", "", "B2"} become {"A1", "B2", newRoom}, and 2 is returned. subjekt.getRooms() must not
     * be null.
     */
    public static int addRoom(Fach subjekt, String newRoom) {
        int index = -1;
        if (database != null) {
            ArrayList<String> rooms = new ArrayList<>();
            Fach changedEntry = null;
            for (String room : subjekt.getRooms()) {
                if (room != null && !room.equals("")) {
                    rooms.add(room);
                }
            }
            String[] newRooms = new String[rooms.size() + 1];
            for (int i = 0; i < rooms.size(); i += 1) {
                newRooms[i] = rooms.get(i);
            }
            index = newRooms.length - 1;
            newRooms[index] = newRoom;
            // "___,___" is the room delimiter that splitStrings undoes, so rooms are stored as one
            // database column.
            String roomString = DatabaseAccess.joinStrings(newRooms, "___,___");
            database.saveRooms(subjekt.getId(), roomString);
            // subjekt may be a different instance from the cached one, so the cached Fach with the
            // same id is updated.
            for (Fach subject : DatabaseAccess.subjects) {
                if (subject.getId() == subjekt.getId()) {
                    subject.setRooms(newRooms);
                    changedEntry = subject;
                }
            }
            // If no cached subject has this id, changedEntry stays null and both indices are -1.
            int oldIndex = DatabaseAccess.subjects.indexOf(changedEntry);
            Collections.sort(DatabaseAccess.subjects);
            int newIndex = DatabaseAccess.subjects.indexOf(changedEntry);
            for (SubjectListener subjectListener : subjectListeners) {
                subjectListener.update(oldIndex, newIndex, changedEntry);
            }
            // Homeworks, tests and timetable lessons can show a subject's rooms, so each of their
            // listeners receives the full data again, not a single row change.
            for (HomeworkListener listener : homeworkListeners) {
                listener.setAll(homeworks);
            }
            for (ExamListener examListener : testListeners) {
                examListener.setAllTests(tests);
            }
            for (TimetableListener timetableListener : timetableListeners) {
                timetableListener.setAll(timetable);
            }
        }
        return index;
    }

    /**
     * Puts a deleted holiday back with its old id, name, dates and color. It returns its former
     * position in deletedHolidays, or -1 if it was not there or the database is closed.
     */
    public static int restoreHoliday(Ferien item) {
        int index = -1;
        if (database != null) {
            index = deletedHolidays.indexOf(item);
            deletedHolidays.remove(item);
            database.restoreHoliday(item.getId(), item.getName(), item.getStart(), item.getEnd(), item.getColor());
            holidays.add(item);
            Collections.sort(holidays);
            for (HolidayListener holidayListener : DatabaseAccess.holidayListeners) {
                holidayListener.add(holidays.indexOf(item), item);
            }
        }
        return index;
    }

    /**
     * Writes a deleted homework back with its saved fields, re-inserts it into the sorted cache
     * and announces the new position. The return value is its former position in deletedHomeworks,
     * or -1.
     */
    public static int restoreHomework(Homework item) {
        int index = -1;
        if (database != null) {
            index = deletedHomeworks.indexOf(item);
            deletedHomeworks.remove(item);
            long oldHomeworkId = item.getId();
            long newHomeworkId = database.restoreHomework(item.getId(), item.getTitle(), item.getDescription(), item.getSubject().getId(), item.isSticky(), item.getDueDate(), item.isReminder());
            Log.i("DB", "old ID: " + oldHomeworkId + "; new: " + newHomeworkId);
            homeworks.add(item);
            Collections.sort(homeworks);
            for (HomeworkListener homeworkListener : DatabaseAccess.homeworkListeners) {
                homeworkListener.add(homeworks.indexOf(item), item);
            }
        }
        return index;
    }

    /**
     * Inserts a grade and returns the new row id, or -1 while the database is closed. The date is
     * normalized with getNoonMillis before storing, as every add and update in this class does.
     * The Note links to the cached Fach. That is null if subjectId is unknown.
     */
    public static long addGrade(float grade, long subjectId, int type, long date, int weight) {
        long id = -1;
        if (database != null) {
            // Reassigns the parameter, so the stored row and the cached Note carry the same
            // normalized date.
            date = MainActivity.getNoonMillis(date);
            id = database.addGrade(grade, subjectId, type, date, weight);
            Note note = new Note(id, grade, DatabaseAccess.getSubjectById(subjectId), type, date, weight);
            DatabaseAccess.grades.add(note);
            Collections.sort(grades);
            for (GradeListener gradeListener : gradeListeners) {
                gradeListener.add(grades.indexOf(note), note);
            }
        }
        return id;
    }

    /**
     * Inserts a grade group into noten_gruppen_list. Grade groups are not cached, so no listener
     * is told.
     */
    public static long addNoteGroup(String name, long start, long end) {
        long id = -1;
        if (database != null) {
            start = MainActivity.getNoonMillis(start);
            end = MainActivity.getNoonMillis(end);
            id = database.addNoteGroup(name, start, end);
        }
        return id;
    }

    /**
     * Inserts a subject and returns its id, or -1 while the database is closed. The database gets
     * the rooms joined into one string. The cached Fach gets the rooms array as passed.
     */
    public static long addSubject(String name, String teacher, String[] rooms, int color, int[] gradeWeights) {
        long id = -1;
        if (database != null) {
            String roomString = joinStrings(rooms, "___,___");
            id = database.addSubject(name, teacher, roomString, color, gradeWeights);
            Fach subject = new Fach(id, name, teacher, rooms, color, gradeWeights);
            DatabaseAccess.subjects.add(subject);
            Collections.sort(DatabaseAccess.subjects);
            for (SubjectListener subjectListener : DatabaseAccess.subjectListeners) {
                subjectListener.add(DatabaseAccess.subjects.indexOf(subject), subject);
            }
        }
        return id;
    }

    /**
     * Finds the room text for a subject on a given date. The parity of
     * MainActivity.weeksBetween(now, date) picks the week half when alternating weeks are on. The
     * first timetable entry of that weekday with this subject supplies getDetail(). If none is
     * found, or its detail is empty, the subject's rooms joined with ", " are used.
     */
    public static String getLessonText(Fach subject, long date) {
        String lesson = "";
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);
        int weekOfYear = MainActivity.weeksBetween(Calendar.getInstance(), dateCal);
        // Even week difference uses AppPreferences.alternatingWeek; an odd one uses the other
        // half. Example: alternatingWeek 1 and a date one week away give (1 + 1) % 2 = 0. With
        // alternating weeks off, the stored half is used unchanged.
        int week = (AppPreferences.alternatingWeekEnabled) ? ((weekOfYear % 2 == 0) ? AppPreferences.alternatingWeek : ((AppPreferences.alternatingWeek + 1) % 2)) : AppPreferences.alternatingWeek;
        // Saturday gives 5 and Sunday gives -1. getTimetableEntries returns nothing for those, so
        // weekends fall back to the room list.
        ArrayList<Lesson> lessons = getTimetableEntries(dateCal.get(Calendar.DAY_OF_WEEK) - 2, week);
        for (Lesson entry : lessons) {
            if (entry.getSubject().getId() == subject.getId()) {
                lesson = entry.getDetail();
                break;
            }
        }
        if (lesson.length() == 0 && subject.getRooms() != null) {
            lesson = joinStrings(subject.getRooms(), ", ");
        }
        return lesson;
    }

    /**
     * Joins with the separator between elements only: {"A1", "B2"} with ", " gives "A1, B2". An
     * empty array gives "". strings must not be null. A null element is appended as "null" by
     * string concatenation.
     */
    public static String joinStrings(String[] strings, String splitSequence) {
        String newString = "";
        if (strings.length > 0) {
            newString = strings[0];
            for (int i = 1; i < strings.length; i += 1) {
                newString += splitSequence + strings[i];
            }
        }
        return newString;
    }

    /**
     * Returns copies of the occupied slots of one weekday and week half, in lesson order. day
     * outside 0 to 4, or an unloaded grid, gives an empty list. week is used as an index
     * unchecked, so it must be 0 or 1.
     */
    public static ArrayList<Lesson> getTimetableEntries(int day, int week) {
        ArrayList<Lesson> items = new ArrayList<>(0);
        if (day <= 4 && day >= 0 && timetable != null) {
            for (int i = 0; i < timetable[0].length; i += 1) {
                if (timetable[day][i][week] != null && timetable[day][i][week].getSubject() != null) {
                    // Copied because setColor(i) overwrites the color with the slot index.
                    // Changing the cached lesson would alter the grid itself.
                    Lesson lesson = timetable[day][i][week].copy();
                    lesson.setColor(i);
                    items.add(lesson);
                }
            }
        }
        return items;
    }

    /**
     * Reads from the database rather than the grade cache, so the date bounds are applied there.
     * It returns null while the database is closed.
     */
    public static ArrayList<Note> getGradesInRange(long subjectId, long minDate, long maxDate) {
        return (database != null) ? database.readNotesForSubject(subjectId, minDate, maxDate) : null;
    }

    /**
     * Collects the cached tests whose attached Note has the same note id. No tests loaded, or a
     * null note, gives an empty list.
     */
    public static ArrayList<Arbeit> getTestsForGrade(Note note) {
        ArrayList<Arbeit> list;
        if (tests == null || note == null) {
            list = new ArrayList<>(0);
        } else {
            list = new ArrayList<>();
            for (Arbeit test : tests) {
                if (test.getNote() != null && test.getNote().getNoteId() == note.getNoteId()) {
                    list.add(test);
                }
            }
        }
        return list;
    }

    /**
     * Setting the field to null makes every guarded method a no-op until init or setDatabase opens
     * a new Database.
     */
    public static void close() {
        if (DatabaseAccess.database != null) {
            DatabaseAccess.database.close();
            DatabaseAccess.database = null;
        }
    }

    /**
     * Deletes the grade at a position of the sorted grade cache. Tests linked to it are then
     * unlinked through setTestGrade, which writes -1 and notifies exam listeners. Grade listeners
     * hear last, with the position the grade had before removal.
     */
    public static void removeGrade(int index) {
        if (DatabaseAccess.database != null) {
            Note note = DatabaseAccess.grades.get(index);
            database.deleteGrade(note.getNoteId());
            DatabaseAccess.grades.remove(index);
            // iterate over a copy, setTestGrade sorts the test list
            for (Arbeit test : new ArrayList<>(tests)) {
                if (test.getNote() != null && test.getNote().getNoteId() == note.getNoteId()) {
                    setTestGrade(test.getId(), null);
                }
            }
            for (GradeListener gradeListener : gradeListeners) {
                gradeListener.remove(index, note);
            }
        }
    }

    /**
     * Writes one slot to the database and then into the grid, storing the Lesson object itself.
     * Listeners receive the single changed slot. day, entry and week must be inside the grid's
     * bounds.
     */
    public static void setTimetableEntry(int day, int entry, int week, Lesson lesson) {
        if (DatabaseAccess.database != null) {
            DatabaseAccess.database.setTimetableEntry(day, entry, week, lesson);
            timetable[day][entry][week] = lesson;
            for (TimetableListener timetableListener : timetableListeners) {
                timetableListener.setLesson(day, entry, week, lesson);
            }
        }
    }

    /**
     * times[0] is the start and times[1] the end. The array itself becomes row index of
     * lessonTimes.
     */
    public static void setLessonTimes(int index, String[] times) {
        if (DatabaseAccess.database != null) {
            DatabaseAccess.database.saveLessonTimes(index, times[0], times[1]);
            lessonTimes[index] = times;
            for (TimetableListener timetableListener : timetableListeners) {
                timetableListener.setNames(index, times);
            }
        }
    }

    /**
     * Deletes the homework at a position in the sorted list, which includes header rows. The cast
     * expects a Homework at that index. With undo, the item is pushed onto deletedHomeworks, and a
     * Snackbar is shown if a view was given to init. Its action restores the most recently deleted
     * homework. Listeners get the index the item had before removal.
     */
    public static void removeHomework(int index, boolean undo) {
        if (DatabaseAccess.database != null) {
            Homework item = (Homework) DatabaseAccess.homeworks.get(index);
            DatabaseAccess.database.deleteHomework(item.getId());
            DatabaseAccess.homeworks.remove(index);
            if (undo) {
                DatabaseAccess.deletedHomeworks.add(item);
                if (DatabaseAccess.snackbarView != null) {
                    Snackbar
                            .make(DatabaseAccess.snackbarView, R.string.hausaufgabe_geloescht, Snackbar.LENGTH_LONG)
                            .setAction(R.string.rueckgaengig, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DatabaseAccess.restoreLastHomework();
                                }
                            }).show();
                }
            }
            for (HomeworkListener homeworkListener : DatabaseAccess.homeworkListeners) {
                homeworkListener.remove(index, item);
            }
        }
    }

    /**
     * Stops right after the removal, because removeHomework changes the list being iterated.
     */
    public static void removeHomeworkById(long id, boolean undo) {
        if (DatabaseAccess.database != null) {
            for (ListItem homework : DatabaseAccess.homeworks) {
                if (homework instanceof Homework) {
                    if (((Homework) homework).getId() == id) {
                        removeHomework(homeworks.indexOf(homework), undo);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Updates all fields of a homework except its sticky state, in the database first and then on
     * the cached object. The new due date is normalized to noon. If no cached homework has the id,
     * listeners receive a null entry, indices of -1 and an old date of -1.
     */
    public static void updateHomework(long id, String title, String description, long subjectId, long dueDate, boolean isReminder) {
        if (DatabaseAccess.database != null) {
            long noonDueDate = MainActivity.getNoonMillis(dueDate);
            DatabaseAccess.database.updateHomework(id, title, description, subjectId, noonDueDate, isReminder);
            Homework changedEntry = null;
            long oldDate = -1;
            for (ListItem item : homeworks) {
                if (item instanceof Homework) {
                    if (((Homework) item).getId() == id) {
                        changedEntry = (Homework) item;
                        oldDate = changedEntry.getDueDate();
                        changedEntry.setTitle(title);
                        changedEntry.setDescription(description);
                        changedEntry.setSubject(getSubjectById(subjectId));
                        changedEntry.setDueDate(noonDueDate);
                        changedEntry.setReminder(isReminder);
                    }
                }
            }
            int oldIndex = DatabaseAccess.homeworks.indexOf(changedEntry);
            Collections.sort(DatabaseAccess.homeworks);
            int newIndex = DatabaseAccess.homeworks.indexOf(changedEntry);
            for (HomeworkListener homeworkListener : DatabaseAccess.homeworkListeners) {
                // Listeners get the previous due date as well as old and new positions, since the
                // date may have changed.
                homeworkListener.update(oldIndex, newIndex, changedEntry, oldDate);
            }
        }
    }

    /**
     * Same write, patch, sort and notify sequence as updateHomework, with start and end normalized
     * to noon.
     */
    public static void updateHoliday(long id, String name, long start, long end, int color) {
        if (DatabaseAccess.database != null) {
            start = MainActivity.getNoonMillis(start);
            end = MainActivity.getNoonMillis(end);
            DatabaseAccess.database.updateHoliday(id, name, start, end, color);
            Ferien changedEntry = null;
            for (Ferien item : DatabaseAccess.holidays) {
                if (item.getId() == id) {
                    item.setName(name);
                    item.setStart(start);
                    item.setEnd(end);
                    item.setColor(color);
                    changedEntry = item;
                }
            }
            int oldIndex = DatabaseAccess.holidays.indexOf(changedEntry);
            Collections.sort(DatabaseAccess.holidays);
            int newIndex = DatabaseAccess.holidays.indexOf(changedEntry);
            for (HolidayListener holidayListener : DatabaseAccess.holidayListeners) {
                holidayListener.update(oldIndex, newIndex, changedEntry);
            }
        }
    }

    /**
     * Updates a grade group in noten_gruppen_list. Grade groups are not cached.
     */
    public static void updateNoteGroup(long id, String title, long start, long end) {
        if (DatabaseAccess.database != null) {
            start = MainActivity.getNoonMillis(start);
            end = MainActivity.getNoonMillis(end);
            DatabaseAccess.database.updateNoteGroup(id, title, start, end);
        }
    }

    /**
     * Updates a grade in the database and on the cached Note, then sorts grades again. Exam
     * listeners redraw every test too, because a test can carry a grade. This method is also
     * called from updateTest while that method iterates the test list; it only sorts grades, not
     * tests.
     */
    public static void updateGrade(long id, float grade, long subjectId, int type, long date, int weight) {
        if (DatabaseAccess.database != null) {
            date = MainActivity.getNoonMillis(date);
            DatabaseAccess.database.updateGrade(id, grade, subjectId, type, date, weight);
            Note changedEntry = null;
            for (Note item : DatabaseAccess.grades) {
                if (item.getNoteId() == id) {
                    item.setGrade(grade);
                    item.setSubject(getSubjectById(subjectId));
                    item.setType(type);
                    item.setDate(date);
                    item.setWeight(weight);
                    changedEntry = item;
                }
            }
            int oldIndex = DatabaseAccess.grades.indexOf(changedEntry);
            Collections.sort(DatabaseAccess.grades);
            int newIndex = DatabaseAccess.grades.indexOf(changedEntry);
            for (GradeListener gradeListener : DatabaseAccess.gradeListeners) {
                gradeListener.update(oldIndex, newIndex, changedEntry);
            }
            for (ExamListener examListener : DatabaseAccess.testListeners) {
                examListener.setAllTests(tests);
            }
        }
    }

    /**
     * deletedRooms goes to updateLessonRooms. When that reports a change, the timetable is
     * re-read before any listener runs, so the setAll below sends the new grid.
     */
    public static void updateSubject(long id, String name, String teacher, String[] rooms, int[] deletedRooms, int color, int[] gradeWeights) {
        if (DatabaseAccess.database != null) {
            String roomString = joinStrings(rooms, "___,___");
            DatabaseAccess.database.updateSubject(id, name, teacher, color, roomString, gradeWeights);
            // Reports whether any timetable rows were changed for the removed room indices. Only
            // then is the grid re-read.
            boolean timetableChange = DatabaseAccess.database.updateLessonRooms(id, deletedRooms);
            Fach changedEntry = null;
            for (Fach item : DatabaseAccess.subjects) {
                if (item.getId() == id) {
                    item.setName(name);
                    item.setTeacher(teacher);
                    item.setRooms(rooms);
                    item.setColor(color);
                    item.setGradeWeights(gradeWeights);
                    changedEntry = item;
                }
            }
            int oldSubjectIndex = DatabaseAccess.subjects.indexOf(changedEntry);
            Collections.sort(DatabaseAccess.subjects);
            int newSubjectIndex = DatabaseAccess.subjects.indexOf(changedEntry);
            if (timetableChange) {
                loadTimetable();
            }
            for (SubjectListener subjectListener : DatabaseAccess.subjectListeners) {
                subjectListener.update(oldSubjectIndex, newSubjectIndex, changedEntry);
            }
            // All other lists may display the edited subject, so each listener kind receives its
            // full list again.
            for (HomeworkListener homeworkListener : DatabaseAccess.homeworkListeners) {
                homeworkListener.setAll(homeworks);
            }
            for (ExamListener examListener : DatabaseAccess.testListeners) {
                examListener.setAllTests(tests);
            }
            for (GradeListener gradeListener : DatabaseAccess.gradeListeners) {
                gradeListener.setAll(grades);
            }
            for (TimetableListener timetableListener : DatabaseAccess.timetableListeners) {
                timetableListener.setAll(timetable);
            }
        }
    }

    /**
     * Links a test to a grade, or unlinks it when note is null, which stores -1 as the note id, as
     * restoreTest does. The cached test gets the same Note object. Listeners receive the test's
     * unchanged date as the previous date.
     */
    public static void setTestGrade(long testId, Note note) {
        if (DatabaseAccess.database != null) {
            if (note != null) {
                DatabaseAccess.database.setTestGrade(testId, note.getNoteId());
            } else {
                DatabaseAccess.database.setTestGrade(testId, -1);
            }
            Arbeit changedEntry = null;
            for (Arbeit item : DatabaseAccess.tests) {
                if (item.getId() == testId) {
                    item.setNote(note);
                    changedEntry = item;
                }
            }
            int oldIndex = DatabaseAccess.tests.indexOf(changedEntry);
            Collections.sort(DatabaseAccess.tests);
            int newIndex = DatabaseAccess.tests.indexOf(changedEntry);
            for (ExamListener testListener : DatabaseAccess.testListeners) {
                testListener.update(oldIndex, newIndex, changedEntry, changedEntry.getDate());
            }
        }
    }

    /**
     * Updates a test and, if it has a grade, moves that grade to the same subject and date through
     * updateGrade. That call also notifies grade listeners and redraws all tests. Afterwards the
     * test list is sorted, and listeners receive old and new positions with the date the test had
     * before.
     */
    public static void updateTest(long id, String title, String description, long subjectId, long date, boolean notify) {
        if (DatabaseAccess.database != null) {
            date = MainActivity.getNoonMillis(date);
            long oldDate = -1;
            DatabaseAccess.database.updateTest(id, title, description, subjectId, date, notify);
            Arbeit changedEntry = null;
            for (Arbeit item : DatabaseAccess.tests) {
                if (item.getId() == id) {
                    oldDate = item.getDate();
                    item.setTitle(title);
                    item.setDescription(description);
                    item.setSubject(getSubjectById(subjectId));
                    item.setDate(date);
                    item.setChecked(notify);
                    if (item.getNote() != null) {
                        Note note = item.getNote();
                        DatabaseAccess.updateGrade(note.getNoteId(), note.getGrade(), subjectId, note.getType(), date, note.getWeight());
                    }
                    changedEntry = item;
                }
            }
            int oldIndex = DatabaseAccess.tests.indexOf(changedEntry);
            Collections.sort(DatabaseAccess.tests);
            int newIndex = DatabaseAccess.tests.indexOf(changedEntry);
            for (ExamListener testListener : DatabaseAccess.testListeners) {
                testListener.update(oldIndex, newIndex, changedEntry, oldDate);
            }
        }
    }

    /**
     * Any missing cache triggers a full init. init is passed no Snackbar view, so it replaces any
     * stored view with null. Deletions after that still fill the undo stacks but show no Snackbar.
     */
    public static void initIfNeeded(Context context) {
        if (database == null || subjects == null || timetable == null || lessonTimes == null || homeworks == null || tests == null || grades == null || holidays == null) {
            Log.i("DatabaseAccess", "initIfNotAlready needed; without snackbarview");
            init(context, null);
        }
    }

    /**
     * Reopens from scratch: closes an open database, opens a new one, stores the view and context,
     * and reloads every cache. Listeners are not notified. A new DatabaseAccess instance is
     * registered with AppPreferences at index 0, so onHomeworkChanged and onTimetableChanged can
     * reload the caches.
     */
    public static void init(Context context, View snackbarView) {
        if (database != null) {
            Log.i("DatabaseAccess", "already initialized, close current database");
            close();
        }
        database = new Database(context);
        database.open();
        DatabaseAccess.snackbarView = snackbarView;
        DatabaseAccess.context = context;
        AppPreferences.addListenerAt(new DatabaseAccess(), 0);
        reloadAll();
    }

    /**
     * Copies the bytes of hausaufgaben_list.db into the document at uri, opened for writing. It
     * shows a success toast, or the exception message in a failure toast. Nothing happens before
     * init has stored a context.
     */
    public static void backupDatabase(Uri uri) {
        if (context != null) {
            Log.i("Files", "backup: " + uri.toString());
            try {
                File databasePath = context.getDatabasePath("hausaufgaben_list.db");
                ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "w");
                FileOutputStream stream = new FileOutputStream(descriptor.getFileDescriptor());
                FileChannel source = new FileInputStream(databasePath).getChannel();
                FileChannel destination = stream.getChannel();
                // transferFrom copies source.size() bytes starting at offset 0 of the destination.
                destination.transferFrom(source, 0, source.size());
                descriptor.close();
                stream.close();
                source.close();
                destination.close();
                Toast.makeText(context, R.string.backup_erfolgreich, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.i("Backup", e.getMessage());
                Toast.makeText(context, context.getString(R.string.fehler_beim_backup) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inserts a holiday with noon-normalized bounds and announces its position in the sorted
     * cache.
     */
    public static void addHoliday(String name, long start, long end, int color) {
        if (DatabaseAccess.database != null) {
            start = MainActivity.getNoonMillis(start);
            end = MainActivity.getNoonMillis(end);
            long id = DatabaseAccess.database.addHoliday(name, start, end, color);
            Ferien entry = new Ferien(id, name, start, end, color);
            DatabaseAccess.holidays.add(entry);
            Collections.sort(DatabaseAccess.holidays);
            for (HolidayListener holidayListener : DatabaseAccess.holidayListeners) {
                holidayListener.add(DatabaseAccess.holidays.indexOf(entry), entry);
            }
        }
    }

    /**
     * New tests start without a grade, passed as null; setTestGrade links one later.
     */
    public static void addTest(String title, String description, long subjectId, long date, boolean notify) {
        if (DatabaseAccess.database != null) {
            date = MainActivity.getNoonMillis(date);
            long id = DatabaseAccess.database.addTest(title, description, subjectId, date, notify);
            Arbeit test = new Arbeit(id, title, description, DatabaseAccess.getSubjectById(subjectId), null, date, notify);
            DatabaseAccess.tests.add(test);
            Collections.sort(DatabaseAccess.tests);
            for (ExamListener testListener : DatabaseAccess.testListeners) {
                testListener.add(DatabaseAccess.tests.indexOf(test), test);
            }
        }
    }

    /**
     * Inserts a homework and places it in the sorted cache, headers included. Listeners receive
     * that position.
     */
    public static void addHomework(String title, String description, long subjectId, boolean sticky, long dueDate, boolean reminder) {
        if (DatabaseAccess.database != null) {
            dueDate = MainActivity.getNoonMillis(dueDate);
            long id = DatabaseAccess.database.addHomework(title, description, subjectId, sticky, dueDate, reminder);
            Homework homework = new Homework(id, title, description, DatabaseAccess.getSubjectById(subjectId), sticky, dueDate, reminder);
            DatabaseAccess.homeworks.add(homework);
            Collections.sort(homeworks);
            for (HomeworkListener homeworkListener : DatabaseAccess.homeworkListeners) {
                homeworkListener.add(DatabaseAccess.homeworks.indexOf(homework), homework);
            }
        }
    }

    /**
     * The add methods append without checking for duplicates. A listener added twice is notified
     * twice, and each remove call drops one occurrence.
     */
    public static void addTestListener(ExamListener testListener) {
        testListeners.add(testListener);
    }

    public static void addSubjectListener(SubjectListener subjectListener) {
        subjectListeners.add(subjectListener);
    }

    public static void addHolidayListener(HolidayListener holidayListener) {
        holidayListeners.add(holidayListener);
    }

    public static void addHomeworkListener(HomeworkListener homeworkListener) {
        homeworkListeners.add(homeworkListener);
    }

    public static void addGradeListener(GradeListener gradeListener) {
        gradeListeners.add(gradeListener);
    }

    public static void addTimetableListener(TimetableListener timetableListener) {
        timetableListeners.add(timetableListener);
    }

    /**
     * Installs a new Database and opens and initializes it. All caches are reloaded, then every
     * listener kind gets its full data. Grade listeners receive setAll followed by clear.
     * importDatabase and resetDatabase use this. It keeps the existing context and snackbarView,
     * so init must have run before.
     */
    public static void setDatabase(Database database) {
        DatabaseAccess.database = database;
        DatabaseAccess.database.open();
        DatabaseAccess.database.initialize();
        DatabaseAccess.reloadAll();
        for (SubjectListener subjectListener : DatabaseAccess.subjectListeners) {
            subjectListener.setAllSubjects(subjects);
        }
        for (HomeworkListener listener : DatabaseAccess.homeworkListeners) {
            listener.setAll(homeworks);
        }
        for (ExamListener examListener : DatabaseAccess.testListeners) {
            examListener.setAllTests(tests);
        }
        for (GradeListener gradeListener : DatabaseAccess.gradeListeners) {
            gradeListener.setAll(grades);
            gradeListener.clear();
        }
        for (TimetableListener timetableListener : DatabaseAccess.timetableListeners) {
            timetableListener.setAllWithNames(timetable, lessonTimes);
        }
        for (HolidayListener listener : DatabaseAccess.holidayListeners) {
            listener.setAllHolidays(holidays);
        }
    }

    /**
     * Applies toggleDone when requested, then writes only the id and isSticky to the database. The
     * list is sorted again, and listeners get old and new positions with the unchanged due date.
     */
    public static void saveHomework(Homework item, boolean toggleSticky) {
        if (DatabaseAccess.database != null) {
            if (toggleSticky) {
                item.toggleDone();
            }
            DatabaseAccess.database.saveHomework(item.getId(), item.isSticky());
            int oldIndex = DatabaseAccess.homeworks.indexOf(item);
            Collections.sort(DatabaseAccess.homeworks);
            int newIndex = DatabaseAccess.homeworks.indexOf(item);
            for (HomeworkListener homeworkListener : DatabaseAccess.homeworkListeners) {
                homeworkListener.update(oldIndex, newIndex, item, item.getDueDate());
            }
        }
    }

    /**
     * True when the weekday of date is Monday to Friday, is not inside a cached holiday, and has
     * at least one occupied slot in the given week half. week must be 0 or 1.
     */
    public static boolean hasLessons(Calendar date, int week) {
        boolean hasLesson = false;
        if (DatabaseAccess.timetable != null) {
            int day = date.get(Calendar.DAY_OF_WEEK) - 2;
            if (day >= 0 && day <= 4 && !DatabaseAccess.isHoliday(date.getTime())) {
                for (int lesson = 0; lesson < DatabaseAccess.timetable[0].length; lesson += 1) {
                    if (DatabaseAccess.timetable[day][lesson][week] != null && DatabaseAccess.timetable[day][lesson][week].getSubject() != null) {
                        hasLesson = true;
                        break;
                    }
                }
            }

        }
        return hasLesson;
    }

    /**
     * A date counts as a holiday when findHolidayForDate finds a cached holiday whose getStatus
     * for it is 0.
     */
    public static boolean isHoliday(Date date) {
        return findHolidayForDate(date) != null;
    }

    /**
     * Scans every day, lesson and week half of the grid for a slot whose subject has the same id.
     */
    public static boolean isSubjectInTimetable(Fach subject) {
        boolean subjectIn = false;
        if (DatabaseAccess.timetable != null) {
            for (int day = 0; day < DatabaseAccess.timetable.length; day += 1) {
                for (int lesson = 0; lesson < DatabaseAccess.timetable[0].length; lesson += 1) {
                    for (int week = 0; week < DatabaseAccess.timetable[0][0].length; week += 1) {
                        if (DatabaseAccess.timetable[day][lesson][week] != null && DatabaseAccess.timetable[day][lesson][week].getSubject() != null && DatabaseAccess.timetable[day][lesson][week].getSubject().getId() == subject.getId()) {
                            subjectIn = true;
                            break;
                        }
                    }
                }
            }
        }
        return subjectIn;
    }

    // returns the overall average followed by the averages of both grade groups
    public static float[] calculateAverages(long minDate, long maxDate) {
        // While the sums are built, slots 0, 2 and 4 hold the sums of subject totals, other-group
        // and type-2 averages. Slots 3 and 5 count the subjects that added to the last two. Slot 1
        // is unused.
        float[] averages;
        if (DatabaseAccess.database == null || DatabaseAccess.subjects == null) {
            averages = new float[]{Float.NaN, Float.NaN, Float.NaN};
        } else {
            averages = new float[6];
            averages[0] = 0;
            averages[1] = 0;
            averages[2] = 0;
            averages[3] = 0;
            averages[4] = 0;
            averages[5] = 0;
            int nonNaNCount = 0;
            // Each subject's average counts once, whatever its number of grades. Example: subject
            // totals 2.0 and 3.0 give an overall 2.5. A subject whose value is NaN is skipped for
            // that slot.
            for (Fach subject : DatabaseAccess.subjects) {
                float[] subjAvg = calculateSubjectAverages(subject, minDate, maxDate);
                if (!Float.isNaN(subjAvg[0])) {
                    averages[0] += subjAvg[0];
                    nonNaNCount += 1;
                }
                if (!Float.isNaN(subjAvg[1])) {
                    averages[2] += subjAvg[1];
                    averages[3] += 1;
                }
                if (!Float.isNaN(subjAvg[2])) {
                    averages[4] += subjAvg[2];
                    averages[5] += 1;
                }
            }
            // When no subject added to a slot, its count is 0 and the float division 0 / 0 gives
            // NaN.
            averages[0] /= nonNaNCount;
            averages[2] /= averages[3];
            averages[4] /= averages[5];
            averages = new float[]{averages[0], averages[2], averages[4]};
        }
        return averages;
    }

    /**
     * Returns {total, other grades, type-2 grades} for one subject, read from the database within
     * the date bounds. Each group is a weighted mean. Example: other-group grades 2 with weight 1
     * and 3 with weight 3 give (2 + 9) / 4 = 2.75. A missing group is NaN. The total is the other
     * group's value when it is alone.
     */
    public static float[] calculateSubjectAverages(Fach subject, long minDate, final long maxDate) {
        float[] averages;
        String tag = "Noten";
        if (DatabaseAccess.database == null) {
            averages = new float[]{Float.NaN, Float.NaN, Float.NaN};
        } else {
            Log.i(tag, "calc average: " + subject.getName());
            // index 0: sum of weighted grades, index 1: sum of weights
            float[] otherSums = new float[2];
            float[] typeTwoSums = new float[2];
            ArrayList<Note> notes = DatabaseAccess.database.readNotesForSubject(subject.getId(), minDate, maxDate);
            for (Note note : notes) {
                // Type 2 goes to the second group; every other type value goes to the first.
                if (note.getType() == 2) {
                    typeTwoSums[0] += note.getGrade() * note.getWeight();
                    typeTwoSums[1] += note.getWeight();
                    continue;
                }
                otherSums[0] += note.getGrade() * note.getWeight();
                otherSums[1] += note.getWeight();
            }
            float otherAverage = otherSums[0] / otherSums[1];
            float typeTwoAverage = typeTwoSums[0] / typeTwoSums[1];
            // With no grades at all, both sums are 0, this branch is taken and typeTwoAverage is 0
            // / 0, so the result is {NaN, NaN, NaN}.
            if (otherSums[1] == 0) {
                averages = new float[]{typeTwoAverage, Float.NaN, typeTwoAverage};
            } else if (typeTwoSums[1] == 0) {
                averages = new float[]{otherAverage, otherAverage, Float.NaN};
            } else {
                // The two group averages are mixed using subject.getGradeWeights(): index 0 weighs the
                // other grades and index 1 the type-2 grades. Example: averages 2.0 and 3.0 with
                // weights {2, 1} give (4 + 3) / 3 = 2.33. If both entries are 0 the result is
                // NaN.
                int[] weights = subject.getGradeWeights();
                float weightedSum = weights[0] * otherAverage + weights[1] * typeTwoAverage;
                averages = new float[]{weightedSum / (weights[1] + weights[0]), otherAverage, typeTwoAverage};
            }
        }
        return averages;
    }

    /**
     * Finds the next weekday after millis on which the subject has a lesson and is not on holiday.
     * It returns {that date's millis, its week half}. lessonHalf is the half of the week
     * containing millis, and it flips at each week boundary when alternating weeks are on. The
     * timetable must be loaded.
     */
    public static long[] findNextLessonDate(long millis, Fach subject, int lessonHalf) {
        boolean[][] lessonOnDay = DatabaseAccess.getSubjectSlots(subject.getId());

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);

        // On these days the search starts in the following week. With alternating weeks on, that
        // week is the other half, so lessonHalf flips. A Sunday that starts the week searches on
        // from the Monday of its own week.
        if (date.get(Calendar.DAY_OF_WEEK) >= Calendar.FRIDAY || (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && date.getFirstDayOfWeek() != Calendar.SUNDAY)) {  // set to next week
            date.add(Calendar.WEEK_OF_MONTH, 1);
            date.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            if (AppPreferences.alternatingWeekEnabled) {
                lessonHalf = (lessonHalf + 1) % 2;
            }
        }

        // Marks each weekday and week half examined on a non-holiday day. It is used to stop once
        // the whole pattern has been seen without a match.
        boolean[][] checkedLessons = new boolean[5][2];
        int weeks = 0;
        while (true) {
            // Starts one weekday after the current one in 0-based Monday terms. Example: Wednesday
            // has DAY_OF_WEEK 4, so i is 3 and Thursday is examined first. After a move to Sunday,
            // i is 0, which is Monday.
            for (int i = date.get(Calendar.DAY_OF_WEEK) - 1; i < lessonOnDay.length; i += 1) {
                date.set(Calendar.DAY_OF_WEEK, i + 2);
                if (!isHoliday(date.getTime())) {
                    checkedLessons[i][lessonHalf] = true;
                    if (lessonOnDay[i][lessonHalf]) {
                        return new long[]{date.getTimeInMillis(), lessonHalf};
                    }
                }
            }
            boolean allLessonsFound = true;
            for (boolean[] aCheckedLessons : checkedLessons) {
                // With alternating weeks off, only column 0 of each weekday counts. Otherwise both
                // halves must have been examined.
                for (int j = 0; j < ((AppPreferences.alternatingWeekEnabled) ? aCheckedLessons.length : 1); j += 1) {
                    if (!aCheckedLessons[j]) {
                        allLessonsFound = false;
                        break;
                    }
                }
            }
            // weeks goes from 0 to 51 before the limit hits, so at most 52 weeks are scanned.
            // Example: a lesson only on Tuesday of half 0, starting Wednesday in half 0, is found
            // two weeks on, after the full half-1 week.
            if (allLessonsFound || weeks > 50) break;
            date.add(Calendar.WEEK_OF_MONTH, 1);
            date.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            if (AppPreferences.alternatingWeekEnabled) {
                lessonHalf = (lessonHalf + 1) % 2;
            }
            weeks += 1;
        }
        // Fallback when no lesson exists or every candidate is a holiday: the day after millis,
        // with the preference's current week half.
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(millis);
        nextDay.add(Calendar.DAY_OF_WEEK, 1);
        return new long[]{nextDay.getTimeInMillis(), AppPreferences.alternatingWeek};
    }

    /**
     * Mirror of findNextLessonDate, searching backwards from the weekday before millis. When
     * nothing is found, it returns the day before millis with AppPreferences.alternatingWeek.
     */
    public static long[] findPreviousLessonDate(long millis, Fach subject, int lessonHalf) {
        boolean[][] lessonOnDay = DatabaseAccess.getSubjectSlots(subject.getId());

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);

        // Monday, and a Sunday that starts the week, have no earlier weekday in this week, so the
        // search starts at the previous week's Saturday. With alternating weeks on, the half flips.
        // A Sunday that ends the week starts at the Saturday before it, in the same week and half.
        if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && date.getFirstDayOfWeek() != Calendar.SUNDAY) {
            date.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        } else if (date.get(Calendar.DAY_OF_WEEK) <= Calendar.MONDAY) {  // set to previous week
            date.add(Calendar.WEEK_OF_MONTH, -1);
            date.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            if (AppPreferences.alternatingWeekEnabled) {
                lessonHalf = (lessonHalf + 1) % 2;
            }
        }

        boolean[][] checkedLessons = new boolean[5][2];
        int weeks = 0;
        while (true) {
            // Starts one weekday before the current one. Saturday has DAY_OF_WEEK 7, giving i 4,
            // which is Friday. Wednesday gives i 1, Tuesday. Tuesday gives i 0, Monday.
            for (int i = date.get(Calendar.DAY_OF_WEEK) - 3; i >= 0; i -= 1) {
                date.set(Calendar.DAY_OF_WEEK, i + 2);
                if (!isHoliday(date.getTime())) {
                    checkedLessons[i][lessonHalf] = true;
                    if (lessonOnDay[i][lessonHalf]) {
                        date.set(Calendar.DAY_OF_WEEK, i + 2);
                        return new long[]{date.getTimeInMillis(), lessonHalf};
                    }
                }
            }
            boolean allLessonsFound = true;
            for (boolean[] aCheckedLessons : checkedLessons) {
                for (int j = 0; j < ((AppPreferences.alternatingWeekEnabled) ? aCheckedLessons.length : 1); j += 1) {
                    if (!aCheckedLessons[j]) {
                        allLessonsFound = false;
                        break;
                    }
                }
            }
            // Same limit as the forward search: at most 52 weeks back.
            if (allLessonsFound || weeks > 50) break;
            date.add(Calendar.WEEK_OF_MONTH, -1);
            date.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            if (AppPreferences.alternatingWeekEnabled) {
                lessonHalf = (lessonHalf + 1) % 2;
            }
            weeks += 1;
        }
        Calendar previousDay = Calendar.getInstance();
        previousDay.setTimeInMillis(millis);
        previousDay.add(Calendar.DAY_OF_WEEK, -1);
        return new long[]{previousDay.getTimeInMillis(), AppPreferences.alternatingWeek};
    }

    /**
     * Zero-pads to "HH:MM": 8, 5, 9, 45 give {"08:05", "09:45"}. Locale.US keeps ASCII digits, so
     * parseLessonTimes can read them back. lesson is used as the lessonTimes row, and the
     * result is also saved.
     */
    public static String[] formatLessonTimes(int lesson, int startHour, int startMinutes, int endHour, int endMinutes) {
        String[] times = new String[]{String.format(Locale.US, "%02d", startHour) + ":" + String.format(Locale.US, "%02d", startMinutes), String.format(Locale.US, "%02d", endHour) + ":" + String.format(Locale.US, "%02d", endMinutes)};

        DatabaseAccess.setLessonTimes(lesson, times);

        return times;
    }

    /**
     * Inverse of joinStrings with the room delimiter. Null gives an empty array, while "" gives an
     * array with one empty string, which addRoom filters out.
     */
    public static String[] splitStrings(String string) {
        return (string != null) ? string.split("___,___") : new String[0];
    }

    /**
     * Looks up a deleted test by id and returns restoreTest's result: its former position in
     * deletedTests, or -1. It returns immediately because restoreTest removes from the list being
     * iterated.
     */
    public static int restoreTestById(long id) {
        if (deletedTests != null) {
            for (Arbeit item : deletedTests) {
                if (item.getId() == id) {
                    return restoreTest(item);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first holiday in sorted order whose getStatus(date) is 0. It returns null if
     * none matches or holidays are not loaded.
     */
    public static Ferien findHolidayForDate(Date date) {
        if (DatabaseAccess.holidays != null) {
            for (Ferien item : DatabaseAccess.holidays) {
                if (item.getStatus(date) == 0) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Maps every cached grade linearly from the old scale onto AppPreferences.bestGrade to
     * worstGrade. First the grade's position within the old range becomes a value from 0 to 1. It
     * is flipped when the scales point opposite ways, then stretched onto the new range. Example:
     * old best 1 and worst 6, new best 15 and worst 0: grade 2 gives 0.2, flipped to 0.8, then 0.8
     * * 15 + 0 = 12.
     */
    public static void convertGrades(float oldBest, float oldWorst) {
        if (DatabaseAccess.database != null && DatabaseAccess.grades != null) {
            boolean reverse = DatabaseAccess.isReversedScale(oldBest, oldWorst);
            float oldLength = Math.abs(oldBest - oldWorst);
            float newLength = Math.abs(AppPreferences.bestGrade - AppPreferences.worstGrade);
            // From here on, oldBest holds the lower bound of the old scale and newBest the lower
            // bound of the new one, whichever end is best.
            oldBest = (oldWorst > oldBest) ? oldBest : oldWorst;
            float newBest = (AppPreferences.worstGrade > AppPreferences.bestGrade) ? AppPreferences.bestGrade : AppPreferences.worstGrade;

            Log.i("NotenKonvert", "oldLength: " + oldLength + "; newLenght: " + newLength + "; oldMod: " + oldBest + "; newMod: " + newBest);

            for (Note grade : DatabaseAccess.grades) {
                float val = (grade.getGrade() - oldBest) / oldLength;
                val = (reverse) ? 1 - val : val;
                Log.i("NotenKonvert", "val: " + val + " (Note: " + grade.getGrade() + ")");
                // Writes straight to the database; the cached Note values stay old until
                // loadGrades below.
                DatabaseAccess.database.updateGradeValue(grade.getNoteId(), val * newLength + newBest);
            }
            loadGrades();
            // Tests are reloaded too, so their attached grades come from the database with the
            // converted values.
            loadTests();

            for (GradeListener gradeListener : DatabaseAccess.gradeListeners) {
                gradeListener.setAll(grades);
            }
            for (ExamListener examListener : DatabaseAccess.testListeners) {
                examListener.setAllTests(tests);
            }

            Toast.makeText(DatabaseAccess.context, R.string.noten_konvertiert, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes a subject by its position in the sorted cache. Instead of patching the other caches,
     * it re-reads timetable, homeworks, grades and tests from the database and sends every
     * listener kind its full data. Subject listeners get the removed position. Subjects have no
     * undo stack.
     */
    public static void removeSubject(int index) {
        if (DatabaseAccess.database != null) {
            Fach subject = DatabaseAccess.subjects.get(index);
            DatabaseAccess.database.deleteSubject(subject.getId());
            DatabaseAccess.subjects.remove(index);
            DatabaseAccess.loadTimetable();
            DatabaseAccess.loadHomeworks();
            DatabaseAccess.loadGrades();
            DatabaseAccess.loadTests();
            for (SubjectListener subjectListener : DatabaseAccess.subjectListeners) {
                subjectListener.remove(index, subject);
            }
            for (HomeworkListener homeworkListener : DatabaseAccess.homeworkListeners) {
                homeworkListener.setAll(homeworks);
            }
            for (ExamListener examListener : DatabaseAccess.testListeners) {
                examListener.setAllTests(tests);
            }
            for (GradeListener gradeListener : DatabaseAccess.gradeListeners) {
                gradeListener.setAll(grades);
            }
            for (TimetableListener timetableListener : DatabaseAccess.timetableListeners) {
                timetableListener.setAll(timetable);
            }
        }
    }

    /**
     * The homework at index is passed to saveHomework.
     */
    public static void saveHomeworkAt(int index, boolean toggleSticky) {
        if (DatabaseAccess.database != null) {
            DatabaseAccess.saveHomework((Homework) DatabaseAccess.homeworks.get(index), toggleSticky);
        }
    }

    /**
     * The homework with that id is passed to saveHomework.
     */
    public static void saveHomeworkById(long id, boolean toggleSticky) {
        DatabaseAccess.saveHomework(getHomeworkById(id), toggleSticky);
    }

    /**
     * Imports a database file from uri. It closes the current database and copies the document
     * into a scratch file next to hausaufgaben_list.db. Only if DatabaseValidator accepts that
     * file is it copied over the real database, followed by setDatabase. The scratch file is
     * deleted afterwards, unless an exception was raised first.
     */
    public static void importDatabase(Uri uri) {
        if (DatabaseAccess.context != null) {
            Log.i("Files", "import: " + uri.toString());
            try {
                // Closing first sets database to null. On failure or an invalid file, the check at
                // the end of this method therefore reopens the existing database.
                DatabaseAccess.close();
                String importName = String.format("%s.import", "hausaufgaben_list.db");
                File importPath = DatabaseAccess.context.getDatabasePath(importName);
                ParcelFileDescriptor descriptor = DatabaseAccess.context.getContentResolver().openFileDescriptor(uri, "r");
                FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor());
                FileChannel source = stream.getChannel();
                FileChannel destination = new FileOutputStream(importPath).getChannel();
                destination.transferFrom(source, 0, source.size());
                descriptor.close();
                stream.close();
                source.close();
                destination.close();
                DatabaseValidator validator = new DatabaseValidator(DatabaseAccess.context, importName);
                boolean valid = validator.validate();
                validator.close();
                if (valid) {
                    File importedPath = DatabaseAccess.context.getDatabasePath(importName);
                    File databasePath = DatabaseAccess.context.getDatabasePath("hausaufgaben_list.db");
                    FileChannel importChannel = new FileInputStream(importedPath).getChannel();
                    FileChannel databaseChannel = new FileOutputStream(databasePath).getChannel();
                    databaseChannel.transferFrom(importChannel, 0, importChannel.size());
                    importChannel.close();
                    databaseChannel.close();
                    Toast.makeText(DatabaseAccess.context, R.string.import_erfolgreich, Toast.LENGTH_SHORT).show();
                    DatabaseAccess.setDatabase(new Database(DatabaseAccess.context));
                } else {
                    Toast.makeText(DatabaseAccess.context, R.string.ungueltiges_format, Toast.LENGTH_SHORT).show();
                }
                // Runs on both the valid and invalid path, removing the scratch copy through the
                // context's database deletion.
                DatabaseAccess.context.deleteDatabase(importName);
            } catch (Exception e) {
                Log.i("Import", e.getMessage());
                Toast.makeText(DatabaseAccess.context, DatabaseAccess.context.getString(R.string.fehler_beim_import) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Reached after an exception, or after an invalid file, since setDatabase was not
            // called then. It reopens hausaufgaben_list.db and pushes its data to all listeners.
            if (DatabaseAccess.database == null) {
                DatabaseAccess.setDatabase(new Database(DatabaseAccess.context));
            }
        }
    }

    /**
     * ArrayList.remove(Object) drops the first occurrence matched by equals; removing an
     * unregistered listener changes nothing.
     */
    public static void removeTestListener(ExamListener testListener) {
        testListeners.remove(testListener);
    }

    public static void removeSubjectListener(SubjectListener subjectListener) {
        subjectListeners.remove(subjectListener);
    }

    public static void removeHolidayListener(HolidayListener holidayListener) {
        holidayListeners.remove(holidayListener);
    }

    public static void removeHomeworkListener(HomeworkListener homeworkListener) {
        homeworkListeners.remove(homeworkListener);
    }

    public static void removeGradeListener(GradeListener gradeListener) {
        gradeListeners.remove(gradeListener);
    }

    public static void removeTimetableListener(TimetableListener timetableListener) {
        timetableListeners.remove(timetableListener);
    }

    /**
     * Passes -1 for both date bounds, as getAllAverages does. How those bounds are read is decided
     * by Database.readNotesForSubject.
     */
    public static float[] calculateTotalAverage(Fach subject) {
        return DatabaseAccess.calculateSubjectAverages(subject, -1, -1);
    }

    /**
     * Deletes the test at a position in the sorted test list, along with its grade. Listeners hear
     * the position captured at the start. With undo, the test is pushed onto deletedTests, and a
     * Snackbar whose action restores the last deleted test is shown if a view was set.
     */
    public static void removeTest(int index, boolean undo) {
        if (DatabaseAccess.database != null) {
            Arbeit test = DatabaseAccess.tests.get(index);
            Note note = test.getNote();
            if (test.getNote() != null) {
                // removeGrade unlinks every test using this grade through setTestGrade, setting
                // the test's note to null.
                removeGradeById(test.getNote().getNoteId());
                // Reattaches the Note to the in-memory test only, so restoreTest can write the
                // grade back.
                test.setNote(note);
            }
            database.deleteTest(test.getId());
            DatabaseAccess.tests.remove(index);
            if (undo) {
                DatabaseAccess.deletedTests.add(test);
                if (DatabaseAccess.snackbarView != null) {
                    Snackbar.make(DatabaseAccess.snackbarView, R.string.arbeit_geloescht, Snackbar.LENGTH_LONG).setAction(R.string.rueckgaengig, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DatabaseAccess.restoreLastTest();
                        }
                    }).show();
                }
            }
            for (ExamListener testListener : DatabaseAccess.testListeners) {
                testListener.remove(index, test);
            }
        }
    }

    /**
     * Stops after the first match, because removeGrade changes the list being iterated.
     */
    public static void removeGradeById(long id) {
        if (DatabaseAccess.database != null) {
            for (Note grade : DatabaseAccess.grades) {
                if (grade.getNoteId() == id) {
                    DatabaseAccess.removeGrade(DatabaseAccess.grades.indexOf(grade));
                    break;
                }
            }
        }
    }

    public static void removeTestById(long id, boolean undo) {
        if (DatabaseAccess.database != null) {
            for (Arbeit test : DatabaseAccess.tests) {
                if (test.getId() == id) {
                    removeTest(DatabaseAccess.tests.indexOf(test), undo);
                    break;
                }
            }
        }
    }

    /**
     * True when one scale has its best value below its worst and the other the reverse. Example:
     * old 1 best and 6 worst, new 15 best and 0 worst gives true != false, so true.
     */
    private static boolean isReversedScale(float oldBest, float oldWorst) {
        return (oldWorst > oldBest) != (AppPreferences.worstGrade > AppPreferences.bestGrade);
    }

    /**
     * Asks the database directly instead of the grade cache; it returns false while closed.
     */
    public static boolean hasGrades(Fach subject) {
        return DatabaseAccess.database != null && DatabaseAccess.database.hasNotes(subject.getId());
    }

    /**
     * Returns {startHour, startMinute, endHour, endMinute}. Example: "08:05" and "09:45" give {8,
     * 5, 9, 45}. Without times, with a null part or with unparseable text, it falls back to the
     * current hour and minute with -1 for the end. which must be a valid row index, since the null
     * check indexes the array before the try.
     */
    public static int[] parseLessonTimes(int which) {
        if (DatabaseAccess.lessonTimes == null || DatabaseAccess.lessonTimes[which] == null) {
            return new int[]{new Date().getHours(), new Date().getMinutes(), -1, -1};
        }
        try {
            String[] times = DatabaseAccess.lessonTimes[which];
            if (times[0] == null || times[1] == null) {
                return new int[]{new Date().getHours(), new Date().getMinutes(), -1, -1};
            }
            String[] start = times[0].split(":");
            String[] end = times[1].split(":");
            return new int[]{Integer.parseInt(start[0]), Integer.parseInt(start[1]), Integer.parseInt(end[0]), Integer.parseInt(end[1])};
        } catch (Exception e) {
            return new int[]{new Date().getHours(), new Date().getMinutes(), -1, -1};
        }
    }

    /**
     * Places today's instance of a lesson relative to now: 1 upcoming, 0 running, -1 over. Both
     * bounds start as today at noon via MainActivity.setToNoon, then get the lesson's hour and
     * minute. A start or end equal to now counts as running.
     */
    public static int getCurrentLessonState(int which) {
        int state;
        Calendar now = Calendar.getInstance();
        Calendar start = MainActivity.setToNoon(Calendar.getInstance());
        Calendar end = MainActivity.setToNoon(Calendar.getInstance());
        int[] lessonTime = parseLessonTimes(which);
        start.set(Calendar.HOUR_OF_DAY, lessonTime[0]);
        start.set(Calendar.MINUTE, lessonTime[1]);
        end.set(Calendar.HOUR_OF_DAY, lessonTime[2]);
        end.set(Calendar.MINUTE, lessonTime[3]);
        if (start.after(now) && end.after(now)) {
            state = 1;  // in the future
        } else if (start.before(now)) {
            if (end.after(now)) {
                state = 0;  // current
            } else if (end.before(now)) {
                state = -1; // past
            } else {
                state = 0;
            }
        } else {
            state = 0;
        }
        return state;
    }

    /**
     * Closes and deletes hausaufgaben_list.db, then creates a new Database through setDatabase.
     * The success toast is shown before that reopen. A failure shows the exception message.
     */
    public static void resetDatabase() {
        if (DatabaseAccess.context != null) {
            try {
                DatabaseAccess.close();
                DatabaseAccess.context.deleteDatabase("hausaufgaben_list.db");
                Toast.makeText(context, R.string.loeschen_erfolgreich, Toast.LENGTH_SHORT).show();
                DatabaseAccess.setDatabase(new Database(DatabaseAccess.context));
            } catch (Exception e) {
                Log.i("Delete", e.getMessage());
                Toast.makeText(DatabaseAccess.context, DatabaseAccess.context.getString(R.string.fehler_beim_loeschen) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes a holiday by position in the sorted cache. With undo, it is pushed onto
     * deletedHolidays, and a Snackbar action restores the most recent one. Listeners get the
     * position before removal.
     */
    public static void removeHolidayAt(int index, boolean undo) {
        if (DatabaseAccess.database != null) {
            Ferien holiday = DatabaseAccess.holidays.get(index);
            DatabaseAccess.database.deleteHoliday(holiday.getId());
            DatabaseAccess.holidays.remove(index);
            if (undo) {
                DatabaseAccess.deletedHolidays.add(holiday);
                if (DatabaseAccess.snackbarView != null) {
                    Snackbar.make(DatabaseAccess.snackbarView, R.string.ferien_geloescht, Snackbar.LENGTH_LONG).setAction(R.string.rueckgaengig, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DatabaseAccess.restoreLastHoliday();
                        }
                    }).show();
                }
            }
            for (HolidayListener holidayListener : DatabaseAccess.holidayListeners) {
                holidayListener.remove(index, holiday);
            }
        }
    }

    /**
     * Deletes the grade group with this id from noten_gruppen_list. Grade groups are not cached,
     * so no listener is told.
     */
    public static void removeNoteGroup(long id) {
        if (DatabaseAccess.database != null) {
            DatabaseAccess.database.deleteNoteGroup(id);
        }
    }

    /**
     * Stops after the first match, because removeHolidayAt changes the list being iterated.
     */
    public static void removeHolidayById(long id, boolean undo) {
        if (DatabaseAccess.database != null) {
            for (Ferien holiday : DatabaseAccess.holidays) {
                if (holiday.getId() == id) {
                    removeHolidayAt(DatabaseAccess.holidays.indexOf(holiday), undo);
                    break;
                }
            }
        }
    }

    /**
     * Copies week half 0 into half 1 for every slot, in the database and in the grid. Both halves
     * then hold the same Lesson objects. Unlike most methods there is no null check, so the grid
     * and database must be loaded.
     */
    public static void copyTimetableWeek() {
        for (int day = 0; day < DatabaseAccess.timetable.length; day += 1) {
            for (int lesson = 0; lesson < DatabaseAccess.timetable[0].length; lesson += 1) {
                DatabaseAccess.database.setTimetableEntry(day, lesson, 1, DatabaseAccess.timetable[day][lesson][0]);
                DatabaseAccess.timetable[day][lesson][1] = DatabaseAccess.timetable[day][lesson][0];
            }
        }
        for (TimetableListener timetableListener : DatabaseAccess.timetableListeners) {
            timetableListener.setAll(timetable);
        }
        Toast.makeText(DatabaseAccess.context, R.string.kopiert, Toast.LENGTH_SHORT).show();
    }

    public static void removeSubjectById(long id) {
        if (DatabaseAccess.database != null) {
            for (Fach subject : DatabaseAccess.subjects) {
                if (subject.getId() == id) {
                    removeSubject(DatabaseAccess.subjects.indexOf(subject));
                    break;
                }
            }
        }
    }

    public static int restoreHolidayById(long id) {
        if (DatabaseAccess.deletedHolidays != null) {
            for (Ferien holiday : DatabaseAccess.deletedHolidays) {
                if (holiday.getId() == id) {
                    return restoreHoliday(holiday);
                }
            }
        }
        return -1;
    }

    /**
     * Exchanges the two week halves slot by slot. entry keeps the old half-0 lesson so it can be
     * written into half 1 after half 0 is overwritten.
     */
    public static void swapTimetableWeeks() {
        for (int day = 0; day < DatabaseAccess.timetable.length; day += 1) {
            for (int lesson = 0; lesson < DatabaseAccess.timetable[0].length; lesson += 1) {
                Lesson entry = DatabaseAccess.timetable[day][lesson][0];
                DatabaseAccess.database.setTimetableEntry(day, lesson, 0, DatabaseAccess.timetable[day][lesson][1]);
                DatabaseAccess.database.setTimetableEntry(day, lesson, 1, entry);
                DatabaseAccess.timetable[day][lesson][0] = DatabaseAccess.timetable[day][lesson][1];
                DatabaseAccess.timetable[day][lesson][1] = entry;
            }
        }
        for (TimetableListener timetableListener : DatabaseAccess.timetableListeners) {
            timetableListener.setAll(timetable);
        }

        Toast.makeText(DatabaseAccess.context, R.string.getauscht, Toast.LENGTH_SHORT).show();
    }

    /**
     * Restores the most recently deleted homework, the one the Snackbar action refers to, or
     * returns -1 when the stack is empty.
     */
    public static int restoreLastHomework() {
        if (DatabaseAccess.deletedHomeworks != null && !DatabaseAccess.deletedHomeworks.isEmpty()) {
            Homework item = (Homework) DatabaseAccess.deletedHomeworks.get(DatabaseAccess.deletedHomeworks.size() - 1);
            return restoreHomework(item);
        }
        return -1;
    }

    /**
     * Linear search of the subject cache. It returns null for an unknown id or before subjects are
     * loaded.
     */
    public static Fach getSubjectById(long id) {
        if (subjects != null) {
            for (Fach subject : subjects) {
                if (subject.getId() == id) {
                    return subject;
                }
            }
        }
        return null;
    }

    public static int restoreLastTest() {
        if (DatabaseAccess.deletedTests != null && !DatabaseAccess.deletedTests.isEmpty()) {
            Arbeit item = DatabaseAccess.deletedTests.get(DatabaseAccess.deletedTests.size() - 1);
            return restoreTest(item);
        }
        return -1;
    }

    /**
     * This getter and the other ...ForSubject and ...ForGrade readers query the database on each
     * call, not the caches. They return null while it is closed.
     */
    public static ArrayList<Homework> getHomeworksForSubject(long id) {
        return (database != null) ? database.readHomeworksForSubject(id) : null;
    }

    public static int restoreLastHoliday() {
        if (DatabaseAccess.deletedHolidays != null && !DatabaseAccess.deletedHolidays.isEmpty()) {
            Ferien item = DatabaseAccess.deletedHolidays.get(DatabaseAccess.deletedHolidays.size() - 1);
            return restoreHoliday(item);
        }
        return -1;
    }

    public static ArrayList<ListItem> getAllHomeworksForSubject(long id) {
        return (database != null) ? database.readAllHomeworksForSubject(id) : null;
    }

    /**
     * Returns the cached list itself, so changes made by callers alter the cache and bypass the
     * database and listeners. The other list getters behave the same.
     */
    public static ArrayList<Fach> getSubjects() {
        return (DatabaseAccess.subjects != null) ? DatabaseAccess.subjects : null;
    }

    public static ArrayList<ListItem> getItemsForSubject(long id) {
        return (database != null) ? database.readItemsForSubject(id) : null;
    }

    public static ArrayList<ListItem> getHomeworks() {
        return (DatabaseAccess.homeworks != null) ? DatabaseAccess.homeworks : null;
    }

    public static ArrayList<Arbeit> getTestsForSubject(long id) {
        return (database != null) ? database.readTestsForSubject(id) : null;
    }

    public static ArrayList<ListItem> getDeletedHomeworks() {
        return (DatabaseAccess.deletedHomeworks != null) ? DatabaseAccess.deletedHomeworks : null;
    }

    public static ArrayList<Arbeit> getTestsForGradeId(long noteId) {
        return (database != null) ? database.readTestsForGrade(noteId) : null;
    }

    public static ArrayList<Arbeit> getTests() {
        return (DatabaseAccess.tests != null) ? DatabaseAccess.tests : null;
    }

    /**
     * Returns the cached homeworks due on the day of noon, without header items. An unloaded
     * cache gives an empty list.
     */
    public static ArrayList<ListItem> getHomeworkForDay(long noon) {
        ArrayList<ListItem> list = new ArrayList<>();
        if (homeworks != null) {
            long day = MainActivity.getNoonMillis(noon);
            for (ListItem item : homeworks) {
                // Both dates go through MainActivity.getNoonMillis, so the test is on normalized
                // values and header rows are skipped by the instanceof check.
                if (item instanceof Homework && MainActivity.getNoonMillis(((Homework) item).getDueDate()) == day) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Returns the cached homeworks due on the day of noon or later, without header items.
     */
    public static ArrayList<ListItem> getHomeworkFrom(long noon) {
        ArrayList<ListItem> list = new ArrayList<>();
        if (homeworks != null) {
            long day = MainActivity.getNoonMillis(noon);
            for (ListItem item : homeworks) {
                if (item instanceof Homework && MainActivity.getNoonMillis(((Homework) item).getDueDate()) >= day) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Returns the cached tests written on the day of noon. An unloaded cache gives an empty list.
     */
    public static ArrayList<Arbeit> getExamsForDay(long noon) {
        ArrayList<Arbeit> list = new ArrayList<>();
        if (tests != null) {
            long day = MainActivity.getNoonMillis(noon);
            for (Arbeit test : tests) {
                if (MainActivity.getNoonMillis(test.getDate()) == day) {
                    list.add(test);
                }
            }
        }
        return list;
    }

    /**
     * Searches the cached homework list, skipping header rows, and returns null when none has the
     * id.
     */
    public static Homework getHomeworkById(long id) {
        if (homeworks != null) {
            for (ListItem item : homeworks) {
                if (item instanceof Homework && ((Homework) item).getId() == id) {
                    return (Homework) item;
                }
            }
        }
        return null;

    }

    public static ArrayList<Arbeit> getDeletedTests() {
        return (DatabaseAccess.deletedTests != null) ? DatabaseAccess.deletedTests : null;
    }

    /**
     * Linear search of the cached tests; null if absent or not loaded.
     */
    public static Arbeit getTestById(long id) {
        if (tests != null) {
            for (Arbeit test : tests) {
                if (test.getId() == id) {
                    return test;
                }
            }
        }
        return null;
    }

    public static ArrayList<Note> getGrades() {
        return (DatabaseAccess.grades != null) ? DatabaseAccess.grades : null;
    }

    /**
     * Linear search of the cached grades by note id; null if absent or not loaded.
     */
    public static Note getGradeById(long id) {
        if (grades != null) {
            for (Note grade : grades) {
                if (grade.getNoteId() == id) {
                    return grade;
                }
            }
        }
        return null;
    }

    public static ArrayList<NoteGroup> getNoteGroups() {
        return (database != null) ? database.readNoteGroups() : null;
    }

    /**
     * Same lookup as getSubjectById.
     */
    public static Fach getSubject(long id) {
        return getSubjectById(id);
    }

    /**
     * Linear search of the cached holidays; null if absent or not loaded.
     */
    public static Ferien getHolidayById(long id) {
        if (holidays != null) {
            for (Ferien holiday : DatabaseAccess.holidays) {
                if (holiday.getId() == id) {
                    return holiday;
                }
            }
        }
        return null;
    }

    public static Lesson[][][] getTimetable() {
        return (null != DatabaseAccess.timetable) ? DatabaseAccess.timetable : null;
    }

    public static ArrayList<Ferien> getHolidays() {
        return (null != DatabaseAccess.holidays) ? DatabaseAccess.holidays : null;
    }

    /**
     * Builds a [weekday][week half] table that is true where any lesson slot of that day and half
     * has this subject's id. The timetable must be loaded, with two halves per slot.
     */
    private static boolean[][] getSubjectSlots(long id) {
        boolean[][] lessonOnDay = new boolean[5][2];
        for (int half = 0; half < 2; half += 1) {
            for (int day = 0; day < 5; day += 1) {
                for (int lesson = 0; lesson < timetable[0].length; lesson += 1) {
                    if (timetable[day][lesson][half] != null && timetable[day][lesson][half].getSubject() != null && timetable[day][lesson][half].getSubject().getId() == id) {
                        lessonOnDay[day][half] = true;
                    }
                }
            }
        }
        return lessonOnDay;
    }

    public static ArrayList<Ferien> getDeletedHolidays() {
        return (DatabaseAccess.deletedHolidays != null) ? DatabaseAccess.deletedHolidays : null;
    }

    public static String[][] getLessonTimes() {
        return (null != DatabaseAccess.lessonTimes) ? DatabaseAccess.lessonTimes : null;
    }

    /**
     * Overall and per-group averages over all subjects, with -1 as both date bounds.
     */
    public static float[] getAllAverages() {
        return DatabaseAccess.calculateAverages(-1, -1);
    }


    /**
     * This listener does not act on a grade system change; the empty overrides here and below
     * leave the caches untouched.
     */
    @Override
    public void onGradeSystemChanged(float oldBest, float oldWorst) {

    }

    @Override
    public void onAlternatingWeekChanged() {

    }

    /**
     * This method reloads all data fields of this class from the database.
     */
    private static void reloadAll() {
        if (DatabaseAccess.database != null) {
            DatabaseAccess.loadSubjects();
            DatabaseAccess.loadGrades();
            DatabaseAccess.loadTimetable();
            DatabaseAccess.loadHomeworks();
            DatabaseAccess.loadTests();
            DatabaseAccess.loadHolidays();
        }
    }

    private static void loadSubjects() {
        DatabaseAccess.subjects = DatabaseAccess.database.readSubjects();
        Collections.sort(DatabaseAccess.subjects);
    }

    /**
     * Builds a fresh grid sized by the current AppPreferences.lessonsPerDay. A day for which the
     * database returns null gets an empty lessonsPerDay by 2 array. The new arrays replace the old
     * ones, so listeners keep the previous grid until setAll.
     */
    private static void loadTimetable() {
        Lesson[][][] newTimetable = new Lesson[5][][];
        for (int day = 0; day < 5; day += 1) {
            Lesson[][] entries = DatabaseAccess.database.readTimetableDay(day, AppPreferences.lessonsPerDay);
            if (entries != null) {
                newTimetable[day] = entries;
            } else {
                newTimetable[day] = new Lesson[AppPreferences.lessonsPerDay][2];
            }
        }
        DatabaseAccess.timetable = newTimetable;
        String[][] newTimes = new String[AppPreferences.lessonsPerDay][2];
        for (int i = 0; i < newTimes.length; i += 1) {
            // Each row is replaced by the database result, which may be null; parseLessonTimes
            // falls back in that case.
            newTimes[i] = DatabaseAccess.database.readLessonTimes(i);
        }
        DatabaseAccess.lessonTimes = newTimes;
    }

    /**
     * Reads the homework rows and, with headers enabled, adds two HeaderItem rows with values 1
     * and 2 that the sort places among them. It needs the context stored by init for the header
     * strings.
     */
    private static void loadHomeworks() {
        DatabaseAccess.homeworks = DatabaseAccess.database.readHomeworks();
        if (AppPreferences.homeworkHeader) {
            DatabaseAccess.homeworks.add(new HeaderItem(DatabaseAccess.context.getString(R.string.zu_bearbeiten), 1));
            DatabaseAccess.homeworks.add(new HeaderItem(DatabaseAccess.context.getString(R.string.erledigt), 2));
        }
        Collections.sort(DatabaseAccess.homeworks);
    }

    private static void loadTests() {
        DatabaseAccess.tests = DatabaseAccess.database.readTests();
        Collections.sort(DatabaseAccess.tests);
    }

    /**
     * Reloads the homework cache, for example when the header setting changes. No HomeworkListener
     * is told here.
     */
    @Override
    public void onHomeworkChanged() {
        if (DatabaseAccess.database != null) {
            DatabaseAccess.loadHomeworks();
        }
    }

    @Override
    public void onTestsChanged() {

    }

    @Override
    public void onNotificationsChanged() {

    }

    @Override
    public void onCalendarChanged() {

    }

    @Override
    public void onHolidaysChanged() {

    }

    @Override
    public void onGradesChanged() {

    }

    @Override
    public void onGeneralChanged() {

    }

    /**
     * Rebuilds the grid and lesson times so they match the current lessonsPerDay. Listeners are
     * not notified from here.
     */
    @Override
    public void onTimetableChanged() {
        if (DatabaseAccess.database != null) {
            DatabaseAccess.loadTimetable();
        }
    }
}
