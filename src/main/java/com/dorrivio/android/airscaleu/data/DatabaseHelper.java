/*
 * Creates the SQLite file "airscale.db" holding the record table that DatabaseOperator reads and
 * writes.
 */
package com.dorrivio.android.airscaleu.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: one table of weighing records.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "airscale.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_RECORD = "record";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match COLUMNS and toValues in DatabaseOperator. onCreate runs
        // only when the database file does not exist yet, so a change to this table reaches
        // existing installs only through a higher DB_VERSION, which makes SQLiteOpenHelper call
        // onUpgrade.
        db.execSQL("CREATE TABLE " + TABLE_RECORD + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid INTEGER, "
                + "time TEXT, "
                + "weight REAL, "
                + "fat REAL, "
                + "water REAL, "
                + "muscle REAL, "
                + "bone REAL, "
                + "bmi REAL, "
                + "bmr REAL, "
                + "is_sync INTEGER, "
                + "lng REAL, "
                + "lat REAL, "
                + "ip TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
