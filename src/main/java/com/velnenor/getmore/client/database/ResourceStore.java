package com.velnenor.getmore.client.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velnenor.getmore.client.network.Resource;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores named binary resources, each with a version blob. The name is the primary key, so a name
 * holds at most one row.
 */
public class ResourceStore {

    private final SQLiteOpenHelper openHelper;

    public ResourceStore(SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    /**
     * Queries the resource table for data associated with a key.
     * <p>For binary data, use {@link #getResourceData(String)} instead.
     *
     * @param name The reference key of the resource
     * @param tableColumns The columns to return
     * @return Cursor containing the requested data
     */
    public Cursor queryResource(String name, String[] tableColumns) {
        // The caller owns the returned cursor and must close it.
        SQLiteDatabase db = openHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("resource");
        return qb.query(
                db,
                tableColumns,
                "name=?",
                new String[] { name },
                null,
                null,
                null);
    }

    /**
     * Queries the database to ask which resources are available.
     *
     * @return Map from each resource name to its version as a byte array.
     */
    public Map getAllResources() {
        // Version blobs are returned as stored. An empty table gives an empty map.
        Map resources = new HashMap();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try (Cursor cursor = db.query("resource",
                new String[] { "name", "version" },
                null, null, null, null, null)) {
            int nameIx = cursor.getColumnIndexOrThrow("name");
            int versionIx = cursor.getColumnIndexOrThrow("version");
            while (cursor.moveToNext()) {
                resources.put(cursor.getString(nameIx), cursor.getBlob(versionIx));
            }
        }
        return resources;
    }

    void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS resource");
        // Recreating the table drops every stored resource.
        db.execSQL("CREATE TABLE resource(name TEXT PRIMARY KEY,version BLOB NOT NULL,data BLOB NOT NULL)");
    }

    /**
     * Inserts or updates a resource in the database; a null resource is ignored.
     *
     * @param resource a {@link Resource} containing resource version identifier and binary data.
     */
    public void saveResource(Resource resource) {
        if (resource != null) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", resource.name);
            values.put("version", resource.version);
            values.put("data", resource.data);

            // With CONFLICT_IGNORE an existing name makes the insert return -1, and the row is
            // then updated in place. A new name is inserted directly.
            if (db.insertWithOnConflict("resource", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                values.remove(resource.name);
                db.update("resource",
                        values,
                        "name=?",
                        new String[] { resource.name });
            }
        }
    }

    /**
     * Queries the resource table for the data associated with a certain name.
     *
     * @param name The reference key of the resource.
     * @return Byte array containing resource data, empty if none was found.
     */
    public byte[] getResourceData(String name) {
        try (Cursor c = queryResource(name, new String[] { "data" })) {
            // Returns the data of the first row. A missing resource gives an empty array, never
            // null.
            if (c != null && c.moveToFirst()) {
                int dataIx = c.getColumnIndexOrThrow("data");
                return c.getBlob(dataIx);
            }
        }
        return new byte[0];
    }

    /**
     * Deletes a resource. A null name is ignored.
     *
     * @param resourceName The name of the resource that should be deleted.
     */
    public void deleteResource(String resourceName) {
        // Deleting a name that is not stored changes nothing.
        if (resourceName != null) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.delete("resource",
                    "name=?",
                    new String[] { resourceName });
        }
    }
}
