/*
 * SQLite store with two tables. game holds event rows (name, value blob, time) queued for upload;
 * audit counts occurrences per event and account. getInstance keeps one helper per application
 * context. Callers must open before any table method and close afterwards, because every table
 * method uses mDb, which is null until the first open and after the last close. Upload queries
 * skip ids marked 1 in the "ds" preferences and turn each blob into JSON through
 * byteArrayToJsonObj.
 */
package com.dradaria.reyun.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.dradaria.reyun.sdk.AuditData;
import com.dradaria.reyun.sdk.QueryData;
import com.dradaria.reyun.sdk.ReYunSDKManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tracker's SQLite store: the events waiting for upload (game) and the audit counts of each
 * event and account (audit). open and close are counted, so callers on several threads share one
 * connection.
 */
public class ReYunDatabaseUtil extends SQLiteOpenHelper {

    /**
     * Keyed by the application context, so every Context of one app maps to the same helper.
     */
    private static final Map<Context, ReYunDatabaseUtil> sInstances = new WeakHashMap<>();
    private final Context mContext;
    private SQLiteDatabase mDb;
    /**
     * Count of open calls not yet matched by close; mDb is set only while this is above zero.
     */
    private int mOpenCount;

    private ReYunDatabaseUtil(Context context) {
        super(context, "reyun.db", null, 1);
        mContext = context;
    }

    /** One store for the application. */
    public static synchronized ReYunDatabaseUtil getInstance(Context context) {
        Context application = context.getApplicationContext();
        ReYunDatabaseUtil instance = sInstances.get(application);
        if (instance == null) {
            instance = new ReYunDatabaseUtil(application);
            sInstances.put(application, instance);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids follow insertion order, which the ORDER BY id query uses to return the
        // oldest rows first. audit's composite key allows one row per event and account pair.
        db.execSQL("CREATE TABLE game (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, value BLOB, time INTEGER)");
        db.execSQL("CREATE TABLE audit (event TEXT, account_id TEXT, count INTEGER, time INTEGER,"
                + " PRIMARY KEY (event, account_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void open() {
        // Only the first open creates the connection. For example, open, open, close leaves the
        // count at 1 and mDb still live.
        if (mOpenCount++ == 0) {
            mDb = getWritableDatabase();
        }
    }

    public synchronized void close() {
        // The > 0 guard stops an extra close from driving the count negative. Only the last close
        // shuts the database and clears mDb.
        if (mOpenCount > 0 && --mOpenCount == 0) {
            super.close();
            mDb = null;
        }
    }

    public synchronized void insertToGame(String eventName, byte[] value, long time) {
        ContentValues values = new ContentValues();
        values.put("event", eventName);
        values.put("value", value);
        values.put("time", time);
        mDb.insert("game", null, values);
    }

    public synchronized void deleteFromGameBefore(long time) {
        // The comparison is strict, so a row stamped exactly at time is kept.
        mDb.delete("game", "time < ?", new String[]{String.valueOf(time)});
    }

    public synchronized void deleteFromGameById(String id) {
        mDb.delete("game", "id = ?", new String[]{id});
    }

    public synchronized int queryDbCount() {
        try (Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM game", null)) {
            // An empty cursor reports 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * The oldest rows that are not being sent (status 1 in the tracker's "ds"), at most limit of
     * them (-1 for all). Their JSON goes to the server; for the hand-off, each row is also the
     * string that was stored (ISO-8859-1 when encrypted).
     */
    public synchronized QueryData queryDataFromGameWithLimit(int limit, boolean forHandOff) {
        ArrayList<String> ids = new ArrayList<>();
        JSONArray json = new JSONArray();
        List<String> data = new ArrayList<>();
        boolean encrypted = ReYunSDKManager.getInstance().getSdkIsEncrypt();
        SharedPreferences status = mContext.getSharedPreferences("ds", Context.MODE_PRIVATE);
        try (Cursor cursor = mDb.rawQuery("SELECT id, value FROM game ORDER BY id", null)) {
            // Stops at limit or at the last row, and skipped rows don't count toward limit. For
            // example, limit 2 with ids 1, 2, 3 and id 2 marked in ds returns ids 1 and 3.
            while ((limit < 0 || ids.size() < limit) && cursor.moveToNext()) {
                // ds is keyed by the row id as a string; a missing key reads as 0, so unmarked
                // rows are taken.
                if (status.getInt(cursor.getString(0), 0) == 1) {
                    continue;
                }
                byte[] value = cursor.getBlob(1);
                ids.add(cursor.getString(0));
                json.put(byteArrayToJsonObj(value));
                if (forHandOff) {
                    // ISO-8859-1 maps each byte to one char, so encrypted bytes survive the
                    // round-trip back to bytes; plain rows are UTF-8 text.
                    data.add(new String(value, encrypted ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
                }
            }
        }
        return new QueryData(ids, json, data);
    }

    public synchronized void insertOrUpdateAudit(String eventName, String accountId, long time) {
        // A null account is stored as the empty string, so all null-account calls share one row
        // per event.
        String account = accountId == null ? "" : accountId;
        String[] args = {eventName, account};
        ContentValues values = new ContentValues();
        values.put("time", time);
        // Runs as read-then-write inside this synchronized method. An existing row gets count + 1
        // and this call's time.
        try (Cursor cursor = mDb.rawQuery("SELECT count FROM audit WHERE event = ? AND account_id = ?", args)) {
            if (cursor.moveToFirst()) {
                values.put("count", cursor.getInt(0) + 1);
                mDb.update("audit", values, "event = ? AND account_id = ?", args);
                return;
            }
        }
        values.put("event", eventName);
        values.put("account_id", account);
        values.put("count", 1);
        // The first occurrence of a pair starts at count 1.
        mDb.insert("audit", null, values);
    }

    /**
     * The audit counts recorded up to the given time, one AuditData per account.
     */
    public synchronized List<AuditData> queryAuditAll(long time) {
        // LinkedHashMap keeps accounts in the order the cursor first yields them.
        Map<String, AuditData> byAccount = new LinkedHashMap<>();
        try (Cursor cursor = mDb.rawQuery("SELECT event, account_id, count FROM audit WHERE time <= ?",
                new String[]{String.valueOf(time)})) {
            while (cursor.moveToNext()) {
                String account = cursor.getString(1);
                AuditData data = byAccount.get(account);
                if (data == null) {
                    data = new AuditData();
                    data.mAccountId = account;
                    byAccount.put(account, data);
                }
                // Each event's count is put into the account's map as a string.
                data.map.put(cursor.getString(0), cursor.getString(2));
            }
        }
        return new ArrayList<>(byAccount.values());
    }

    public synchronized void washOldData(long time) {
        // Uses the same <= bound as queryAuditAll, so the same time removes the rows that query
        // would return.
        mDb.delete("audit", "time <= ?", new String[]{String.valueOf(time)});
    }

    /**
     * A stored row as JSON: the event itself, or, for an encrypted row, its bytes in Base64.
     */
    public JSONObject byteArrayToJsonObj(byte[] data) {
        try {
            // Plain rows are JSON text and parse directly; bytes that don't parse fall through to
            // the Base64 wrapper.
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            JSONObject wrapped = new JSONObject();
            try {
                // NO_WRAP keeps the Base64 on one line with no newlines.
                wrapped.put("aes", Base64.encodeToString(data, Base64.NO_WRAP));
            } catch (JSONException ignored) {
                // a string value is always accepted
            }
            return wrapped;
        }
    }
}
