package org.brivirel.mockup.app;

import org.brivirel.model.SubpackageInfo;

import java.io.File;
import java.util.List;

/**
 * A quick-app package the app holds: its rpk file and what its manifest.json says of it.
 */
public class AppItem {

    private final String mPackageName;
    private final int mVersion;
    private final File mFile;
    private final List<SubpackageInfo> mSubpackages;

    AppItem(String packageName, int version, File file, List<SubpackageInfo> subpackages) {
        mPackageName = packageName;
        mVersion = version;
        mFile = file;
        mSubpackages = subpackages;
    }

    public String getPackageName() {
        return mPackageName;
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
