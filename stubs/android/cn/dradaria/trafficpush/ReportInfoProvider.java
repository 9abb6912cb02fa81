/*
 * Stand-in for the urgent-data provider of another app (content://cn.dradaria.trafficpush/reportinfo):
 * rows with the columns id and value (a JSON event as bytes), deleted by id.
 */
package cn.dradaria.trafficpush;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReportInfoProvider extends ContentProvider {

    public static final String AUTHORITY = "cn.dradaria.trafficpush";

    private final Map<Integer, byte[]> mRows = new TreeMap<>();
    private int mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "value"});
        for (Map.Entry<Integer, byte[]> row : mRows.entrySet()) {
            cursor.addRow(new Object[]{row.getKey(), row.getValue()});
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int id = mNextId++;
        mRows.put(id, values.getAsByteArray("value"));
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    /** Deletes the rows whose ids are among the selection's arguments. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> ids = Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs);
        int before = mRows.size();
        mRows.keySet().removeIf(id -> ids.contains(String.valueOf(id)));
        return before - mRows.size();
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
