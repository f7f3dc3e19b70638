package com.velnenor.gtm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Tag Manager helper's own database, opened on platforms that have the services.
 */
class DbHelper extends SQLiteOpenHelper {
    DbHelper(Context context) {
        super(context, "gtm.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
