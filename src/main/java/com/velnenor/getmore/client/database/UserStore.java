/*
 * Key-value store over a user table keyed by type, name and key, where each row also records a
 * write time and a restored flag. putValue inserts a value or overwrites an existing one, then
 * notifies the backup agent. putRestoredValue only fills in keys that are not yet present, marks
 * them as restored, and sends no notification. Reads go through queryUser; getValue returns the
 * first match or null.
 */
package com.velnenor.getmore.client.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velnenor.getmore.client.app.GetMoreBackupAgent;

public class UserStore {

    private final SQLiteOpenHelper openHelper;

    public UserStore(SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    /**
     * A null selection makes queryUser return every row in the table.
     */
    public Cursor queryAll(String[] projection) {
        return queryUser(projection, null, null);
    }

    public Cursor queryUser(String[] projection, String conditions, String[] args) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("user");

        return builder.query(db, projection, conditions, args, null, null, null);
    }

    public String getValue(String type, String name, String key) {
        // The key triple is the primary key, so at most one row can match.
        try (Cursor cursor = queryUser(new String[] { "value" },
                "type=? AND name=? AND key=?", new String[] { type, name, key })) {
            if (cursor != null && cursor.moveToNext()) {
                int idxValue = cursor.getColumnIndexOrThrow("value");
                return cursor.getString(idxValue);
            }
        }
        // Also reached when the cursor is null or no row matches; a stored null value returns null
        // as well.
        return null;
    }

    public void clearUser() {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.delete("user", null, null);
    }

    /**
     * The table is dropped first, so this erases every stored user value.
     */
    void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("CREATE TABLE user("
                + "type TEXT,"
                + "name TEXT,"
                + "key TEXT,"
                + "value TEXT,"
                + "timestamp INT NOT NULL,"
                + "restored INT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (type,name,key))");
    }

    public void putValue(String type, String name, String key, String value) {
        SQLiteDatabase db = openHelper.getWritableDatabase();

        ContentValues values = new ContentValues(5);
        values.put("type", type);
        values.put("name", name);
        values.put("key", key);
        values.put("value", value);
        values.put("timestamp", System.currentTimeMillis());

        // Together with the update below, this forms an upsert: CONFLICT_IGNORE makes the insert
        // return -1 when the key triple exists, and the fallback then updates that row.
        long rowId = db.insertWithOnConflict("user", null, values,
            SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId == -1) {
            // The key columns are removed so the update sets only value and timestamp; the
            // existing restored flag keeps its previous value.
            values.remove("type");
            values.remove("name");
            values.remove("key");
            db.update("user", values,
                "type=? AND name=? AND key=?", new String[] { type, name, key });
        }

        // This runs after both the insert path and the update path.
        GetMoreBackupAgent.notifyDataChanged();
    }

    public void putRestoredValue(String type, String name, String key, String value,
            long timestamp) {
        SQLiteDatabase db = openHelper.getWritableDatabase();

        ContentValues values = new ContentValues(6);
        values.put("type", type);
        values.put("name", name);
        values.put("key", key);
        values.put("value", value);
        values.put("timestamp", timestamp);
        values.put("restored", 1);
        // With CONFLICT_IGNORE a restored value never overwrites an existing row with the same key
        // triple.
        db.insertWithOnConflict("user", null, values,
            SQLiteDatabase.CONFLICT_IGNORE);
    }

}
