/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): an
 * installed app's package and version.
 */
package org.brivirel.model;

public class AppInfo {

    private final String mPackage;
    private final int mVersionCode;

    public AppInfo(String packageName, int versionCode) {
        mPackage = packageName;
        mVersionCode = versionCode;
    }

    public String getPackage() {
        return mPackage;
    }

    public int getVersionCode() {
        return mVersionCode;
    }
}
