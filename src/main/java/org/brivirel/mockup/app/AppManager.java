/*
 * Finds quick-app rpk files in the files folder, reads each manifest.json and caches an AppItem
 * per package name. getAllApps fills the cache on the first call or when the folder path changes,
 * and getApp, getSubpackageInfo and getPackageFile all go through it. Files added to an unchanged
 * folder are not seen until the cache is rebuilt. getPackageFile returns the rpk itself, or copies
 * a subpackage entry into a new temporary file in the cache folder on each call.
 */
package org.brivirel.mockup.app;

import android.content.Context;
import android.util.Log;

import org.brivirel.model.SubpackageInfo;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The quick-app packages the app itself holds: rpk files (zip archives with a manifest.json giving
 * package, name, versionCode and subpackages, each subpackage stored as "<name>.srpk") in the
 * folder APPS_FOLDER of the app's files.
 */
public class AppManager {

    private static final String TAG = "AppManager";
    public static final String APPS_FOLDER = "apps";

    private static Map<String, AppItem> sApps;
    private static File sFolder;

    /** Lists the rpk files of the folder once and caches what their manifests say. */
    public static synchronized List<AppItem> getAllApps(Context context) {
        File folder = new File(context.getFilesDir(), APPS_FOLDER);
        // Rebuilt only on the first call or when the files folder path differs; otherwise the
        // folder is not listed again.
        if (sApps == null || !folder.equals(sFolder)) {
            sApps = new HashMap<>();
            sFolder = folder;
            // listFiles returns null for a missing or unreadable folder, which is treated as
            // empty.
            File[] files = folder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                AppItem item = readApp(file);
                if (item != null) {
                    // If two files declare the same package, whichever is listed later replaces
                    // the other, and listing order is unspecified.
                    sApps.put(item.getPackageName(), item);
                }
            }
        }
        // Returns a copy, so callers can't change the cache.
        return new ArrayList<>(sApps.values());
    }

    private static AppItem readApp(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) {
                return null;
            }
            JSONObject manifest = new JSONObject(new String(readAll(zip.getInputStream(entry)), StandardCharsets.UTF_8));
            List<SubpackageInfo> subpackages = new ArrayList<>();
            // subpackages is optional; without it the list stays empty.
            JSONArray subs = manifest.optJSONArray("subpackages");
            for (int i = 0; subs != null && i < subs.length(); i++) {
                subpackages.add(new SubpackageInfo(subs.getJSONObject(i).getString("name")));
            }
            // package is required, and getString throws when it is absent, which leads to the
            // catch. A missing versionCode reads as 0.
            return new AppItem(manifest.getString("package"), manifest.optInt("versionCode"), file, subpackages);
        } catch (Exception e) {
            // Any failure, such as a file that isn't a zip, bad JSON or no package, skips the file
            // with a warning.
            Log.w(TAG, "not a quick-app package: " + file, e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Closes the stream it is given once it has been read.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    public static AppItem getApp(Context context, String packageName) {
        getAllApps(context);
        // Reads sApps under the same lock that guards its rebuild.
        synchronized (AppManager.class) {
            return sApps.get(packageName);
        }
    }

    public static List<SubpackageInfo> getSubpackageInfo(Context context, String packageName) {
        AppItem item = getApp(context, packageName);
        return item == null ? null : item.getSubpackages();
    }

    /**
     * The package's rpk file, or for a subpackage a temporary file holding it; null when there is
     * none.
     */
    public static File getPackageFile(Context context, String packageName, String subpackageName) {
        AppItem item = getApp(context, packageName);
        if (item == null) {
            return null;
        }
        // A null or empty subpackage name means the whole package.
        if (subpackageName == null || subpackageName.isEmpty()) {
            return item.getFile();
        }
        try (ZipFile zip = new ZipFile(item.getFile())) {
            ZipEntry entry = zip.getEntry(subpackageName + ".srpk");
            if (entry == null) {
                return null;
            }
            // createTempFile picks a new unique name on each call, so repeated calls leave several
            // copies in the cache folder.
            File temp = File.createTempFile(packageName + "-" + subpackageName, ".srpk", context.getCacheDir());
            try (InputStream in = zip.getInputStream(entry)) {
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // file.
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return temp;
        } catch (IOException e) {
            // Read or copy failures are logged and reported as null, the same as a missing entry.
            Log.w(TAG, "getPackageFile " + packageName + "/" + subpackageName, e);
            return null;
        }
    }
}
