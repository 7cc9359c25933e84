package com.prirara.zeo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The call log: one row per finished call. totalTime keeps the call's duration as the chronometer
 * showed it ("00:12"), seconds the same in seconds for the per-number sums, time the moment it
 * was written (ms).
 */
public class CallLogHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "calllog.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CALLHISTORY = "callhistory";

    public CallLogHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CALLHISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id TEXT, contactName TEXT, flag INTEGER, totalTime TEXT, seconds INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLHISTORY);
        onCreate(db);
    }

    /**
     * duration is the chronometer text, "mm:ss" or "h:mm:ss".
     */
    public void insertCallLog(String contactNo, String contactName, int flag, String duration) {
        int seconds = 0;
        for (String part : duration.split(":"))
            seconds = seconds * 60 + Integer.parseInt(part.trim());

        ContentValues values = new ContentValues();
        values.put("contact_id", contactNo);
        values.put("contactName", contactName);
        values.put("flag", flag);
        values.put("totalTime", duration);
        values.put("seconds", seconds);
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert(TABLE_CALLHISTORY, null, values);
    }

    /**
     * One row per number among the calls with this flag, the most recently called first: the
     * name of its latest call, how many calls, their summed time as "mm:ss" (or "hh:mm:ss" from an
     * hour on) and the last call's time.
     */
    public Cursor getCallLogList(int flag) {
        return getReadableDatabase().rawQuery("SELECT contact_id, contactName, flag, noOfTimes, lastCalledTime,"
                + " CASE WHEN s >= 3600 THEN printf('%02d:%02d:%02d', s / 3600, s / 60 % 60, s % 60)"
                + " ELSE printf('%02d:%02d', s / 60, s % 60) END AS totalTime"
                + " FROM (SELECT contact_id, contactName, flag, COUNT(*) AS noOfTimes, SUM(seconds) AS s,"
                + " MAX(time) AS lastCalledTime FROM " + TABLE_CALLHISTORY + " WHERE flag = ? GROUP BY contact_id)"
                + " ORDER BY lastCalledTime DESC", new String[]{String.valueOf(flag)});
    }

    /**
     * The number of rows getCallLogList lists: the distinct numbers called.
     */
    public int getCallLogListCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(DISTINCT contact_id) FROM " + TABLE_CALLHISTORY, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every call to this number, newest first.
     */
    public Cursor getChildCallLogList(String contactNo) {
        return getReadableDatabase().rawQuery("SELECT contact_id, contactName, totalTime, time FROM " + TABLE_CALLHISTORY
                + " WHERE contact_id = ? ORDER BY time DESC, _id DESC", new String[]{contactNo});
    }

    /**
     * The most recently called number, "" when the log is empty.
     */
    public String getfirst_Contact() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT contact_id FROM " + TABLE_CALLHISTORY
                + " ORDER BY time DESC, _id DESC LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    public void deleteContacts() {
        getWritableDatabase().delete(TABLE_CALLHISTORY, null, null);
    }
}
