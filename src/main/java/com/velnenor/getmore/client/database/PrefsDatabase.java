package com.velnenor.getmore.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.app.xperiaservices.XperiaServicesHelper;
import com.velnenor.getmore.client.util.Logger;

public class PrefsDatabase {

    private final SQLiteOpenHelper openHelper;

    public PrefsDatabase(SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    /**
     * Returns the value of the first matching row, or null when the key is absent. The cursor is
     * closed on every path.
     */
    private String readPref(SQLiteDatabase db, String key) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("prefs");
        Cursor c = null;
        try {
            c = qb.query(db, null, "key=?", new String[] { key }, null, null, null);
            if (c.moveToNext()) {
                int valueIx = c.getColumnIndexOrThrow("value");
                return c.getString(valueIx);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Only the value "1" is rewritten to a specific origin, and any other stored value is left
     * alone. If the origin cannot be resolved, the "1" stays and reads as UNKNOWN_ORIGIN.
     */
    private void migrateUserConsent(SQLiteDatabase db, Context context) {
        String userConsent = readPref(db, "user-consent-personal-data");
        if (userConsent != null && userConsent.equals("1")) {
            ConsentEvent consentEvent = XperiaServicesHelper.resolveConsentState(context);
            UserEvents.logConsentState(consentEvent);
            switch (consentEvent) {
                case ACTIVATED_BY_PROPRIETARY:
                    writePref(db, "user-consent-personal-data",
                            ConsentOrigin.PROPRIETARY.toString());
                    break;
                case ACTIVATED_IN_XPERIA_SERVICES:
                    writePref(db, "user-consent-personal-data",
                            ConsentOrigin.XPERIA_SERVICES.toString());
                    break;
                case PROPRIETARY_USER_CONSENT_LOST:
                    writePref(db, "user-consent-personal-data",
                            ConsentOrigin.USER_CONSENT_LOST.toString());
                    break;
                default:
                    Logger.logError("XperiaServicesHelper.determineUserConsentOrigin failed!");
                    break;
            }
        }
    }

    /**
     * A null value deletes the row, which keeps the NOT NULL value column satisfied. Because key
     * is the primary key, the replace overwrites any existing row.
     */
    private void writePref(SQLiteDatabase db, String key, String value) {
        if (value != null) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            // A -1 result is turned into an exception. Inside putPrefs this aborts the whole batch
            // instead of leaving a silent gap.
            if (db.replaceOrThrow("prefs", null, values) == -1) {
                throw new SQLException("replaceOrThrow returned -1");
            }
        } else {
            db.delete("prefs", "key=?", new String[] { key });
        }
    }

    /**
     * Retrieves a value from the preferences, returning null if a value is not available.
     * <p>If reading a {@link Long}, use {@link AppSettings#readLong(PrefsDatabase, String)}
     * instead.
     *
     * @param key The preference key
     * @return null or String value
     * @see #putPref(String, String)
     */
    public String getPref(String key) {
        return readPref(openHelper.getReadableDatabase(), key);
    }

    /**
     * Drops every stored preference.
     */
    void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS prefs");
        db.execSQL("CREATE TABLE prefs(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
    }

    void upgradeFrom(SQLiteDatabase db, int oldVersion, Context context) {
        // The consent migration runs only for databases older than version 5, and it uses the db
        // handed in during the upgrade.
        if (oldVersion < 5) {
            migrateUserConsent(db, context);
        }
    }

    /**
     * Writes a preference to the database, or deletes it when the value is null.
     *
     * <pre>Example: putPref("pref-uri", uri.toString());</pre>
     *
     * @param key The key to store the pref in
     * @param value The value to write
     * @see #getPref(String)
     */
    public void putPref(String key, String value) {
        writePref(openHelper.getWritableDatabase(), key, value);
    }

    /**
     * Writes a batch of preferences to the database within a single transaction.
     *
     * <pre>Example:
     *     putPrefs(
     *          new String[] { "pref-uri", "pref-some-id" },
     *          new String[] { uri.toString(), someId }
     *     );</pre>
     *
     * @param keys All the keys to set a value for
     * @param values All the values to set
     * @see #putPref(String, String)
     */
    public void putPrefs(String[] keys, String[] values) {
        // Keys and values are paired by index, so the two arrays must have the same length.
        if (keys.length != values.length) {
            throw new IllegalArgumentException("Length mismatch!");
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < keys.length; ++i) {
                putPref(keys[i], values[i]);
            }
            // Without this mark, endTransaction rolls back. An exception from any single write
            // therefore discards the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
