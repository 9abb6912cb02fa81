/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): the
 * subpackages installed for each package and version.
 */
package org.brivirel.distribution;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledSubpackageManager {

    private static final InstalledSubpackageManager INSTANCE = new InstalledSubpackageManager();
    private final Map<String, List<String>> mInstalled = new HashMap<>();

    public static InstalledSubpackageManager getInstance() {
        return INSTANCE;
    }

    /** The engine's part: records an installed subpackage. */
    public synchronized void install(String packageName, int version, String subpackageName) {
        String key = packageName + "@" + version;
        if (!mInstalled.containsKey(key)) {
            mInstalled.put(key, new ArrayList<String>());
        }
        mInstalled.get(key).add(subpackageName);
    }

    public synchronized boolean checkInstalled(Context context, String packageName, String subpackageName, int version) {
        List<String> installed = mInstalled.get(packageName + "@" + version);
        return installed != null && installed.contains(subpackageName);
    }

    /** The installed subpackages, null when none is. */
    public synchronized List<String> queryInstallList(Context context, String packageName, int version) {
        List<String> installed = mInstalled.get(packageName + "@" + version);
        return installed == null ? null : new ArrayList<>(installed);
    }
}
