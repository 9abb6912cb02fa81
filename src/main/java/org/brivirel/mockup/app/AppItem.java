package org.brivirel.mockup.app;

import org.brivirel.model.SubpackageInfo;

import java.io.File;
import java.util.List;

/**
 * A quick-app package the app holds: its rpk file and what its manifest.json says.
 */
public class AppItem {

    private final String mPackageName;
    private final String mName;
    private final int mVersion;
    private final File mFile;
    private final List<SubpackageInfo> mSubpackages;

    AppItem(String packageName, String name, int version, File file, List<SubpackageInfo> subpackages) {
        mPackageName = packageName;
        mName = name;
        mVersion = version;
        mFile = file;
        mSubpackages = subpackages;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getName() {
        return mName;
    }

    public int getVersion() {
        return mVersion;
    }

    File getFile() {
        return mFile;
    }

    List<SubpackageInfo> getSubpackages() {
        return mSubpackages;
    }
}
