/*
 * Maps Record objects to rows of the record table and back. Every write goes through toValues and
 * every read through query, which fills a Record by column position. Each method opens the
 * database through the shared helper and closes it before returning. Reads filter by uid and sort
 * on the time text, with id breaking ties between equal times.
 */
package com.dorrivio.android.airscaleu.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorrivio.android.airscaleu.bean.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the weighing records. Times are "yyyy-MM-dd HH:mm:ss", so their text order is
 * their time order.
 */
public class DatabaseOperator {
    /**
     * query reads the cursor by position, so the order here fixes the indexes 0 to 13 used there;
     * reordering or adding a column means changing both.
     */
    private static final String COLUMNS = "id, uid, time, weight, fat, water, muscle, bone, bmi, bmr, is_sync, lng, lat, ip";

    private DatabaseHelper helper;

    public DatabaseOperator(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Inserts the record and gives it its new id.
     */
    public void addRecord(Record record) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // insert returns the new row id, or -1 when the insert fails, so record.id is -1 after a
        // failed insert.
        record.id = (int) db.insert(DatabaseHelper.TABLE_RECORD, null, toValues(record));
        db.close();
    }

    public void updateRecord(Record record) {
        SQLiteDatabase db = helper.getWritableDatabase();
        update(db, record);
        db.close();
    }

    public void updateRecords(List<Record> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Runs every update in one transaction, which writes them together rather than one at a
        // time.
        db.beginTransaction();
        for (Record record : records) {
            update(db, record);
        }
        // Marking the transaction successful before endTransaction is what commits it; without
        // this call endTransaction rolls back all the updates.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * The user's latest record, or null when there is none.
     */
    public Record getLastRecord(int uid) {
        // Sorting by time and then id descending picks the newest time; of two records with the
        // same time, the one inserted later wins. An empty list gives null.
        ArrayList<Record> list = query("SELECT " + COLUMNS + " FROM " + DatabaseHelper.TABLE_RECORD
                + " WHERE uid = ? ORDER BY time DESC, id DESC LIMIT 1", String.valueOf(uid));
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<Record> getUnsyncedRecordOfUser(int uid) {
        // is_sync 0 marks records not yet on the server; they come oldest first, which is the
        // order they are read for upload.
        return query("SELECT " + COLUMNS + " FROM " + DatabaseHelper.TABLE_RECORD
                + " WHERE uid = ? AND is_sync = 0 ORDER BY time, id", String.valueOf(uid));
    }

    /**
     * The user's records from the time from to the time to, both included, oldest first.
     */
    public ArrayList<Record> getRecordsBetween(int uid, String from, String to) {
        // Comparison is on text, so to must be full "yyyy-MM-dd HH:mm:ss" text: a to of a day's
        // date with only "23:59:59" left off would drop that day's timed records, since longer
        // text sorts after its prefix.
        return query("SELECT " + COLUMNS + " FROM " + DatabaseHelper.TABLE_RECORD
                + " WHERE uid = ? AND time >= ? AND time <= ? ORDER BY time, id", String.valueOf(uid), from, to);
    }

    private void update(SQLiteDatabase db, Record record) {
        db.update(DatabaseHelper.TABLE_RECORD, toValues(record), "id = ?", new String[]{String.valueOf(record.id)});
    }

    private ContentValues toValues(Record record) {
        // id is left out so insert lets AUTOINCREMENT assign it and update never changes a row's
        // key.
        ContentValues values = new ContentValues();
        values.put("uid", record.uid);
        values.put("time", record.time);
        values.put("weight", record.weight);
        values.put("fat", record.fat);
        values.put("water", record.water);
        values.put("muscle", record.muscle);
        values.put("bone", record.bone);
        values.put("bmi", record.bmi);
        values.put("bmr", record.bmr);
        values.put("is_sync", record.isSync);
        values.put("lng", record.lng);
        values.put("lat", record.lat);
        values.put("ip", record.ip);
        return values;
    }

    private ArrayList<Record> query(String sql, String... args) {
        ArrayList<Record> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        // An empty result leaves the list empty rather than returning null.
        while (cursor.moveToNext()) {
            Record record = new Record();
            record.id = cursor.getInt(0);
            record.uid = cursor.getInt(1);
            record.time = cursor.getString(2);
            record.weight = cursor.getFloat(3);
            record.fat = cursor.getFloat(4);
            record.water = cursor.getFloat(5);
            record.muscle = cursor.getFloat(6);
            record.bone = cursor.getFloat(7);
            record.bmi = cursor.getFloat(8);
            record.bmr = cursor.getFloat(9);
            record.isSync = cursor.getInt(10);
            record.lng = cursor.getFloat(11);
            record.lat = cursor.getFloat(12);
            record.ip = cursor.getString(13);
            list.add(record);
        }
        cursor.close();
        // Closing here means each query opens the database anew; callers hold no open handle
        // afterwards.
        db.close();
        return list;
    }
}
