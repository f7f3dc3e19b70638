/*
 * Opens the app's single SQLite file and owns one object per table, each built with this helper as
 * its argument. SQLiteOpenHelper calls onConfigure on every open. It then calls onCreate for a new
 * file, or onUpgrade or onDowngrade when the stored version differs from 5. Creation and upgrade
 * steps are delegated to the table objects in a fixed order. Callers reach the tables through the
 * getters; the settings getter is package-private.
 */
package com.velnenor.getmore.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import com.velnenor.getmore.client.analytics.AppEvents;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Row cap for the dataplatform table, enforced after each insert.
     */
    static final int MAX_EVENT_ROWS = 600;

    private final MessageTable messageTable;
    private final HistoryTable historyTable;
    private final DataPlatformTable dataPlatformTable;
    private final PrefsDatabase settingsTable;
    private final ResourceStore resourceTable;
    private final UserStore userTable;
    private final Context context;

    public DatabaseHelper(Context context) {
        // Raising the schema version needs a matching step in onUpgrade.
        super(context, "getmore.db", null, 5);
        // Kept for onUpgrade, which passes it to the settings table's upgrade step.
        this.context = context;
        // The table objects exist before any database is opened, because SQLiteOpenHelper opens
        // the file lazily on the first get...Database call.
        dataPlatformTable = new DataPlatformTable(this);
        historyTable = new HistoryTable(this);
        messageTable = new MessageTable(this);
        settingsTable = new PrefsDatabase(this);
        resourceTable = new ResourceStore(this);
        userTable = new UserStore(this);
    }

    public DataPlatformTable getDataPlatformTable() {
        return dataPlatformTable;
    }

    public HistoryTable getHistoryTable() {
        return historyTable;
    }

    public MessageTable getMessageTable() {
        return messageTable;
    }

    PrefsDatabase getSettingsTable() {
        return settingsTable;
    }

    public ResourceStore getResourceTable() {
        return resourceTable;
    }

    public UserStore getUserTable() {
        return userTable;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Reads get the writable connection too. It fails with an exception instead of falling
        // back to read-only.
        SQLiteDatabase db = super.getWritableDatabase();
        // Either check failing means a caller never receives a connection it cannot write through.
        if (!db.isOpen()) {
            throw new SQLiteCantOpenDatabaseException("Failed to open database.");
        }
        if (db.isReadOnly()) {
            throw new SQLiteReadOnlyDatabaseException("Could not open the database in write mode.");
        }
        return db;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Foreign keys are set per connection, so this runs before onCreate and onUpgrade.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once for a new file inside SQLiteOpenHelper's transaction. If any step throws, the
        // version is not stored and creation is retried on the next open.
        dataPlatformTable.createTable(db);
        historyTable.createTable(db);
        messageTable.createTable(db);
        settingsTable.createTable(db);
        resourceTable.createTable(db);
        userTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: each one runs for every older version. The dataplatform table's
        // createTable drops the table first.
        if (oldVersion < 2) {
            dataPlatformTable.createTable(db);
        }
        if (oldVersion < 4) {
            messageTable.createTable(db);
        }
        // These two calls run for every old version and receive oldVersion so they can pick their
        // own steps. For example, from version 1 both createTable calls above have already run,
        // and from version 4 neither has.
        historyTable.upgrade(db, oldVersion);
        settingsTable.upgradeFrom(db, oldVersion, context);
        // Logged only after every step has returned, so a throw earlier skips the event.
        AppEvents.logDatabaseUpgrade(oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rebuilds the tables through onCreate rather than migrating back.
        onCreate(db);
        // As with upgrades, the event is logged only when onCreate returns without throwing.
        AppEvents.logDatabaseDowngrade(oldVersion, newVersion);
    }

}
