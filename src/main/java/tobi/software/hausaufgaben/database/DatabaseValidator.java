/*
 * Checks that a database file holds the eight expected tables with the expected columns. The
 * constructor first opens the file read-only, then opens it through DatabaseHelper, whose
 * getWritableDatabase creates missing tables or upgrades an older file. validate reads each
 * table's name and stored CREATE text from sqlite_master. validateTables then compares each known
 * table against a fixed template using schemesMatch. close releases the helper's connection once
 * validation is done.
 */
package tobi.software.hausaufgaben.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class DatabaseValidator {

    private DatabaseHelper helper;
    private SQLiteDatabase database;

    DatabaseValidator(Context context, String name) {
        // A file that is no database throws here; the helper's default error handler would
        // instead delete it and validate a fresh, empty database in its place.
        try (SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY, db -> { })) {
            // try-with-resources closes the read-only handle before the helper opens the file for
            // writing. Without CREATE_IF_NECESSARY, a missing file also throws here.
            file.getVersion();
        }
        helper = new DatabaseHelper(context, name);
        // Opening for writing runs onCreate or onUpgrade first, so validate sees the schema after
        // any upgrade.
        database = helper.getWritableDatabase();
    }

    /**
     * Matches when the table names are equal and the column lists are either identical text or
     * hold the same column definitions in any order. The sorting is needed because ALTER TABLE ADD
     * COLUMN appends to the stored CREATE text, so an upgraded table lists its added columns last.
     * Example: "b TEXT,a INTEGER" and "a INTEGER,b TEXT" both sort to [a INTEGER, b TEXT] and
     * match.
     */
    private boolean schemesMatch(String actual, String template) {
        boolean result = false;
        String[] actualTable = parseScheme(actual);
        String[] templateTable = parseScheme(template);
        if (actualTable[0].equals(templateTable[0])) {
            if (actualTable[1].equals(templateTable[1])) {
                result = true;
                Log.i("DatenbankValidater", "schemes are identical: " + actualTable[0]);
            } else {
                ArrayList<String> actualColumns = splitColumns(actualTable[1]);
                ArrayList<String> templateColumns = splitColumns(templateTable[1]);
                Collections.sort(actualColumns);
                Collections.sort(templateColumns);
                // A different column count leaves the result false.
                if (actualColumns.size() == templateColumns.size()) {
                    result = true;
                    for (int i = 0; i < actualColumns.size(); i++) {
                        String actualColumn = actualColumns.get(i);
                        String templateColumn = templateColumns.get(i);
                        if (!actualColumn.equals(templateColumn)) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each flag stays false unless its table is present and matches, so one missing table fails
     * the whole check. Tables with other names are ignored.
     */
    private boolean validateTables(ArrayList<TableSchema> tableSchemas) {
        boolean faecherList = false;
        boolean hausaufgabenList = false;
        boolean arbeitenList = false;
        boolean stundenplanList = false;
        boolean stundenplanZeitenList = false;
        boolean notenList = false;
        boolean notenGruppenList = false;
        boolean ferienList = false;

        for (TableSchema tableSchema : tableSchemas) {
            String actualTable = tableSchema.name;
            String template;
            if (actualTable.equals("faecher_list")) {
                template = "faecher_list(fach_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lehrer TEXT, farbe INTEGER, raum TEXT, verhaeltnis_schriftlich_muendlich TEXT DEFAULT '1:1')";
                faecherList = schemesMatch(tableSchema.sql, template);
            }
            if (actualTable.equals("hausaufgaben_list")) {
                template = "hausaufgaben_list(_id INTEGER PRIMARY KEY AUTOINCREMENT, titel TEXT, beschreibung TEXT, checked BOOLEAN DEFAULT 0, fach INTEGER, faellig INTEGER, notification BOOLEAN DEFAULT 0)";
                hausaufgabenList = schemesMatch(tableSchema.sql, template);
            }
            if (actualTable.equals("arbeiten_list")) {
                template = "arbeiten_list(arbeit_id INTEGER PRIMARY KEY AUTOINCREMENT, arbeit_titel TEXT, arbeit_themen TEXT, arbeit_fach INTEGER, arbeit_datum INTEGER, arbeit_note INTEGER DEFAULT -1, arbeit_notification BOOLEAN DEFAULT 0)";
                arbeitenList = schemesMatch(tableSchema.sql, template);
            }
            if (actualTable.equals("stundenplan_list")) {
                template = "stundenplan_list(tag_id INTEGER, stundenplan_ab INTEGER, stundenplan_stunde INTEGER, stundenplan_fach INTEGER, stundenplan_raum_index INTEGER)";
                stundenplanList = schemesMatch(tableSchema.sql, template);
            }
            if (actualTable.equals("stundenplan_zeiten_list")) {
                template = "stundenplan_zeiten_list(stunde_id INTEGER PRIMARY KEY, zeiten_start TEXT, zeiten_ende TEXT)";
                stundenplanZeitenList = schemesMatch(tableSchema.sql, template);
            }
            if (actualTable.equals("noten_list")) {
                template = "noten_list(noten_id INTEGER PRIMARY KEY AUTOINCREMENT, noten_note REAL, noten_fach INTEGER, noten_type INTEGER, noten_datum INTEGER, noten_gewichtung INTEGER)";
                notenList = schemesMatch(tableSchema.sql, template);
            }
            if (actualTable.equals("noten_gruppen_list")) {
                template = "noten_gruppen_list(noten_gruppen_id INTEGER PRIMARY KEY AUTOINCREMENT, noten_gruppen_name TEXT, noten_gruppen_start INTEGER, noten_gruppen_ende INTEGER)";
                notenGruppenList = schemesMatch(tableSchema.sql, template);
            }
            if (actualTable.equals("ferien_list")) {
                template = "ferien_list(ferien_id INTEGER PRIMARY KEY AUTOINCREMENT, ferien_name TEXT, ferien_start_date INTEGER, ferien_end_date INTEGER, ferien_color INTEGER)";
                ferienList = schemesMatch(tableSchema.sql, template);
            }
        }
        return faecherList && hausaufgabenList && arbeitenList && stundenplanList && stundenplanZeitenList && notenList && notenGruppenList && ferienList;
    }

    /**
     * Returns the table name and the column list. Only spaces directly before or after a comma are
     * removed. Example: "CREATE TABLE t(a INTEGER , b TEXT)" gives [t, a INTEGER,b TEXT].
     */
    private String[] parseScheme(String sql) {
        String[] result = new String[2];
        String s = sql.replace("CREATE TABLE ", "");
        s = s.replace(" ,", ",");
        s = s.replace(", ", ",");
        int start = s.indexOf("(");
        int end = s.lastIndexOf(")");
        result[0] = s.substring(0, start);
        result[1] = s.substring(start + 1, end);
        return result;
    }

    private ArrayList<String> splitColumns(String columnString) {
        ArrayList<String> result = new ArrayList<>();
        String[] columns = columnString.split(",");
        for (String column : columns) {
            result.add(column);
        }
        return result;
    }

    /**
     * Closes the helper and its database, so validate must not be called after this.
     */
    public void close() {
        helper.close();
    }

    /**
     * Returns true only when all eight tables pass.
     */
    boolean validate() {
        Log.i("DatenbankValidater", "validate");
        ArrayList<TableSchema> tableSchemas = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT name,sql from sqlite_master WHERE type='table'", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String sql = cursor.getString(cursor.getColumnIndex("sql"));
            tableSchemas.add(new TableSchema(name, sql));
            cursor.moveToNext();
        }
        cursor.close();
        return validateTables(tableSchemas);
    }

    private static class TableSchema {

        /**
         * The table name and its CREATE statement as stored in sqlite_master.
         */
        String name, sql;

        TableSchema(String name, String sql) {
            this.name = name;
            this.sql = sql;
        }
    }


}
