/*
 * Stores timestamped byte payloads in a local dataplatform table through the supplied
 * SQLiteOpenHelper. Callers can query rows, delete rows by age, and insert rows, and each insert
 * trims the table to a row cap. createTable drops the table before recreating it, so calling it
 * discards every stored row.
 */
package com.velnenor.getmore.client.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * Operations on the dataplatform table, separated from the DatabaseHelper for clarity.
 *
 * @see DatabaseHelper
 */
public class DataPlatformTable {

    private final SQLiteOpenHelper openHelper;

    public DataPlatformTable(SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    public Cursor query(String[] projection, String conditions, String[] arguments,
                        String sortOrder) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("dataplatform");

        return builder.query(db, projection, conditions, arguments, null, null, sortOrder);
    }

    public void deleteOlderThan(long minTimestamp) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // The bound is inclusive, so minTimestamp 500 also removes a row stamped 500.
        db.delete("dataplatform", "timestamp <= ?",
                new String[]{ String.valueOf(minTimestamp) });
    }

    public void insertRecord(long timestamp, byte[] bytes) {
        SQLiteDatabase db = openHelper.getWritableDatabase();

        ContentValues row = new ContentValues(2);
        row.put("timestamp", timestamp);
        row.put("data", bytes);
        // timestamp is the primary key, so a second row with an already stored timestamp is not
        // inserted.
        db.insert("dataplatform", null, row);

        // Keep only the newest rows
        long rowCount = DatabaseUtils.queryNumEntries(db, "dataplatform");
        // After the insert, the oldest surplus rows go; with a cap of 100 and 103 rows, the
        // subquery selects the 3 smallest timestamps and deletes them.
        if (rowCount > DatabaseHelper.MAX_EVENT_ROWS) {
            db.execSQL("DELETE FROM dataplatform WHERE timestamp IN (SELECT timestamp FROM dataplatform"
                    + " ORDER BY timestamp ASC LIMIT "
                    + (rowCount - DatabaseHelper.MAX_EVENT_ROWS) + ")");
        }
    }

    /**
     * The DROP runs first, so this wipes any existing dataplatform rows.
     */
    void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS dataplatform");
        db.execSQL("CREATE TABLE dataplatform("
                + "timestamp TEXT PRIMARY KEY,"
                + "data BLOB NOT NULL)");
    }
}
