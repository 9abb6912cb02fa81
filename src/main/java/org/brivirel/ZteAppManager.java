/*
 * Records each quick app that has run in the apps table of DATABASE, one row per package name.
 * insert builds a fresh helper on every call, writes with CONFLICT_REPLACE and closes the helper
 * in finally. It is synchronized on the class, so concurrent inserts run one at a time.
 */
package org.brivirel;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps a record of each quick app that has run: one row a package, a later insert for the same
 * package replacing it.
 */
public class ZteAppManager {

    public static final String DATABASE = "zte_apps.db";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The package_name primary key is what makes a second insert of the same package
            // replace the earlier row.
            db.execSQL("CREATE TABLE apps (package_name TEXT PRIMARY KEY, name TEXT, app_id TEXT,"
                    + " icon_url TEXT, version_code TEXT, description TEXT, simple_description TEXT,"
                    + " run_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static synchronized void insert(Context context, String name, String appId, String iconUrl,
                                           String packageName, String versionCode, String desc,
                                           String simpleDesc) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("name", name);
        values.put("app_id", appId);
        values.put("icon_url", iconUrl);
        values.put("version_code", versionCode);
        values.put("description", desc);
        values.put("simple_description", simpleDesc);
        // Wall-clock milliseconds of this insert, so a replaced row carries the latest run.
        values.put("run_time", System.currentTimeMillis());
        // Uses the application context, so the helper does not hold on to the caller's context.
        Helper helper = new Helper(context.getApplicationContext());
        try {
            helper.getWritableDatabase().insertWithOnConflict("apps", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            // Runs even when the insert throws, so no connection is left open.
            helper.close();
        }
    }
}
