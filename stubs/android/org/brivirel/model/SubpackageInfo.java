/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): a
 * subpackage of an app.
 */
package org.brivirel.model;

public class SubpackageInfo {

    private final String mName;

    public SubpackageInfo(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
