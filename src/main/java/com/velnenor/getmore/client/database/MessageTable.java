/*
 * Manages the SQLite "message" table and its child table "message_trigger". saveRecord replaces a
 * message and resets its triggers to a single "timer" row. saveTriggers replaces a message's
 * triggers with rows built from condition objects. resetConditions clears the evaluation columns
 * and restores the timer trigger for every message. Readers return open cursors for the caller to
 * close, except loadVersions, which collects name-to-version pairs into a map and closes its own
 * cursor.
 */
package com.velnenor.getmore.client.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velnenor.getmore.client.intelligence.condition.model.NamedCondition;
import com.velnenor.getmore.client.network.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageTable {

    private final SQLiteOpenHelper helper;

    public MessageTable(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Labels the condition_result codes: 0 unknown, 1 false, 2 true, 3 blocked, anything else
     * "unmapped". queryByNames excludes code 3, and NotificationStats.queryPending selects code 2.
     */
    public static String stateName(int state) {
        switch (state) {
            case 0:
                return "unknown";
            case 1:
                return "false";
            case 2:
                return "true";
            case 3:
                return "blocked";
            default:
                return "unmapped";
        }
    }

    /**
     * Deletes every trigger of the message and inserts one "timer" trigger with no trigger_data.
     * Callers run this inside a transaction, so both steps commit together; insertOrThrow raises
     * on failure, which ends the transaction without a commit.
     */
    private void resetTimerTrigger(SQLiteDatabase db, String name) {
        db.delete("message_trigger", "message_name=?", new String[] { name });

        ContentValues trigger = new ContentValues();
        trigger.put("message_name", name);
        trigger.put("trigger", "timer");
        db.insertOrThrow("message_trigger", null, trigger);
    }

    /**
     * Returns all columns of each trigger row of the given kind, for example "timer" rows written
     * by saveRecord or resetConditions.
     */
    public Cursor queryByTrigger(String trigger) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("message_trigger");
        return qb.query(
                db,
                null,
                "trigger=?",
                new String[] { trigger },
                null,
                null,
                null
        );
    }

    public Cursor queryByName(String name, String[] projection) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("message");
        return qb.query(
                db,
                projection,
                "name=?",
                new String[] { name },
                null,
                null,
                null
        );
    }

    public Cursor query(String[] projection, String selection, String[] args) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("message");
        return qb.query(db, projection, selection, args, null, null, null);
    }

    /**
     * Gets a list of messages.
     * @param projection what fields to select
     * @param names the names of the messages
     * @return message cursor
     */
    public Cursor queryByNames(String[] projection, List names) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("message");
        // Builds "condition_result!=3 AND condition IS NOT NULL AND name IN (...)" with one
        // placeholder per name. For ["a","b"] it ends "IN (?,?)" with args {"a","b"}. For an empty
        // list, args stays null and the clause ends "IN ()". List elements must be Strings because
        // of the casts.
        StringBuffer where = new StringBuffer()
            .append("condition_result!=")
            .append(3)
            .append(" AND condition IS NOT NULL AND name IN (");
        int size = names.size();
        String[] args = null;
        if (size > 0) {
            args = new String[size];
            where.append("?");
            args[0] = (String)names.get(0);
            for (int i = 1; i < size; i++) {
                where.append(",?");
                args[i] = (String)names.get(i);
            }
        }
        where.append(")");

        return qb.query(db, projection, where.toString(), args, null, null, null);
    }

    /**
     * Maps each message name to its version blob (a byte[]). The finally block closes the cursor
     * even if a column lookup throws.
     */
    public Map loadVersions() {
        Map ret = new HashMap();
        SQLiteDatabase db = helper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("message");
        Cursor cursor = null;
        try {
            cursor = qb.query(
                    db,
                    new String[] { "name", "version" },
                    null, null, null, null, null
            );
            final int colName = cursor.getColumnIndexOrThrow("name");
            final int colVersion = cursor.getColumnIndexOrThrow("version");
            while (cursor.moveToNext()) {
                ret.put(cursor.getString(colName), cursor.getBlob(colVersion));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Drops both tables before creating them, so all messages and triggers are lost. The ON DELETE
     * CASCADE from triggers to their message only takes effect when SQLite foreign key enforcement
     * is on for the connection.
     */
    void createTable(SQLiteDatabase db) {

        // Clear out old
        db.execSQL("DROP TABLE IF EXISTS " + "message");
        db.execSQL("DROP TABLE IF EXISTS " + "message_trigger");

        db.execSQL(
                "CREATE TABLE " + "message" + "(" +
                        "name TEXT PRIMARY KEY," +
                        "version BLOB NOT NULL," +
                        "target TEXT," +
                        "type TEXT," +
                        "priority INTEGER NOT NULL DEFAULT 0," +
                        "locale TEXT," +
                        "condition TEXT," +
                        "condition_result INTEGER NOT NULL DEFAULT 0," +
                        "condition_state TEXT," +
                        "condition_data TEXT," +
                        "condition_reason TEXT," +
                        "data BLOB," +
                        "monitors TEXT" +
                ")"
        );

        db.execSQL(
                "CREATE TABLE " + "message_trigger" + "(" +
                        "trigger TEXT NOT NULL," +
                        "trigger_data TEXT," +
                        "message_name TEXT NOT NULL REFERENCES " +
                        "message" + "(name) ON DELETE CASCADE" +
                ")"
        );

    }

    /**
     * A null message is ignored. db.replace removes any row with the same name and inserts the new
     * one, so condition_result and the other evaluation columns return to their defaults. The
     * trigger reset shares the same transaction.
     */
    public void saveRecord(Message msg) {
        if (msg != null) {
            final SQLiteDatabase db = helper.getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put("name", msg.name);
            values.put("version", msg.version);
            values.put("target", msg.target);
            values.put("type", msg.type);
            values.put("priority", msg.priority);
            values.put("locale", msg.locale);
            values.put("condition", msg.condition);
            values.put("data", msg.data);

            db.beginTransaction();
            try {
                // Replace the old record, then reset its triggers.
                db.replace("message", null, values);

                resetTimerTrigger(db, msg.name);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void updateMessage(String name, ContentValues values) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        // The name is put back into values so the update keeps the same primary key; the caller's
        // values is changed by this. Rows that don't exist are not created.
        values.put("name", name);
        db.update("message", values, "name=?", new String[] { name });
    }

    /**
     * Replaces every trigger of the message in one transaction. The single ContentValues keeps
     * message_name set while trigger and trigger_data are overwritten for each condition. Elements
     * must be NamedCondition, and an empty list leaves the message with no triggers.
     */
    public void saveTriggers(String name, List triggers) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Destroy old triggers
            db.delete("message_trigger", "message_name=?", new String[] { name });

            // Save condition triggers
            ContentValues values = new ContentValues();
            values.put("message_name", name);
            NamedCondition cond;
            for (int i = 0; i < triggers.size(); i++) {
                cond = (NamedCondition)triggers.get(i);
                values.put("trigger", cond.getName());
                values.put("trigger_data", cond.getParams());
                db.insertOrThrow("message_trigger", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor queryTriggersFor(String name) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("message_trigger");
        return qb.query(
                db,
                null,
                "message_name=?",
                new String[] { name },
                null,
                null,
                null
        );
    }

    /**
     * Walks every message name while the read cursor stays open. Each message's column update runs
     * outside its trigger-reset transaction, so the two writes commit separately.
     */
    public void resetConditions() {
        final SQLiteDatabase db = helper.getWritableDatabase();

        final String[] projection = new String[] { "name" };
        try (Cursor q = query(projection, null, null)) {
            int iName = q.getColumnIndexOrThrow("name");
            String msgName;
            while (q.moveToNext()) {
                msgName = q.getString(iName);

                ContentValues msg = new ContentValues();
                msg.put("condition_result", 0);
                msg.putNull("condition_reason");
                msg.putNull("condition_state");
                msg.putNull("condition_data");
                updateMessage(msgName, msg);

                db.beginTransaction();
                try {
                    resetTimerTrigger(db, msgName);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * A null name is ignored. Only the message row is deleted here; its trigger rows go only
     * through the cascade declared in createTable.
     */
    public void deleteMessage(String name) {
        if (name != null) {
            final SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("message", "name=?", new String[] { name });
        }
    }

}
