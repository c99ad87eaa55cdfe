/*
 * Opens or creates the app's SQLite file at schema version 1; the create and upgrade hooks do
 * nothing.
 */
package ru.evlazo.app.fastmessenger.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. The conversation screen only opens it, so it has no tables yet.
 */
public class DBHelper extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    private DBHelper(Context context) {
        super(context, "fastmessenger.db", null, 1);
    }

    public static DBHelper get(Context context) {
        // Each call makes a new helper; no instance is shared.
        return new DBHelper(context);
    }

    public void open() {
        // Creates the database file on the first call and keeps the writable handle in db.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
