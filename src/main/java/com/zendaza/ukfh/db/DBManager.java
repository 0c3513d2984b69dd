/*
 * Reads and writes FH records in the table that DBHelper defines, with one static method per
 * operation. Each method makes its own DBHelper, opens the database and runs one query, insert or
 * update. It then closes the cursor (if any), the database and the helper in that order before
 * returning, so no connection outlives a call. queryFHList rebuilds FH objects from rows by column
 * name, while insertFH and updateFH copy an FH's fields into ContentValues. existsFH reports
 * whether any row carries a given uuid.
 */
package com.zendaza.ukfh.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBManager {

    /**
     * Returns this user's records whose start timestamp lies in the half-open range [startTime,
     * endTime), newest first. With startTime 1000 and endTime 2000, rows starting at 1000 or 1999
     * are included and a row starting at 2000 is not. An empty list, never null, comes back when
     * nothing matches.
     */
    public static ArrayList<FH> queryFHList(Context context, int userId,
                                            long startTime, long endTime) {
        ArrayList<FH> list = new ArrayList<>();
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String selection = FH.COL_USER_ID + " = ? and " + FH.COL_START_TIMESTAMP + " >= ? and "
                + FH.COL_START_TIMESTAMP + " < ?";
        // The values are bound through placeholders as strings. Because user_id and
        // start_timestamp have integer affinity, SQLite converts the bound text to a number before
        // comparing.
        String[] selectionArgs = {String.valueOf(userId), String.valueOf(startTime),
                String.valueOf(endTime)};
        String orderBy = FH.COL_START_TIMESTAMP + " desc";
        // No limit is passed, so every matching row is loaded into the list before the method
        // returns.
        Cursor cursor = db.query(FH.TABLE_NAME, FH.ALL_COL, selection, selectionArgs, null, null, orderBy, null);

        while (cursor.moveToNext()) {
            FH row = new FH();
            // Integer columns are read with getInt or getLong, but user_id is read with getString
            // to fit FH's String userId. The week column fills pregnancyDays.
            row.setId(cursor.getInt(cursor.getColumnIndex(FH.COL_ID)));
            row.setServerId(cursor.getInt(cursor.getColumnIndex(FH.COL_SERVER_ID)));
            row.setUserId(cursor.getString(cursor.getColumnIndex(FH.COL_USER_ID)));
            row.setPregnancyDays(cursor.getInt(cursor.getColumnIndex(FH.COL_WEEK)));
            row.setFhBaseline(cursor.getInt(cursor.getColumnIndex(FH.COL_FH_BASELINE)));
            row.setAmplitudeVariation(cursor.getInt(cursor.getColumnIndex(FH.COL_AMPLITUDE_VARIATION)));
            row.setCyclicVariation(cursor.getInt(cursor.getColumnIndex(FH.COL_CYCLIC_VARIATION)));
            row.setAccelerate(cursor.getInt(cursor.getColumnIndex(FH.COL_ACCELERATE)));
            row.setSmallAcceleration(cursor.getInt(cursor.getColumnIndex(FH.COL_SMALL_ACCELERATION)));
            row.setSlowDown(cursor.getInt(cursor.getColumnIndex(FH.COL_SLOW_DOWN)));
            row.setSvd(cursor.getInt(cursor.getColumnIndex(FH.COL_SVD)));
            row.setMvd(cursor.getInt(cursor.getColumnIndex(FH.COL_MVD)));
            row.setTotalScore(cursor.getInt(cursor.getColumnIndex(FH.COL_TOTAL_SCORE)));
            row.setStatus(cursor.getInt(cursor.getColumnIndex(FH.COL_STATUS)));
            row.setMovement(cursor.getInt(cursor.getColumnIndex(FH.COL_MOVEMENT)));
            row.setFhAvg(cursor.getInt(cursor.getColumnIndex(FH.COL_FH_AVG)));
            row.setStartTimestamp(cursor.getLong(cursor.getColumnIndex(FH.COL_START_TIMESTAMP)));
            row.setEndTimestamp(cursor.getLong(cursor.getColumnIndex(FH.COL_END_TIMESTAMP)));
            row.setDeviceId(cursor.getString(cursor.getColumnIndex(FH.COL_DEVICE_ID)));
            row.setMovementData(cursor.getString(cursor.getColumnIndex(FH.COL_MOVEMENT_DATA)));
            row.setVoiceUrl(cursor.getString(cursor.getColumnIndex(FH.COL_VOICE_URL)));
            row.setDataUrl(cursor.getString(cursor.getColumnIndex(FH.COL_DATA_URL)));
            row.setNiu7Token(cursor.getString(cursor.getColumnIndex(FH.COL_7NIU_TOKEN)));
            row.setUuid(cursor.getString(cursor.getColumnIndex(FH.COL_UUID)));
            list.add(row);
        }

        // The cursor is closed before the database it came from, and the helper is closed last.
        cursor.close();
        db.close();
        helper.close();
        return list;
    }

    /**
     * Only the uuid column is fetched, since the only thing needed is whether moveToNext finds at
     * least one row.
     */
    public static boolean existsFH(Context context, String uuid) {
        boolean ret;
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String selection = FH.COL_UUID + " = ?";
        String[] selectionArgs = {uuid};
        Cursor cursor = db.query(FH.TABLE_NAME, new String[]{FH.COL_UUID}, selection, selectionArgs, null, null, null, null);

        ret = cursor.moveToNext();

        cursor.close();
        db.close();
        helper.close();
        return ret;
    }

    /**
     * Copies every field except id into a new row and leaves _id to the autoincrement key. Returns
     * the new row ID, or -1 if the insert fails, for example because of a null in a not null
     * column. The id inside row is not changed, so the returned value is the only link to the new
     * row.
     */
    public static long insertFH(Context context, FH row) {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FH.COL_SERVER_ID, row.getServerId());
        values.put(FH.COL_USER_ID, row.getUserId());
        values.put(FH.COL_DEVICE_ID, row.getDeviceId());
        values.put(FH.COL_STATUS, row.getStatus());
        values.put(FH.COL_WEEK, row.getPregnancyDays());
        values.put(FH.COL_FH_BASELINE, row.getFhBaseline());
        values.put(FH.COL_AMPLITUDE_VARIATION, row.getAmplitudeVariation());
        values.put(FH.COL_CYCLIC_VARIATION, row.getCyclicVariation());
        values.put(FH.COL_ACCELERATE, row.getAccelerate());
        values.put(FH.COL_SMALL_ACCELERATION, row.getSmallAcceleration());
        values.put(FH.COL_SLOW_DOWN, row.getSlowDown());
        values.put(FH.COL_SVD, row.getSvd());
        values.put(FH.COL_MVD, row.getMvd());
        values.put(FH.COL_TOTAL_SCORE, row.getTotalScore());
        values.put(FH.COL_MOVEMENT, row.getMovement());
        values.put(FH.COL_FH_AVG, row.getFhAvg());
        values.put(FH.COL_START_TIMESTAMP, row.getStartTimestamp());
        values.put(FH.COL_END_TIMESTAMP, row.getEndTimestamp());
        values.put(FH.COL_DEVICE_ID, row.getDeviceId());
        values.put(FH.COL_MOVEMENT_DATA, row.getMovementData());
        values.put(FH.COL_VOICE_URL, row.getVoiceUrl());
        values.put(FH.COL_DATA_URL, row.getDataUrl());
        values.put(FH.COL_7NIU_TOKEN, row.getNiu7Token());
        values.put(FH.COL_UUID, row.getUuid());

        long ret = db.insert(FH.TABLE_NAME, null, values);

        db.close();
        helper.close();
        return ret;
    }

    /**
     * Overwrites every stored column, including uuid and timestamps, of the row that matches both
     * row's id and userId. Returns the number of rows changed: 1 on a match, 0 otherwise. Because
     * every column is rewritten, row must carry the full record, such as one read back by
     * queryFHList.
     */
    public static long updateFH(Context context, FH row) {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FH.COL_USER_ID, row.getUserId());
        values.put(FH.COL_SERVER_ID, row.getServerId());
        values.put(FH.COL_DEVICE_ID, row.getDeviceId());
        values.put(FH.COL_STATUS, row.getStatus());
        values.put(FH.COL_WEEK, row.getPregnancyDays());
        values.put(FH.COL_FH_BASELINE, row.getFhBaseline());
        values.put(FH.COL_AMPLITUDE_VARIATION, row.getAmplitudeVariation());
        values.put(FH.COL_CYCLIC_VARIATION, row.getCyclicVariation());
        values.put(FH.COL_ACCELERATE, row.getAccelerate());
        values.put(FH.COL_SMALL_ACCELERATION, row.getSmallAcceleration());
        values.put(FH.COL_SLOW_DOWN, row.getSlowDown());
        values.put(FH.COL_SVD, row.getSvd());
        values.put(FH.COL_MVD, row.getMvd());
        values.put(FH.COL_TOTAL_SCORE, row.getTotalScore());
        values.put(FH.COL_MOVEMENT, row.getMovement());
        values.put(FH.COL_FH_AVG, row.getFhAvg());
        values.put(FH.COL_START_TIMESTAMP, row.getStartTimestamp());
        values.put(FH.COL_END_TIMESTAMP, row.getEndTimestamp());
        values.put(FH.COL_DEVICE_ID, row.getDeviceId());
        values.put(FH.COL_MOVEMENT_DATA, row.getMovementData());
        values.put(FH.COL_VOICE_URL, row.getVoiceUrl());
        values.put(FH.COL_DATA_URL, row.getDataUrl());
        values.put(FH.COL_7NIU_TOKEN, row.getNiu7Token());
        values.put(FH.COL_UUID, row.getUuid());

        // Adding user_id to the condition means an FH whose userId does not match updates nothing,
        // even when its id exists.
        String whereClause = FH.COL_USER_ID + " = ? and " + FH.COL_ID + " = ?";
        String[] whereArgs = {String.valueOf(row.getUserId()), String.valueOf(row.getId())};

        int ret = db.update(FH.TABLE_NAME, values, whereClause, whereArgs);

        db.close();
        helper.close();
        return ret;
    }
}
