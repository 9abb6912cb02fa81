/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): one
 * installed app.
 */
package org.brivirel.cache;

import org.brivirel.model.AppInfo;

public class Cache {

    private final AppInfo mAppInfo;

    public Cache(AppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public String getPackageName() {
        return mAppInfo.getPackage();
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }
}
