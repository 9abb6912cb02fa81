/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): where and
 * which version of a package to get: the package, its version, download URL and MD5, and its
 * subpackages (all, and those still to install).
 */
package org.brivirel.distribution;

import org.brivirel.model.SubpackageInfo;
import org.json.JSONObject;

import java.util.List;

public class AppDistributionMeta {

    private final String mPackage;
    private final int mVersion;
    private final String mDownloadUrl;
    private String mMd5;
    private final List<SubpackageInfo> mSubpackages;
    private final List<SubpackageInfo> mNeedUpdateSubpackages;

    public AppDistributionMeta(String packageName, int version, String downloadUrl,
                               List<SubpackageInfo> subpackages, List<SubpackageInfo> needUpdateSubpackages) {
        mPackage = packageName;
        mVersion = version;
        mDownloadUrl = downloadUrl;
        mSubpackages = subpackages;
        mNeedUpdateSubpackages = needUpdateSubpackages;
    }

    /** A store entry (RpkPackage, RpkItemVo.VersionCode, RpkItemRecordVo.RpkUrl and RpkMd5). */
    public static AppDistributionMeta parse(JSONObject entry) {
        JSONObject item = entry.optJSONObject("RpkItemVo");
        JSONObject record = item.optJSONObject("RpkItemRecordVo");
        AppDistributionMeta meta = new AppDistributionMeta(entry.optString("RpkPackage"),
                item.optInt("VersionCode"), record.optString("RpkUrl"), null, null);
        meta.mMd5 = record.optString("RpkMd5");
        return meta;
    }

    /** The card server's data object (packageName, versionCode, downloadUrl, md5). */
    public static AppDistributionMeta parseFromZte(JSONObject data) {
        AppDistributionMeta meta = new AppDistributionMeta(data.optString("packageName"),
                data.optInt("versionCode"), data.optString("downloadUrl"), null, null);
        meta.mMd5 = data.optString("md5");
        return meta;
    }

    public String getPackage() {
        return mPackage;
    }

    public int getVersion() {
        return mVersion;
    }

    /** The package's URL; subpackages have none of their own here. */
    public String getDownloadUrl(String subpackageName) {
        return subpackageName == null || subpackageName.isEmpty() ? mDownloadUrl : null;
    }

    public String getMD5Code(String subpackageName) {
        return subpackageName == null || subpackageName.isEmpty() ? mMd5 : null;
    }

    public List<SubpackageInfo> getNeedUpdateSubpackages() {
        return mNeedUpdateSubpackages;
    }

    @Override
    public String toString() {
        return "AppDistributionMeta(" + mPackage + ", version=" + mVersion + ", url=" + mDownloadUrl + ")";
    }
}
