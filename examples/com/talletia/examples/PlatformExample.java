/*
 * Drives the platform utilities under Robolectric against local HTTP and HTTPS servers. It fetches
 * update info, and only when that info has a download URL does it run the update with a progress
 * callback and read the activity the shadow application recorded as started. It then records a
 * running app and polls the app manager's SQLite database until that package's row appears, since
 * the write may finish after recordAppRunning returns. servers is shared with ProviderExample and
 * tolerates servers that are already bound.
 */
package com.talletia.examples;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.brivirel.ZteAppManager;
import org.brivirel.utils.ZteFeatureUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.BindException;

import stubs.StubServers;

/**
 * The caller's part of the platform utilities: checks for a platform update, runs it with a
 * progress listener, and records a running quick app. Uses the stand-in servers of the README's
 * command, or starts them here. README: mvn -q test -Dtest=PlatformExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformExample {

    public static void servers() throws Exception {
        try {
            StubServers.startHttp();
            StubServers.startHttps();
        } catch (BindException e) {
            System.out.println("using the stand-in servers already running");
        }
    }

    /** The row ZteAppManager keeps for the package, as "column=value" pairs, or null. */
    public static String storedApp(Context context, String packageName) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 s in all; null after that means the row never
        // appeared.
        for (int i = 0; i < 500; i++) {
            // Checked first so a read-only open is not tried on a database file that does not
            // exist yet.
            if (context.getDatabasePath(ZteAppManager.DATABASE).exists()) {
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(ZteAppManager.DATABASE).getPath(),
                        null, SQLiteDatabase.OPEN_READONLY);
                     Cursor c = db.rawQuery("SELECT * FROM apps WHERE package_name = ?", new String[]{packageName})) {
                    if (c.moveToFirst()) {
                        StringBuilder row = new StringBuilder();
                        for (int col = 0; col < c.getColumnCount(); col++) {
                            // Each column becomes "name=value " with a trailing space that trim
                            // removes; for example, a row with only package_name gives
                            // "package_name=com.example.weather".
                            row.append(c.getColumnName(col)).append('=').append(c.getString(col)).append(' ');
                        }
                        return row.toString().trim();
                    }
                } catch (SQLiteException e) {
                    // the table is still being created
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        servers();
        Context context = RuntimeEnvironment.getApplication();
        ZteFeatureUtils.PlatformUpdateInfo info = ZteFeatureUtils.getQuickPlatformUpdateInfo(context);
        System.out.println("update info: " + info + " notes=" + (info == null ? null : info.getReleaseNotes()));
        // Without a download URL there is nothing to install, so both runUpdatePlatform and the
        // started-activity check are skipped.
        if (info != null && info.getDownloadURL() != null) {
            boolean started = ZteFeatureUtils.runUpdatePlatform(context, info,
                    per -> System.out.println("progress " + per + "%"));
            // getNextStartedActivity returns null when nothing was started, which the print shows
            // as intent=null.
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("install started=" + started + " intent=" + intent);
        }
        ZteFeatureUtils.recordAppRunning(context, "com.example.weather");
        System.out.println("stored row: " + storedApp(context, "com.example.weather"));
    }
}
