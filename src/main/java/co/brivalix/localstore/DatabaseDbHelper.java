package co.brivalix.localstore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens Brivalix.db, creating it or changing its schema according to DATABASE_VERSION.
 */
public class DatabaseDbHelper extends SQLiteOpenHelper {
    /**
     * Changing this number in either direction drops and recreates every table, so all stored rows
     * are lost.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Brivalix.db";

    public DatabaseDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) { // Creates all the tables in the database
        DatabaseContract.EventEntry.CreateTable(db);
        DatabaseContract.ErrorEntry.CreateTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade, so an older schema version also rebuilds the
        // tables from scratch.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreate all of the tables
        DatabaseContract.EventEntry.DeleteTable(db);
        DatabaseContract.ErrorEntry.DeleteTable(db);
        // The drops must come first, because CreateTable fails on a table that already exists.
        onCreate(db);
    }
}
