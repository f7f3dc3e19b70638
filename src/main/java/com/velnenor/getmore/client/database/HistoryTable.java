/*
 * Wraps the SQLite "history" table, keyed by timestamp. It creates and migrates the schema, reads
 * rows newest first, and writes through an insert-or-update on the timestamp. Every method opens
 * the database from the shared SQLiteOpenHelper at call time. queryJoined adds columns from the
 * message and resource tables, matched by name.
 */
package com.velnenor.getmore.client.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

public class HistoryTable {

    private final SQLiteOpenHelper helper;

    public HistoryTable(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Queries the History table.
     *
     * @param projection the columns to return
     * @param selection  row predicate (as SQL)
     * @param args       arguments for predicate
     * @return query cursor with history data
     */
    public Cursor query(String[] projection, String selection, String[] args) {
        // A limit of -1 is appended as "LIMIT -1", which SQLite treats as no limit.
        return queryLimited(projection, selection, args, -1);
    }

    public Cursor queryLimited(String[] projection, String selection, String[] args, int limit) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("history");
        // The limit rides inside the orderBy argument, so the clause reads, for example,
        // "timestamp DESC LIMIT 5".
        return qb.query(db, projection, selection, args, null, null, "timestamp DESC LIMIT " + limit);
    }

    /**
     * Tries an insert first. If that returns -1, for example because the timestamp already exists,
     * it updates only the columns in values on that row. values itself is changed by this call,
     * because the timestamp is put in and then removed again.
     */
    public void upsert(long timestamp, ContentValues values) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        values.put("timestamp", timestamp);
        if (db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
            // Make sure not to overwrite existing PK column
            values.remove("timestamp");

            final String[] updateArgs = new String[] { String.valueOf(timestamp) };

            db.update("history", values, "timestamp=?", updateArgs);
        }
    }

    /**
     * Drops any existing history table first, so every stored row is lost.
     */
    void createTable(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS history");

        db.execSQL(
                "CREATE TABLE history(" +
                "timestamp INT PRIMARY KEY," +
                "message_name TEXT NOT NULL," +
                "image_name TEXT," +
                "message_condition_state_data TEXT," +
                "title TEXT NOT NULL," +
                "notification_state TEXT NOT NULL DEFAULT unconsumed, " +
                "state INTEGER NOT NULL DEFAULT 0" +
                ")"
        );
    }

    /**
     * Databases older than version 3 gain notification_state, with the same default that
     * createTable uses.
     */
    void upgrade(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE history ADD COLUMN notification_state TEXT NOT NULL DEFAULT unconsumed");
        }
    }

    /**
     * Unlike query, no limit is applied. LEFT JOIN keeps history rows whose message or image has
     * no match, with nulls for the M and R columns.
     */
    public Cursor queryJoined(String[] projection, String selection, String[] args) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(new StringBuilder()
                .append("history")
                .append(" LEFT JOIN ").append("message").append(" AS M")
                .append(" ON M.name=message_name")
                .append(" LEFT JOIN resource AS R")
                .append(" ON R.name=image_name")
                .toString()
        );
        return qb.query(db, projection, selection, args, null, null, "timestamp DESC");
    }

}
