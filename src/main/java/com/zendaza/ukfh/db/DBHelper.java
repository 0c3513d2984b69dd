/*
 * Opens or creates the local SQLite file that holds a single table of FH records, in which every
 * column is declared not null. Android's SQLiteOpenHelper calls onCreate the first time a new file
 * is opened. It calls onUpgrade when the file's stored schema version is below DATABASE_VERSION.
 * DBManager builds a new helper for each call and closes it once that call is done.
 */
package com.zendaza.ukfh.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the next open call onUpgrade, with the file's stored version as
     * oldVersion and this value as newVersion.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "fh.db";

    /**
     * The null argument selects SQLite's default cursor factory. The file itself is only opened on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Column names come from the FH constants. Because each column is not null, an insert
        // whose ContentValues lacks a column or holds null for one fails, and
        // SQLiteDatabase.insert then returns -1.
        String createFh = "create table if not exists "
                + FH.TABLE_NAME
                + "("
                + FH.COL_ID
                + " integer primary key autoincrement,"
                + FH.COL_START_TIMESTAMP
                + " integer not null,"
                + FH.COL_END_TIMESTAMP
                + " integer not null,"
                + FH.COL_STATUS
                + " integer not null,"
                + FH.COL_MOVEMENT
                + " integer not null,"
                + FH.COL_USER_ID
                + " integer not null,"
                + FH.COL_FH_AVG
                + " integer not null,"
                + FH.COL_WEEK
                + " integer not null,"
                + FH.COL_FH_BASELINE
                + " integer not null,"
                + FH.COL_AMPLITUDE_VARIATION
                + " integer not null,"
                + FH.COL_CYCLIC_VARIATION
                + " integer not null,"
                + FH.COL_ACCELERATE
                + " integer not null,"
                + FH.COL_SMALL_ACCELERATION
                + " integer not null,"
                + FH.COL_SLOW_DOWN
                + " integer not null,"
                + FH.COL_SVD
                + " integer not null,"
                + FH.COL_MVD
                + " integer not null,"
                + FH.COL_TOTAL_SCORE
                + " integer not null,"
                + FH.COL_SERVER_ID
                + " integer not null,"
                + FH.COL_MOVEMENT_DATA
                + " text not null,"
                + FH.COL_DEVICE_ID
                + " text not null,"
                + FH.COL_VOICE_URL
                + " text not null,"
                + FH.COL_DATA_URL
                + " text not null,"
                + FH.COL_7NIU_TOKEN
                + " text not null,"
                + FH.COL_UUID
                + " text not null"
                + ")";
        sqLiteDatabase.execSQL(createFh);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading discards existing rows and recreates the table
        if (newVersion == 2 || newVersion == 3 || newVersion == 4) {
            // Only new versions 2 through 4 take this branch, so a later version number leaves the
            // old table and its rows in place. The drop must run before onCreate, because the "if
            // not exists" in onCreate would otherwise keep the old column layout.
            sqLiteDatabase.execSQL("drop table if exists " + FH.TABLE_NAME);
            onCreate(sqLiteDatabase);
        }
    }
}
