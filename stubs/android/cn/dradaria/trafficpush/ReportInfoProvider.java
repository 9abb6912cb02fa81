/*
 * Stand-in for the urgent-data provider of another app (content://cn.dradaria.trafficpush/reportinfo):
 * an in-memory SQLite table with the columns id and value (a JSON event as bytes); queries and
 * deletes apply their selection and arguments as SQLite does.
 */
package cn.dradaria.trafficpush;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ReportInfoProvider extends ContentProvider {

    public static final String AUTHORITY = "cn.dradaria.trafficpush";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE reportinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, value BLOB)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        return mDb.query("reportinfo", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("reportinfo", null, values));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("reportinfo", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
