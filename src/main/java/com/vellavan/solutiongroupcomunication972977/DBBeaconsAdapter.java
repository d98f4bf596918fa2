/*
 * Stores beacons in one SQLite table whose _id is the caller's beacon id. open() must run before
 * any other call, because db stays null until then. Rows are inserted and updated by that id
 * through one shared column mapping, and disableAllBeacons clears the enabled flag on every row
 * without deleting anything.
 */
package com.vellavan.solutiongroupcomunication972977;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's beacons, stored in SQLite with the beacon id as _id.
 */
public class DBBeaconsAdapter {
    private static final String DATABASE_NAME = "beacons.db";
    private static final String TABLE = "beacons";
    private static final int DATABASE_VERSION = 1;

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The boolean enabled column is stored as INTEGER (0 or 1), and distance is kept as
            // TEXT.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER,"
                    + " minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and all stored beacons, then recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    public DBBeaconsAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    public DBBeaconsAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public int disableAllBeacons() {
        ContentValues values = new ContentValues();
        // False is stored as 0; the return value is the number of rows changed, which is 0 on an
        // empty table.
        values.put("enabled", false);
        return db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Rows come back ordered by _id ascending; the caller owns the Cursor and has to close it.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
            String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        values.put("_id", id);
        // insert returns the new row id, or -1 when the row is rejected, for example when a beacon
        // with that _id already exists.
        return db.insert(TABLE, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
            String message, String redirectUrl, String distance, int timeout) {
        // Changes only the row with this id and returns how many rows changed, which is 0 when no
        // such row exists; it never inserts.
        return db.update(TABLE, values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout),
                "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Shared by addBeacon and updateBeacon so both write the same ten columns the same way.
     */
    private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
            String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
