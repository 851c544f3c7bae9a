package tobi.software.hausaufgaben.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.ferien.Ferien;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.hausaufgaben.ListItem;
import tobi.software.hausaufgaben.noten.Note;
import tobi.software.hausaufgaben.noten.NoteGroup;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/**
 * Encapsulates the SQLiteDatabase of the file "hausaufgaben_list.db", opened through
 * DatabaseHelper, and performs the read and write operations for DatabaseAccess. Rows are turned
 * into the app's model objects. Subjects and grades referenced by other rows are looked up in
 * DatabaseAccess's caches, so subjects must be loaded before everything else and grades before
 * tests.
 */
public class Database {

    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public Database(Context context) {
        helper = new DatabaseHelper(context, "hausaufgaben_list.db");
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Runs the schema creation again on the open file. Every table is created only if it is
     * missing, so a freshly imported or reset file ends up with all tables in place.
     */
    public void initialize() {
        Log.i("Database", "initialize");
        helper.onCreate(database);
    }

    // subjects

    /**
     * Rooms are stored joined with "___,___" and the written:oral ratio as text "a:b".
     */
    private Fach readSubject(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("fach_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String teacher = cursor.getString(cursor.getColumnIndex("lehrer"));
        int color = cursor.getInt(cursor.getColumnIndex("farbe"));
        String[] rooms = DatabaseAccess.splitStrings(cursor.getString(cursor.getColumnIndex("raum")));
        String[] ratio = cursor.getString(cursor.getColumnIndex("verhaeltnis_schriftlich_muendlich")).split(":");
        int[] gradeWeights = new int[]{Integer.parseInt(ratio[0]), Integer.parseInt(ratio[1])};
        return new Fach(id, name, teacher, rooms, color, gradeWeights);
    }

    public ArrayList<Fach> readSubjects() {
        ArrayList<Fach> subjects = new ArrayList<>();
        Cursor cursor = database.query("faecher_list", null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            subjects.add(readSubject(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return subjects;
    }

    private ContentValues subjectValues(String name, String teacher, String roomString, int color, int[] gradeWeights) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("lehrer", teacher);
        values.put("raum", roomString);
        values.put("farbe", color);
        values.put("verhaeltnis_schriftlich_muendlich", gradeWeights[0] + ":" + gradeWeights[1]);
        return values;
    }

    public long addSubject(String name, String teacher, String roomString, int color, int[] gradeWeights) {
        return database.insert("faecher_list", null, subjectValues(name, teacher, roomString, color, gradeWeights));
    }

    public void updateSubject(long id, String name, String teacher, int color, String roomString, int[] gradeWeights) {
        database.update("faecher_list", subjectValues(name, teacher, roomString, color, gradeWeights), "fach_id=?", new String[]{String.valueOf(id)});
    }

    public void saveRooms(long subjectId, String roomString) {
        ContentValues values = new ContentValues();
        values.put("raum", roomString);
        database.update("faecher_list", values, "fach_id=?", new String[]{String.valueOf(subjectId)});
    }

    /**
     * deletedRooms holds the indices of the rooms deleted from the subject. A lesson of the
     * subject whose room was deleted gets room index -1 (no room), and a lesson whose room comes
     * after deleted ones moves down by their count. Returns true if any timetable row changed.
     */
    public boolean updateLessonRooms(long id, int[] deletedRooms) {
        boolean changed = false;
        Cursor cursor = database.query("stundenplan_list", new String[]{"rowid", "stundenplan_raum_index"}, "stundenplan_fach=?", new String[]{String.valueOf(id)}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long rowId = cursor.getLong(0);
            int roomIndex = cursor.getInt(1);
            int newIndex = roomIndex;
            for (int deleted : deletedRooms) {
                if (deleted == roomIndex) {
                    newIndex = -1;
                    break;
                } else if (deleted < roomIndex) {
                    newIndex -= 1;
                }
            }
            if (newIndex != roomIndex) {
                ContentValues values = new ContentValues();
                values.put("stundenplan_raum_index", newIndex);
                database.update("stundenplan_list", values, "rowid=?", new String[]{String.valueOf(rowId)});
                changed = true;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return changed;
    }

    /**
     * Deletes the subject together with its homework, tests, grades and timetable lessons.
     */
    public void deleteSubject(long id) {
        String[] args = new String[]{String.valueOf(id)};
        database.delete("hausaufgaben_list", "fach=?", args);
        database.delete("arbeiten_list", "arbeit_fach=?", args);
        database.delete("noten_list", "noten_fach=?", args);
        database.delete("stundenplan_list", "stundenplan_fach=?", args);
        database.delete("faecher_list", "fach_id=?", args);
    }

    // homework

    private Homework readHomework(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String title = cursor.getString(cursor.getColumnIndex("titel"));
        String description = cursor.getString(cursor.getColumnIndex("beschreibung"));
        boolean done = cursor.getInt(cursor.getColumnIndex("checked")) != 0;
        Fach subject = DatabaseAccess.getSubjectById(cursor.getLong(cursor.getColumnIndex("fach")));
        long dueDate = cursor.getLong(cursor.getColumnIndex("faellig"));
        boolean reminder = cursor.getInt(cursor.getColumnIndex("notification")) != 0;
        return new Homework(id, title, description, subject, done, dueDate, reminder);
    }

    private ArrayList<Homework> queryHomeworks(String selection, String[] selectionArgs) {
        ArrayList<Homework> homeworks = new ArrayList<>();
        Cursor cursor = database.query("hausaufgaben_list", null, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            homeworks.add(readHomework(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return homeworks;
    }

    /**
     * Returns a new mutable list, since DatabaseAccess adds header items to it.
     */
    public ArrayList<ListItem> readHomeworks() {
        return new ArrayList<ListItem>(queryHomeworks(null, null));
    }

    /**
     * Every homework of the subject, done or not, sorted.
     */
    public ArrayList<Homework> readHomeworksForSubject(long subjectId) {
        ArrayList<Homework> homeworks = queryHomeworks("fach=?", new String[]{String.valueOf(subjectId)});
        Collections.sort(homeworks);
        return homeworks;
    }

    public ArrayList<ListItem> readAllHomeworksForSubject(long subjectId) {
        return new ArrayList<ListItem>(readHomeworksForSubject(subjectId));
    }

    public ArrayList<ListItem> readItemsForSubject(long subjectId) {
        return readAllHomeworksForSubject(subjectId);
    }

    private ContentValues homeworkValues(String title, String description, long subjectId, long dueDate, boolean reminder) {
        ContentValues values = new ContentValues();
        values.put("titel", title);
        values.put("beschreibung", description);
        values.put("fach", subjectId);
        values.put("faellig", dueDate);
        values.put("notification", reminder);
        return values;
    }

    public long addHomework(String title, String description, long subjectId, boolean sticky, long dueDate, boolean reminder) {
        ContentValues values = homeworkValues(title, description, subjectId, dueDate, reminder);
        values.put("checked", sticky);
        return database.insert("hausaufgaben_list", null, values);
    }

    /**
     * Writes the homework back under its old id.
     */
    public long restoreHomework(long id, String title, String description, long subjectId, boolean sticky, long dueDate, boolean reminder) {
        ContentValues values = homeworkValues(title, description, subjectId, dueDate, reminder);
        values.put("_id", id);
        values.put("checked", sticky);
        return database.insert("hausaufgaben_list", null, values);
    }

    public void updateHomework(long id, String title, String description, long subjectId, long dueDate, boolean reminder) {
        database.update("hausaufgaben_list", homeworkValues(title, description, subjectId, dueDate, reminder), "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Stores the done flag.
     */
    public void saveHomework(long id, boolean sticky) {
        ContentValues values = new ContentValues();
        values.put("checked", sticky);
        database.update("hausaufgaben_list", values, "_id=?", new String[]{String.valueOf(id)});
    }

    public void deleteHomework(long id) {
        database.delete("hausaufgaben_list", "_id=?", new String[]{String.valueOf(id)});
    }

    // tests

    /**
     * arbeit_note holds the id of the linked grade, -1 for none.
     */
    private Arbeit readTest(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("arbeit_id"));
        String title = cursor.getString(cursor.getColumnIndex("arbeit_titel"));
        String description = cursor.getString(cursor.getColumnIndex("arbeit_themen"));
        Fach subject = DatabaseAccess.getSubjectById(cursor.getLong(cursor.getColumnIndex("arbeit_fach")));
        long noteId = cursor.getLong(cursor.getColumnIndex("arbeit_note"));
        Note note = (noteId == -1) ? null : DatabaseAccess.getGradeById(noteId);
        long date = cursor.getLong(cursor.getColumnIndex("arbeit_datum"));
        boolean notify = cursor.getInt(cursor.getColumnIndex("arbeit_notification")) != 0;
        return new Arbeit(id, title, description, subject, note, date, notify);
    }

    private ArrayList<Arbeit> queryTests(String selection, String[] selectionArgs) {
        ArrayList<Arbeit> tests = new ArrayList<>();
        Cursor cursor = database.query("arbeiten_list", null, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tests.add(readTest(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return tests;
    }

    public ArrayList<Arbeit> readTests() {
        return queryTests(null, null);
    }

    public ArrayList<Arbeit> readTestsForSubject(long subjectId) {
        ArrayList<Arbeit> tests = queryTests("arbeit_fach=?", new String[]{String.valueOf(subjectId)});
        Collections.sort(tests);
        return tests;
    }

    public ArrayList<Arbeit> readTestsForGrade(long noteId) {
        ArrayList<Arbeit> tests = queryTests("arbeit_note=?", new String[]{String.valueOf(noteId)});
        Collections.sort(tests);
        return tests;
    }

    private ContentValues testValues(String title, String description, long subjectId, long date, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("arbeit_titel", title);
        values.put("arbeit_themen", description);
        values.put("arbeit_fach", subjectId);
        values.put("arbeit_datum", date);
        values.put("arbeit_notification", notify);
        return values;
    }

    public long addTest(String title, String description, long subjectId, long date, boolean notify) {
        ContentValues values = testValues(title, description, subjectId, date, notify);
        values.put("arbeit_note", -1);
        return database.insert("arbeiten_list", null, values);
    }

    /**
     * Writes the test back under its old id; noteId is -1 for no grade.
     */
    public long restoreTest(long id, String title, String description, long subjectId, long noteId, long date, boolean notify) {
        ContentValues values = testValues(title, description, subjectId, date, notify);
        values.put("arbeit_id", id);
        values.put("arbeit_note", noteId);
        return database.insert("arbeiten_list", null, values);
    }

    public void updateTest(long id, String title, String description, long subjectId, long date, boolean notify) {
        database.update("arbeiten_list", testValues(title, description, subjectId, date, notify), "arbeit_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * noteId -1 unlinks the grade.
     */
    public void setTestGrade(long testId, long noteId) {
        ContentValues values = new ContentValues();
        values.put("arbeit_note", noteId);
        database.update("arbeiten_list", values, "arbeit_id=?", new String[]{String.valueOf(testId)});
    }

    public void deleteTest(long id) {
        database.delete("arbeiten_list", "arbeit_id=?", new String[]{String.valueOf(id)});
    }

    // grades

    private Note readGrade(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("noten_id"));
        float grade = cursor.getFloat(cursor.getColumnIndex("noten_note"));
        Fach subject = DatabaseAccess.getSubjectById(cursor.getLong(cursor.getColumnIndex("noten_fach")));
        int type = cursor.getInt(cursor.getColumnIndex("noten_type"));
        long date = cursor.getLong(cursor.getColumnIndex("noten_datum"));
        int weight = cursor.getInt(cursor.getColumnIndex("noten_gewichtung"));
        return new Note(id, grade, subject, type, date, weight);
    }

    private ArrayList<Note> queryGrades(String selection, String[] selectionArgs) {
        ArrayList<Note> grades = new ArrayList<>();
        Cursor cursor = database.query("noten_list", null, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            grades.add(readGrade(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return grades;
    }

    public ArrayList<Note> readGrades() {
        return queryGrades(null, null);
    }

    /**
     * Grades of the subject dated from minDate to maxDate, both included and sorted. -1 leaves
     * that end of the range open.
     */
    public ArrayList<Note> readNotesForSubject(long subjectId, long minDate, long maxDate) {
        String selection = "noten_fach=?";
        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(subjectId));
        if (minDate != -1) {
            selection += " AND noten_datum>=?";
            selectionArgs.add(String.valueOf(minDate));
        }
        if (maxDate != -1) {
            selection += " AND noten_datum<=?";
            selectionArgs.add(String.valueOf(maxDate));
        }
        ArrayList<Note> grades = queryGrades(selection, selectionArgs.toArray(new String[selectionArgs.size()]));
        Collections.sort(grades);
        return grades;
    }

    public boolean hasNotes(long subjectId) {
        return DatabaseUtils.queryNumEntries(database, "noten_list", "noten_fach=?", new String[]{String.valueOf(subjectId)}) > 0;
    }

    private ContentValues gradeValues(float grade, long subjectId, int type, long date, int weight) {
        ContentValues values = new ContentValues();
        values.put("noten_note", grade);
        values.put("noten_fach", subjectId);
        values.put("noten_type", type);
        values.put("noten_datum", date);
        values.put("noten_gewichtung", weight);
        return values;
    }

    public long addGrade(float grade, long subjectId, int type, long date, int weight) {
        return database.insert("noten_list", null, gradeValues(grade, subjectId, type, date, weight));
    }

    /**
     * Writes the grade back under its old id.
     */
    public void restoreGrade(long noteId, float grade, long subjectId, int type, long date, int weight) {
        ContentValues values = gradeValues(grade, subjectId, type, date, weight);
        values.put("noten_id", noteId);
        database.insert("noten_list", null, values);
    }

    public void updateGrade(long id, float grade, long subjectId, int type, long date, int weight) {
        database.update("noten_list", gradeValues(grade, subjectId, type, date, weight), "noten_id=?", new String[]{String.valueOf(id)});
    }

    public void updateGradeValue(long noteId, float grade) {
        ContentValues values = new ContentValues();
        values.put("noten_note", grade);
        database.update("noten_list", values, "noten_id=?", new String[]{String.valueOf(noteId)});
    }

    public void deleteGrade(long noteId) {
        database.delete("noten_list", "noten_id=?", new String[]{String.valueOf(noteId)});
    }

    // grade groups

    /**
     * Grade groups sorted by their start date.
     */
    public ArrayList<NoteGroup> readNoteGroups() {
        ArrayList<NoteGroup> groups = new ArrayList<>();
        Cursor cursor = database.query("noten_gruppen_list", null, null, null, null, null, "noten_gruppen_start");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex("noten_gruppen_id"));
            String name = cursor.getString(cursor.getColumnIndex("noten_gruppen_name"));
            long start = cursor.getLong(cursor.getColumnIndex("noten_gruppen_start"));
            long end = cursor.getLong(cursor.getColumnIndex("noten_gruppen_ende"));
            groups.add(new NoteGroup(id, name, start, end));
            cursor.moveToNext();
        }
        cursor.close();
        return groups;
    }

    private ContentValues noteGroupValues(String name, long start, long end) {
        ContentValues values = new ContentValues();
        values.put("noten_gruppen_name", name);
        values.put("noten_gruppen_start", start);
        values.put("noten_gruppen_ende", end);
        return values;
    }

    /**
     * Inserts a grade group into noten_gruppen_list and returns its id.
     */
    public long addNoteGroup(String name, long start, long end) {
        return database.insert("noten_gruppen_list", null, noteGroupValues(name, start, end));
    }

    /**
     * Updates the grade group with this id in noten_gruppen_list.
     */
    public void updateNoteGroup(long id, String name, long start, long end) {
        database.update("noten_gruppen_list", noteGroupValues(name, start, end), "noten_gruppen_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the grade group with this id from noten_gruppen_list.
     */
    public void deleteNoteGroup(long id) {
        database.delete("noten_gruppen_list", "noten_gruppen_id=?", new String[]{String.valueOf(id)});
    }

    // holidays

    public ArrayList<Ferien> readHolidays() {
        ArrayList<Ferien> holidays = new ArrayList<>();
        Cursor cursor = database.query("ferien_list", null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex("ferien_id"));
            String name = cursor.getString(cursor.getColumnIndex("ferien_name"));
            long start = cursor.getLong(cursor.getColumnIndex("ferien_start_date"));
            long end = cursor.getLong(cursor.getColumnIndex("ferien_end_date"));
            int color = cursor.getInt(cursor.getColumnIndex("ferien_color"));
            holidays.add(new Ferien(id, name, start, end, color));
            cursor.moveToNext();
        }
        cursor.close();
        return holidays;
    }

    private ContentValues holidayValues(String name, long start, long end, int color) {
        ContentValues values = new ContentValues();
        values.put("ferien_name", name);
        values.put("ferien_start_date", start);
        values.put("ferien_end_date", end);
        values.put("ferien_color", color);
        return values;
    }

    public long addHoliday(String name, long start, long end, int color) {
        return database.insert("ferien_list", null, holidayValues(name, start, end, color));
    }

    /**
     * Writes the holiday back under its old id.
     */
    public void restoreHoliday(long id, String name, long start, long end, int color) {
        ContentValues values = holidayValues(name, start, end, color);
        values.put("ferien_id", id);
        database.insert("ferien_list", null, values);
    }

    public void updateHoliday(long id, String name, long start, long end, int color) {
        database.update("ferien_list", holidayValues(name, start, end, color), "ferien_id=?", new String[]{String.valueOf(id)});
    }

    public void deleteHoliday(long id) {
        database.delete("ferien_list", "ferien_id=?", new String[]{String.valueOf(id)});
    }

    // timetable

    /**
     * Returns the day's lessons as [lesson][week half], or null when the day has no rows. Rows
     * beyond lessonsPerDay and rows whose subject no longer exists are left out.
     */
    public Lesson[][] readTimetableDay(int day, int lessonsPerDay) {
        Cursor cursor = database.query("stundenplan_list", null, "tag_id=?", new String[]{String.valueOf(day)}, null, null, null);
        Lesson[][] lessons = null;
        if (cursor.getCount() > 0) {
            lessons = new Lesson[lessonsPerDay][2];
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int half = cursor.getInt(cursor.getColumnIndex("stundenplan_ab"));
                int lesson = cursor.getInt(cursor.getColumnIndex("stundenplan_stunde"));
                Fach subject = DatabaseAccess.getSubjectById(cursor.getLong(cursor.getColumnIndex("stundenplan_fach")));
                int roomIndex = cursor.getInt(cursor.getColumnIndex("stundenplan_raum_index"));
                if (lesson < lessonsPerDay && half < 2 && subject != null) {
                    lessons[lesson][half] = new Lesson(subject, roomIndex);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return lessons;
    }

    /**
     * Replaces the cell; a null lesson or one without a subject clears it.
     */
    public void setTimetableEntry(int day, int lesson, int week, Lesson entry) {
        database.delete("stundenplan_list", "tag_id=? AND stundenplan_ab=? AND stundenplan_stunde=?", new String[]{String.valueOf(day), String.valueOf(week), String.valueOf(lesson)});
        if (entry != null && entry.getSubject() != null) {
            ContentValues values = new ContentValues();
            values.put("tag_id", day);
            values.put("stundenplan_ab", week);
            values.put("stundenplan_stunde", lesson);
            values.put("stundenplan_fach", entry.getSubject().getId());
            values.put("stundenplan_raum_index", entry.getIndex());
            database.insert("stundenplan_list", null, values);
        }
    }

    /**
     * Returns {start, end} of the lesson, or null when none are stored.
     */
    public String[] readLessonTimes(int lesson) {
        String[] times = null;
        Cursor cursor = database.query("stundenplan_zeiten_list", null, "stunde_id=?", new String[]{String.valueOf(lesson)}, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            times = new String[]{cursor.getString(cursor.getColumnIndex("zeiten_start")), cursor.getString(cursor.getColumnIndex("zeiten_ende"))};
        }
        cursor.close();
        return times;
    }

    public void saveLessonTimes(int lesson, String start, String end) {
        ContentValues values = new ContentValues();
        values.put("stunde_id", lesson);
        values.put("zeiten_start", start);
        values.put("zeiten_ende", end);
        database.insertWithOnConflict("stundenplan_zeiten_list", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
