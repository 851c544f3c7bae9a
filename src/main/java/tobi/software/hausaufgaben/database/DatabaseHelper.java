/*
 * Creates and upgrades the app's SQLite schema of eight tables. SQLiteOpenHelper compares the
 * version 220 passed to the super constructor with the version stored in the file: a new file gets
 * onCreate, and an older one gets onUpgrade. onUpgrade runs version-gated steps, rebuilding the
 * timetable through TimetableDao and rewriting stored dates through DateMigration. It then calls
 * onCreate, so any table the old file lacked gets created. Both paths use CREATE TABLE IF NOT
 * EXISTS, which leaves existing tables untouched.
 */
package tobi.software.hausaufgaben.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import tobi.software.hausaufgaben.main.MainActivity;

public class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context, String name) {
        // Raising this version sends every existing file through onUpgrade, which then needs a
        // matching oldVersion branch.
        super(context, name, null, 220);
        Log.i("DBHelper", "create databse: hausaufgaben_list.db");
    }

    /**
     * Converts the timetable from one row per day with four subject columns to one row per hour.
     * All five days are read before the table is dropped, because reading after the DROP would
     * find nothing.
     */
    private void migrateTimetable(SQLiteDatabase db) {
        //old timetable code
        long[][] oldItems = new long[5][4];
        Log.i("DB", "convert Stundenplan");
        for (int day = 0; day < 5; day++) {
            oldItems[day] = TimetableDao.loadTimetable(db, day);
        }
        Log.i("DB", "got old data");
        db.execSQL("DROP TABLE IF EXISTS stundenplan_list");
        // Same definition as in onCreate, so a migrated table matches a newly created one.
        db.execSQL("CREATE TABLE IF NOT EXISTS stundenplan_list(tag_id INTEGER, stundenplan_ab INTEGER, stundenplan_stunde INTEGER, stundenplan_fach INTEGER, stundenplan_raum_index INTEGER);");
        Log.i("DB", "new created");
        //new timetable code
        for (int i = 0; i < oldItems.length; i++) {
            long[] zeile = oldItems[i];
            TimetableDao.insertTimetable(db, i, zeile);
        }
        Log.i("DB", "new saved");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Any exception is only logged, so a failing statement skips the tables after it without
        // failing the open.
        try {
            {
                String table = "faecher_list(fach_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lehrer TEXT, farbe INTEGER, raum TEXT, verhaeltnis_schriftlich_muendlich TEXT DEFAULT '1:1');";
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                Log.i("DBHelper", "CREATE TABLE IF NOT EXISTS " + table);
            }
            {
                String table = "hausaufgaben_list(_id INTEGER PRIMARY KEY AUTOINCREMENT, titel TEXT, beschreibung TEXT, checked BOOLEAN DEFAULT 0, fach INTEGER, faellig INTEGER, notification BOOLEAN DEFAULT 0);";
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                Log.i("DBHelper", "CREATE TABLE IF NOT EXISTS " + table);
            }
            {
                String table = "stundenplan_list(tag_id INTEGER, stundenplan_ab INTEGER, stundenplan_stunde INTEGER, stundenplan_fach INTEGER, stundenplan_raum_index INTEGER);";
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                Log.i("DBHelper", "CREATE TABLE IF NOT EXISTS " + table);
            }
            {
                String table = "stundenplan_zeiten_list(stunde_id INTEGER PRIMARY KEY, zeiten_start TEXT, zeiten_ende TEXT);";
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                Log.i("DBHelper", "CREATE TABLE IF NOT EXISTS " + table);
            }
            {
                String table = "arbeiten_list(arbeit_id INTEGER PRIMARY KEY AUTOINCREMENT, arbeit_titel TEXT, arbeit_themen TEXT, arbeit_fach INTEGER, arbeit_datum INTEGER, arbeit_note INTEGER DEFAULT -1, arbeit_notification BOOLEAN DEFAULT 0);";
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                Log.i("DBHelper", "CREATE TABLE IF NOT EXISTS " + table);
            }
            {
                String table = "noten_list(noten_id INTEGER PRIMARY KEY AUTOINCREMENT, noten_note REAL, noten_fach INTEGER, noten_type INTEGER, noten_datum INTEGER, noten_gewichtung INTEGER);";
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                Log.i("DBHelper", "CREATE TABLE IF NOT EXISTS " + table);
            }
            {
                String table = "noten_gruppen_list(noten_gruppen_id INTEGER PRIMARY KEY AUTOINCREMENT, noten_gruppen_name TEXT, noten_gruppen_start INTEGER, noten_gruppen_ende INTEGER);";
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                Log.i("DBHelper", "CREATE TABLE IF NOT EXISTS " + table);
            }
            {
                String table = "ferien_list(ferien_id INTEGER PRIMARY KEY AUTOINCREMENT, ferien_name TEXT, ferien_start_date INTEGER, ferien_end_date INTEGER, ferien_color INTEGER);";
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
                Log.i("DBHelper", "CREATE TABLE IF NOT EXISTS " + table);
            }
        } catch (Exception e) {
            Log.i("onCreate DB Helper", "Exception: " + e);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DBHelper", "new Database (" + oldVersion + "," + newVersion + ")");
        // The branches are cumulative: a file at version 150 runs the timetable rebuild and then
        // every step of the 220 block.
        if (oldVersion < 200) {
            migrateTimetable(db);
        }
        // Each ADD COLUMN expects the column to be absent; SQLite rejects a duplicate column name
        // with an error.
        if (oldVersion < 220) {
            String table, sql;

            table = "arbeiten_list";
            sql = "ALTER TABLE " + table + " ADD COLUMN arbeit_titel TEXT";
            Log.i("DBHelper", sql);
            db.execSQL(sql);

            sql = "ALTER TABLE stundenplan_list ADD COLUMN stundenplan_raum_index INTEGER";
            Log.i("DBHelper", sql);
            // A file older than 200 already has it from the timetable migration above.
            if (oldVersion >= 200)
                db.execSQL(sql);

            sql = "ALTER TABLE arbeiten_list ADD COLUMN arbeit_notification BOOLEAN DEFAULT 0";
            Log.i("DBHelper", sql);
            db.execSQL(sql);

            sql = "ALTER TABLE arbeiten_list ADD COLUMN arbeit_note INTEGER DEFAULT -1";
            Log.i("DBHelper", sql);
            db.execSQL(sql);

            sql = "ALTER TABLE faecher_list ADD COLUMN verhaeltnis_schriftlich_muendlich TEXT DEFAULT '1:1'";
            Log.i("DBHelper", sql);
            db.execSQL(sql);

            Log.i("DBHelper", "update times");
            // Every homework due date and exam date is rewritten once, during this upgrade step
            // only.
            DateMigration.convertAllDates(db);

        }
        // Creates tables the old file did not have; existing tables, migrated or not, are left as
        // they are.
        onCreate(db);
    }

    private static class TimetableDao {
        /**
         * Old layout: a day id and four columns, each holding one subject id.
         */
        private static final String[] timetableColumns = {"tag_id", "stundenplan_12", "stundenplan_34", "stundenplan_56", "stundenplan_89"};

        /**
         * Writes one row per array index, with stundenplan_ab always 0. The ContentValues object
         * is reused, so each insert differs only in hour and subject. For day 2 with {7, 3}, this
         * inserts (2, 0, 0, 7) and (2, 0, 1, 3) as tag_id, stundenplan_ab, stundenplan_stunde,
         * stundenplan_fach.
         */
        static void insertTimetable(SQLiteDatabase database, int dayOfWeek, long[] hours) {
            ContentValues values = new ContentValues();
            values.put("tag_id", dayOfWeek);
            values.put("stundenplan_ab", 0);
            for (int hourIndex = 0; hourIndex < hours.length; hourIndex++) {
                long subject = hours[hourIndex];
                values.put("stundenplan_stunde", hourIndex);
                values.put("stundenplan_fach", subject);
                database.insertWithOnConflict("stundenplan_list", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }

        /**
         * The cursor must already be on a row. The four values come back in the column order 12,
         * 34, 56, 89.
         */
        static long[] readTimetableRow(Cursor cursor) {
            int indexHourOne = cursor.getColumnIndex("stundenplan_12"),
                    indexHourTwo = cursor.getColumnIndex("stundenplan_34"),
                    indexHourThree = cursor.getColumnIndex("stundenplan_56"),
                    indexHourFour = cursor.getColumnIndex("stundenplan_89");
            return new long[]{cursor.getLong(indexHourOne),
                    cursor.getLong(indexHourTwo),
                    cursor.getLong(indexHourThree),
                    cursor.getLong(indexHourFour)};
        }

        static long[] loadTimetable(SQLiteDatabase database, int dayOfWeek) {
            // Reads only the first matching row. A day with no row yields no hours.
            Cursor cursor = database.query("stundenplan_list", timetableColumns, "tag_id=" + dayOfWeek, null, null, null, null);
            // With no rows, moveToFirst fails, and the count check stops the cursor from being
            // read.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                long[] hours = readTimetableRow(cursor);
                cursor.close();
                return hours;
            } else {
                cursor.close();
                return new long[0];
            }
        }
    }

    private static class DateMigration {

        /**
         * Reads the id and due date from the cursor's current row, passes the date through
         * MainActivity.getNoonMillis, and writes it back to that row only.
         */
        private static void convertDueDate(Cursor cursor, SQLiteDatabase database) {
            int idIndex = cursor.getColumnIndex("_id");
            long id = cursor.getLong(idIndex);

            int dueIndex = cursor.getColumnIndex("faellig");
            long due = cursor.getLong(dueIndex);

            due = MainActivity.getNoonMillis(due);
            ContentValues values = new ContentValues();
            values.put("faellig", due);
            database.update("hausaufgaben_list", values, "_id=" + id, null);
        }

        /**
         * Converts homework first, then exams. On an empty table the cursor already reports being
         * after the last row, so its loop does not run.
         */
        static void convertAllDates(SQLiteDatabase database) {

            String columns[] = new String[]{"_id", "faellig"};

            // Rows are updated while this cursor is still open; each update touches only the row
            // the cursor is on.
            Cursor homeworkCursor = database.query("hausaufgaben_list", columns,
                    null, null, null, null, null);
            homeworkCursor.moveToFirst();
            while (!homeworkCursor.isAfterLast()) {
                convertDueDate(homeworkCursor, database);
                homeworkCursor.moveToNext();
            }
            homeworkCursor.close();

            String columns2[] = new String[]{"arbeit_id", "arbeit_datum"};

            Cursor examsCursor = database.query("arbeiten_list", columns2,
                    null, null, null, null, null);
            examsCursor.moveToFirst();
            while (!examsCursor.isAfterLast()) {
                convertExamDate(examsCursor, database);
                examsCursor.moveToNext();
            }
            examsCursor.close();

        }

        /**
         * Same steps as convertDueDate, applied to the exam date column of arbeiten_list.
         */
        private static void convertExamDate(Cursor cursor, SQLiteDatabase database) {
            int idIndex = cursor.getColumnIndex("arbeit_id");
            long id = cursor.getLong(idIndex);

            int dueIndex = cursor.getColumnIndex("arbeit_datum");
            long exam = cursor.getLong(dueIndex);

            exam = MainActivity.getNoonMillis(exam);
            ContentValues values = new ContentValues();
            values.put("arbeit_datum", exam);
            database.update("arbeiten_list", values, "arbeit_id=" + id, null);
        }

    }
}
