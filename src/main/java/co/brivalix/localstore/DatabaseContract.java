/*
 * Defines the SQLite schema for two log tables, one nested class per table, each holding the table
 * name, its column names and the CREATE and DROP statements built from them. CreateTable and
 * DeleteTable run those statements on a database handle the caller supplies, such as the open
 * helper's create and upgrade callbacks.
 */
package co.brivalix.localstore;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import co.brivalix.errorhandling.SDKException;

public final class DatabaseContract {
    private static final String COLUMN_SEPARATOR = ",";
    private static final String COLUMN_TYPE_TEXT = " TEXT";

    // Each table needs its own static class like the EventEntry one below,
    // and they should all implement BaseColumns

    public static abstract class EventEntry implements BaseColumns {
        public static final String TABLE_NAME = "EventLog";

        public static final String COLUMN_EVENT_ID = "eventID";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_EVENT_DATA = "eventData";

        /**
         * Expands to CREATE TABLE EventLog (_id INTEGER PRIMARY KEY,eventID TEXT,timestamp
         * TEXT,eventData TEXT ), so timestamps are stored as text.
         */
        private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
                " (" +
                _ID + " INTEGER PRIMARY KEY" + COLUMN_SEPARATOR +

                COLUMN_EVENT_ID + COLUMN_TYPE_TEXT + COLUMN_SEPARATOR +
                COLUMN_TIMESTAMP + COLUMN_TYPE_TEXT + COLUMN_SEPARATOR +
                COLUMN_EVENT_DATA + COLUMN_TYPE_TEXT +
                " )";

        /**
         * IF EXISTS lets the drop succeed even when the table was never created.
         */
        private static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static void CreateTable(SQLiteDatabase db) {
            // The statement has no IF NOT EXISTS, so running it against a database that already
            // has the table throws.
            db.execSQL(SQL_CREATE_TABLE);
        }

        public static void DeleteTable(SQLiteDatabase db) {
            db.execSQL(SQL_DELETE_TABLE);
        }

        public static void WriteEvent(SQLiteDatabase db) {
        }
    }

    public static abstract class ErrorEntry implements BaseColumns {
        public static final String TABLE_NAME = "ErrorLog";

        public static final String COLUMN_EVENT_ID = "eventID";
        public static final String COLUMN_ERROR_TYPE = "errorType";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_EVENT_DATA = "eventData";

        /**
         * Same layout as EventLog, with an errorType TEXT column placed between eventID and
         * timestamp.
         */
        private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
                " (" +
                _ID + " INTEGER PRIMARY KEY" + COLUMN_SEPARATOR +

                COLUMN_EVENT_ID + COLUMN_TYPE_TEXT + COLUMN_SEPARATOR +
                COLUMN_ERROR_TYPE + COLUMN_TYPE_TEXT + COLUMN_SEPARATOR +
                COLUMN_TIMESTAMP + COLUMN_TYPE_TEXT + COLUMN_SEPARATOR +
                COLUMN_EVENT_DATA + COLUMN_TYPE_TEXT +
                " )";

        private static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static void CreateTable(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }

        public static void DeleteTable(SQLiteDatabase db) {
            db.execSQL(SQL_DELETE_TABLE);
        }

        public static void WriteError(SQLiteDatabase db, SDKException e) {
        }
    }
}
