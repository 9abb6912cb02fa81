/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): the
 * provider interface it calls.
 */
package org.brivirel.distribution;

import org.brivirel.cache.CacheException;

import java.io.InputStream;

public interface DistributionProvider {

    int fetch(AppDistributionMeta meta, String subpackageName, String targetFileName);

    InputStream fetch(AppDistributionMeta meta, String subpackageName) throws CacheException;

    boolean needUpdate(String packageName);

    boolean needSubpackageUpdate(String packageName, String subpackageName);

    int download(String packageName, int versionCode);

    AppDistributionMeta getAppDistributionMeta(String packageName, int versionCode) throws CacheException;

    PreviewInfo getPreviewInfo(String packageName) throws CacheException;

    ServerSettings getServerSettings(String packageName);
}
