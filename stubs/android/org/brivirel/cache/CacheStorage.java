/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): the
 * installed apps with their AppInfo.
 */
package org.brivirel.cache;

import android.content.Context;

import org.brivirel.model.AppInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CacheStorage {

    private static CacheStorage sInstance;
    private final Map<String, Cache> mCaches = new LinkedHashMap<>();

    public static synchronized CacheStorage getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheStorage();
        }
        return sInstance;
    }

    /** The engine's part: an app installed at a version. */
    public synchronized void install(String packageName, int versionCode) {
        mCaches.put(packageName, new Cache(new AppInfo(packageName, versionCode)));
    }

    public synchronized List<Cache> availableCaches() {
        return new ArrayList<>(mCaches.values());
    }

    public synchronized Cache getCache(String packageName) {
        return mCaches.get(packageName);
    }
}
