/*
 * Supplies app packages and their update metadata to the distribution layer. It uses packages that
 * AppManager already has locally, and otherwise asks two remote HTTP endpoints. At construction a
 * background thread loads the local app list and queries the update server in batches, filling a
 * lock-guarded map of packages that have a newer version. needUpdate reads that map, and a
 * successful download removes the package from it. getAppDistributionMeta tries the card endpoint
 * first and records per package whether it answered; that flag later decides which version check
 * the batch query applies. Local files are copied or streamed directly, otherwise
 * fetchRpksFromServer downloads the file and verifies its MD5 before reporting success.
 */
package org.brivirel.mockup.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.brivirel.cache.Cache;
import org.brivirel.cache.CacheException;
import org.brivirel.cache.CacheStorage;
import org.brivirel.common.utils.FileUtils;
import org.brivirel.distribution.AppDistributionMeta;
import org.brivirel.distribution.DistributionProvider;
import org.brivirel.distribution.InstalledSubpackageManager;
import org.brivirel.distribution.PreviewInfo;
import org.brivirel.distribution.ServerSettings;
import org.brivirel.mockup.app.AppItem;
import org.brivirel.mockup.app.AppManager;
import org.brivirel.model.AppInfo;
import org.brivirel.model.SubpackageInfo;
import org.brivirel.runtime.HapEngine;
import org.brivirel.utils.ZteFeatureUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZteProviderImpl implements DistributionProvider {

    private static final String TAG = "ZteProviderImpl";

    /**
     * Base host for both the batch lookup and the single-package lookup, which post to the same
     * /FastApp/GetRpksByPackageName path.
     */
    private static final String NubiaUrl = "https://update.vendor.example";

    /**
     * JSON key holding the meta object in a card endpoint reply; a reply without it is rejected
     * with CacheException 301.
     */
    private static final String KEY_META = "data";

    /**
     * JSON key of the card endpoint's status; only the value 0 is accepted, and a missing key
     * reads as -1.
     */
    private static final String KEY_CODE = "code";

    /**
     * Holds the application context rather than the one passed in, so the provider does not keep a
     * shorter-lived context alive.
     */
    private Context mContext;

    /**
     * One client is shared by every request here; the 60 second read and write timeouts also bound
     * the rpk downloads in download().
     */
    private final OkHttpClient mOkHttpClient;

    /**
     * Update candidate for one package, built from one element of the server's "Data" array.
     * versionCode comes from RpkItemVo, while the URL, MD5 and minimum platform version come from
     * its nested RpkItemRecordVo.
     */
    public class PackageUpdateInfo {
        String appName;
        String identifier;
        String downloadUrl;
        String md5;
        int versionCode;
        int minPlatformVersion;

        PackageUpdateInfo(String appName, String identifier, String downloadUrl, String md5,
                          int versionCode, int minPlatformVersion) {
            this.appName = appName;
            this.identifier = identifier;
            this.downloadUrl = downloadUrl;
            this.md5 = md5;
            this.versionCode = versionCode;
            this.minPlatformVersion = minPlatformVersion;
        }
    }

    //存放配置缓存信息
    private final Object mCacheUpgradeInfoLock = new Object();
    /**
     * Keyed by package name and holding only packages that passed the local version checks. The
     * startup thread writes it while needUpdate readers and fetchRpksFromServer removals run on
     * other threads, so every access goes through mCacheUpgradeInfoLock.
     */
    private final HashMap<String, PackageUpdateInfo> mCacheUpgradeInfo;

    public ZteProviderImpl(Context context) {
        mContext = context.getApplicationContext();
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        mCacheUpgradeInfo = new HashMap<>();

        //cache package list
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both steps block on I/O, so they run off the constructing thread. Until they
                // finish the map is empty and needUpdate answers false for every package.
                AppManager.getAllApps(mContext);
                runCheckUpdateInfoFromServer();
            }
        });
        thread.start();
    }

    // 单次请求支持的最大包数。超过的话，需要将包名列表切分成若干份，进行多次查询
    private static final int MAX_PARM_PACKAGE_NUMBER = 50;

    /**
     * Splits all available caches into batches of MAX_PARM_PACKAGE_NUMBER and queries them one
     * after another on the calling thread. Results accumulate in mCacheUpgradeInfo; nothing
     * happens when there are no caches.
     */
    private void runCheckUpdateInfoFromServer() {
        List<Cache> checkCacheList = CacheStorage.getInstance(mContext).availableCaches();
        if (checkCacheList != null && checkCacheList.size() >= 1) {
            // Example: 120 caches give 120/50+1 = 3 batches, covering [0,50), [50,100) and
            // [100,120). With exactly 100 caches there are also 3, the last being [100,100), which
            // is empty and makes checkUpdateInfoOfPackages return at once.
            int num = checkCacheList.size() / MAX_PARM_PACKAGE_NUMBER + 1;
            List<List<Cache>> splitCheckCacheList = new ArrayList<>(num);
            for (int i = 0; i < num; ++i) {//切分包名列表
                int fr = i * MAX_PARM_PACKAGE_NUMBER;
                // The min() keeps the end index within the list size, so the last batch holds only
                // the remainder.
                int to = fr + Math.min(checkCacheList.size() - fr, MAX_PARM_PACKAGE_NUMBER);
                // Each batch is copied out of the subList view so it no longer depends on the
                // backing list.
                splitCheckCacheList.add(new ArrayList<>(checkCacheList.subList(fr, to)));
            }
            for (List<Cache> tmpCheckCacheList : splitCheckCacheList) {
                checkUpdateInfoOfPackages(tmpCheckCacheList);
            }
            // The lock is taken only to read the map for the summary log.
            synchronized (mCacheUpgradeInfoLock) {
                Log.d(TAG, "Total " + mCacheUpgradeInfo.size() + " package need update: " +
                        mCacheUpgradeInfo.keySet());
            }
        }
    }

    // 给定包名列表查询服务器，得到包列表中，可更新的那些包。
    private void checkUpdateInfoOfPackages(List<Cache> checkCacheList) {
        // Also reached by the empty trailing batch produced when the cache count is a multiple of
        // 50.
        if (checkCacheList == null || checkCacheList.size() == 0) {
            Log.d(TAG, "checkUpdateInfoOfPackages checkCacheList=null or mCacheUpgradeInfo.size()=0");
            return;
        }
        // The request body is one form field, packageNames, whose value is a JSON array of
        // {"PackageName": name} objects.
        JSONArray packagelist = new JSONArray();
        for (int i = 0; i < checkCacheList.size(); i++) {
            JSONObject oPackageName = new JSONObject();
            try {
                oPackageName.put("PackageName", checkCacheList.get(i).getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packagelist.put(oPackageName);
        }
        FormBody body = new FormBody.Builder()
                .add("packageNames", packagelist.toString())
                .build();

        String url = NubiaUrl + "/FastApp/GetRpksByPackageName";
        Request request = new Request.Builder().url(url).post(body).build();

        try {
            // Blocking call; here it runs on the startup thread created in the constructor.
            Response resp = mOkHttpClient.newCall(request).execute();
            String respStr = resp.body().string();
            if (respStr != null) {
                JSONObject root = new JSONObject(respStr);
                int code = root.getInt("StateCode");
                // A StateCode other than 1 is treated as failure: the response is closed and the
                // map is left unchanged for this batch.
                if (code != 1) {
                    Log.w(TAG, "Get quick app update info fail, result StateCode=" + code);
                    if (resp != null) {
                        try {
                            resp.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                JSONArray jPackages = root.getJSONArray("Data");
                for (int i = 0; i < jPackages.length(); i++) {
                    JSONObject jApp = jPackages.getJSONObject(i);
                    String appName = jApp.optString("RpkName");
                    String identifier = jApp.optString("RpkPackage");
                    // getJSONObject throws if RpkItemVo is absent, and only the outer catch
                    // handles it, so the remaining entries of this batch are not processed.
                    JSONObject jRpkItemVo = jApp.getJSONObject("RpkItemVo");
                    int versionCode = jRpkItemVo.optInt("VersionCode");

                    JSONObject jRpkItemRecordVo = jRpkItemVo.optJSONObject("RpkItemRecordVo");
                    // Entries without a record carry no download URL or MD5 and are skipped.
                    if (jRpkItemRecordVo == null) {
                        continue;
                    }
                    String downloadUrl = jRpkItemRecordVo.optString("RpkUrl");
                    String md5 = jRpkItemRecordVo.optString("RpkMd5");
                    int minPlatformVersion = jRpkItemRecordVo.optInt("MinPlatformVersion");
                    PackageUpdateInfo updateInfo = new PackageUpdateInfo(appName, identifier,
                            downloadUrl, md5, versionCode, minPlatformVersion);

                    // 对于服务器认为可更新的包，这里需要再与本地版本进行比较，以便过滤
                    AppInfo localAppInfo = CacheStorage.getInstance(mContext).getCache(updateInfo.identifier).getAppInfo();

                    boolean needAdd = false;
                    // Branch order, for a local version 12: a set card flag means only the card
                    // version is compared. Without the flag, a server version of 12 is skipped as
                    // latest. Version 13 with minPlatformVersion 1200 is skipped as above 1100,
                    // and version 13 with 1000 is added.
                    if (getDownloadInfoCardFlag(updateInfo.identifier)) {
                        // 如果该包最近一次请求的是快应用卡片，则请求快应用卡片更新信息，并与本地版本比较
                        AppDistributionMeta tmpCardMeta = null;
                        try {
                            // This costs one extra request per flagged package. A failure leaves
                            // tmpCardMeta null, so the package is not added.
                            tmpCardMeta = getCardDistributionMetaFromServer(updateInfo.identifier);
                        } catch (Exception e) {
                            Log.d(TAG, "checkUpdateInfoOfPackages: check card update faild; " + e);
                        }
                        Log.d(TAG, updateInfo.identifier + "---tmpCardMeta.getVersion()="
                                + (tmpCardMeta != null ? tmpCardMeta.getVersion() : "null")
                                + "; appInfo.getVersionCode()=" + localAppInfo.getVersionCode());
                        if (tmpCardMeta != null && tmpCardMeta.getVersion() > localAppInfo.getVersionCode()) {
                            needAdd = true;
                        }
                    } else if (updateInfo.versionCode <= localAppInfo.getVersionCode()) {
                        Log.d(TAG, updateInfo.appName + "(" + updateInfo.identifier + ") version=" + updateInfo.versionCode + " is latest, no need update");
                    } else if (updateInfo.minPlatformVersion > 1100) {
                        Log.d(TAG, updateInfo.appName + "(" + updateInfo.identifier + ") require platform(" + updateInfo.minPlatformVersion + ") Over built-in version(1100");
                    } else {// 包存在可更新版本
                        needAdd = true;
                    }
                    if (needAdd) {
                        // A later entry with the same identifier replaces the earlier one.
                        synchronized (mCacheUpgradeInfoLock) {
                            mCacheUpgradeInfo.put(updateInfo.identifier, updateInfo);
                        }
                    }
                }
            }
            // Closes the response on the normal path, including when the body string was null.
            if (resp != null) {
                try {
                    resp.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Network, JSON and runtime errors all end here; entries already put into the map by
            // this batch stay there.
            Log.e(TAG, "Get quick app update info fail,", e);
        }
    }

    // 记录该包最近一次获取的是否为快应用卡片的更新信息
    private void saveDownloadInfoCardFlag(String packageName, boolean isCard) {
        // The flag is stored in the package's own shared preferences under its package name.
        // apply() writes asynchronously.
        HapEngine.getInstance(packageName).getApplicationContext().getSharedPreference()
                .edit().putBoolean(packageName, isCard).apply();
    }

    /**
     * Defaults to false for packages never seen by getAppDistributionMeta, so they take the
     * regular version comparison.
     */
    private boolean getDownloadInfoCardFlag(String packageName) {
        return HapEngine.getInstance(packageName).getApplicationContext().getSharedPreference()
                .getBoolean(packageName, false);
    }

    /**
     * Uses the local package file when AppManager has one and copies it to targetFileName,
     * returning 0 on success and 301 if the copy fails. Without a local file it falls back to
     * fetchRpksFromServer, which uses the same 0/301 codes.
     */
    @Override
    public int fetch(AppDistributionMeta meta, String subpackageName, String targetFileName) {

        //获取本地文件
        File srcFile = fetchPackageFile(meta.getPackage(), subpackageName);
        if (srcFile == null) {
            //从网络获取文件
            return fetchRpksFromServer(meta, subpackageName, targetFileName);
        }

        boolean result = FileUtils.copyFile(srcFile, new File(targetFileName));
        // The source file is deleted after copying only when a subpackage name was given;
        // whole-package files are kept.
        if (!TextUtils.isEmpty(subpackageName)) {
            srcFile.delete();
        }

        return result ? 0 : 301;
    }

    /**
     * Streaming variant that looks only at local files. It returns null when none exists, and it
     * makes no network request.
     */
    @Override
    public InputStream fetch(AppDistributionMeta meta, String subpackageName)
        throws CacheException {
        File srcFile = fetchPackageFile(meta.getPackage(), subpackageName);
        if (srcFile != null) {

            try {
                // The anonymous subclass deletes a subpackage source file on close, so callers
                // must close the stream for that cleanup to happen.
                return new FileInputStream(srcFile) {
                    @Override
                    public void close() throws IOException {
                        if (!TextUtils.isEmpty(subpackageName)) {
                            srcFile.delete();
                        }
                        super.close();
                    }
                };
            } catch (FileNotFoundException e) {
                // The file vanished between lookup and opening; this is reported as CacheException
                // code 100.
                throw new CacheException(100, "rpk not found");
            }
        }
        return null;
    }

    /**
     * Returns null when AppManager does not know the package; otherwise it returns whatever
     * AppManager gives for that package and subpackage.
     */
    private File fetchPackageFile(String packageName, String subpackageName) {
        Log.d(TAG, "fetchPackage packageName=" + packageName + ", subpackageName=" + subpackageName);
        AppItem appItem = AppManager.getApp(mContext, packageName);
        if (appItem != null) {
            return AppManager.getPackageFile(mContext, packageName, subpackageName);
        }
        return null;
    }

    /**
     * Only packages known to AppManager can need an update. The answer comes from the map filled
     * by the startup check, not from a new request.
     */
    @Override
    public boolean needUpdate(String packageName) {
        AppItem appItem = AppManager.getApp(mContext, packageName);
        if (appItem != null) {
            return isNeedUpdatePackage(packageName);
        } else {
            return false;
        }
    }

    /**
     * Being in the map is the whole test; entries leave it only after a successful
     * fetchRpksFromServer.
     */
    private boolean isNeedUpdatePackage(String packageName) {
        synchronized (mCacheUpgradeInfoLock) {
            PackageUpdateInfo updateInfo = mCacheUpgradeInfo.get(packageName);
            if (updateInfo != null) {
                Log.d(TAG, "isNeedUpdatePackage: " + updateInfo.appName +"("+updateInfo.identifier+")" +"  need update");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A subpackage needs an update when it is not recorded as installed for the app's current
     * local version.
     */
    @Override
    public boolean needSubpackageUpdate(String packageName, String subpackageName) {
        AppItem appItem = AppManager.getApp(mContext, packageName);
        if (appItem != null) {
            return !InstalledSubpackageManager.getInstance()
                    .checkInstalled(mContext, packageName, subpackageName, appItem.getVersion());
        } else {
            return false;
        }
    }

    @Override
    public int download(String packageName, int versionCode) {
        return 0;
    }

    /**
     * Resolution order: the card endpoint first, then local data when no update is pending, then
     * the regular server lookup. Card failures are only printed, so the method falls through to
     * the other paths.
     */
    @Override
    public AppDistributionMeta getAppDistributionMeta(String packageName, int versionCode) throws CacheException {
        Log.d(TAG, "ZteProviderImpl getAppDistributionMeta: packageName=" + packageName + "; versionCode=" + versionCode);
        AppDistributionMeta distribution;

        //请求快应用卡片更新方式
        distribution = null;
        try {
            distribution = getCardDistributionMetaFromServer(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (distribution != null) {
            // The flag is rewritten on every call, so the startup check follows whichever path
            // answered most recently for this package.
            saveDownloadInfoCardFlag(packageName, true);
            return distribution;
        }
        saveDownloadInfoCardFlag(packageName, false);

        //走普通快应用更新方式
        AppItem appItem = AppManager.getApp(mContext, packageName);
        if (appItem != null) {
            int version = appItem.getVersion();
            // needDownList gets the subpackages not installed for the current version. A null
            // installed list puts all of them in, and an empty or missing subpackage list leaves
            // it empty.
            List<SubpackageInfo> infoList = AppManager.getSubpackageInfo(mContext, packageName);
            List<SubpackageInfo> needDownList = new ArrayList<>();
            if (infoList == null || infoList.isEmpty()) {
            } else {
                List<String> installedSubPackageList = InstalledSubpackageManager.getInstance()
                        .queryInstallList(mContext, packageName, appItem.getVersion());
                if (installedSubPackageList == null) {
                    needDownList.addAll(infoList);
                } else {
                    for (SubpackageInfo subpackageInfo : infoList) {
                        if (!installedSubPackageList.contains(subpackageInfo.getName())) {
                            needDownList.add(subpackageInfo);
                        }
                    }
                }
            }

            if (!isNeedUpdatePackage(packageName)) {
                // 如果本地已有包，并且该包无需更新，就无需发起网络请求在服务器查询该包的信息了。使用本地的包信息即可。由于本地已缓存了该包的全部信息，所以就不需要再去服务器查询了
                distribution = new AppDistributionMeta(packageName, version, null, infoList, needDownList);
            }
        }

        // Reached when the app is not local or has a pending update; the server lookup may throw
        // CacheException.
        if (distribution == null) {
            distribution = getAppDistributionMetaFromServer(packageName);
        }

        return distribution;
    }

    /**
     * 通过 快应用卡片更新方式 查询更新包信息列表
     */
    private AppDistributionMeta getCardDistributionMetaFromServer(String packageName) throws CacheException {
        // An empty name yields null, which callers treat as the card path not answering.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        AppDistributionMeta meta;

        //查询最新卡片信息
        String releaseUrl = "https://card.vendor.example/quickapp/api/card/search/package?packageName=";
        releaseUrl += packageName;
        Request request = new Request.Builder()
                .url(releaseUrl)
                .build();

        Response response;
        String data;
        try {
            response = mOkHttpClient.newCall(request).execute();
            // Failure mapping: a non-successful HTTP status gives 300, an empty body 301, a code
            // other than 0 or a missing meta 301, and IO or JSON errors 300.
            if (!response.isSuccessful()) {
                response.close();
                throw new CacheException(300, "no rpk resource");
            }
            data = response.body().string();
            if (TextUtils.isEmpty(data)) {
                throw new CacheException(301, "server return null");
            }

            JSONObject resp = new JSONObject(data);
            if (TextUtils.isEmpty(data)) {
                throw new CacheException(301, "no meta resource exist");
            }

            int code = resp.optInt(KEY_CODE, -1);
            if (code != 0) {
                throw new CacheException(301, "server return error");

            } else {
                JSONObject metaObj = resp.optJSONObject(KEY_META);
                if (metaObj == null) {
                    throw new CacheException(301, "no meta resource exist");

                }
                // Only a reply with code 0 and a meta object reaches parsing; the parsed meta is
                // returned as is.
                meta = AppDistributionMeta.parseFromZte(metaObj);
            }

        } catch (IOException e) {
            Log.e(TAG, "getCardDistributionMetaFromServer: e", e);
            throw new CacheException(300, e.getMessage());

        } catch (JSONException e) {
            Log.e(TAG, "getCardDistributionMetaFromServer: e", e);
            throw new CacheException(300, e.getMessage());
        }
        Log.e(TAG, "getCardDistributionMetaFromServer: meta =" + meta);
        return meta;
    }

    /**
     * Single-package form of the batch query, using the same endpoint and body shape with one
     * entry, and reading the first element of "Data". It returns null for a null name and throws
     * CacheException in the other failure cases.
     */
    private AppDistributionMeta getAppDistributionMetaFromServer(String packageName) throws CacheException {
        if (packageName == null) {
            return null;
        }
        AppDistributionMeta meta;

        JSONArray packagelist = new JSONArray();
        JSONObject packageObject = new JSONObject();
        try {
            packageObject.put("PackageName", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        packagelist.put(packageObject);
        FormBody body = new FormBody.Builder()
                .add("packageNames", packagelist.toString())
                .build();

        //查询当前包对应的更新包信息
        String releaseUrl = NubiaUrl + "/FastApp/GetRpksByPackageName";
        Request request = new Request.Builder()
                .url(releaseUrl)
                .post(body)
                .build();

        try {
            Response response = mOkHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new CacheException(300, "request failde");

            }

            String respStr = response.body().string();
            Log.d(TAG, "getAppDistributionMetaFromServer: respStr=" + respStr);
            if (TextUtils.isEmpty(respStr)) {
                throw new CacheException(301, "server return null");
            }

            JSONObject resp = new JSONObject(respStr);
            int code = resp.optInt("StateCode", -1);
            if (code != 1) {
                throw new CacheException(301, "server return error");

            } else {
                // An empty "Data" array makes getJSONObject(0) throw JSONException, which surfaces
                // as CacheException 300.
                JSONArray jPackages = resp.getJSONArray("Data");
                JSONObject metaObj = jPackages.getJSONObject(0);
                if (metaObj == null) {
                    throw new CacheException(301, "metaObj==null; no meta resource exist");
                }
                meta = AppDistributionMeta.parse(metaObj);
                Log.d(TAG, "getAppDistributionMetaFromServer: meta=" + meta);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getAppDistributionMetaFromServer: e=", e);
            throw new CacheException(300, e.getMessage());
        }
        Log.e(TAG, "getAppDistributionMetaFromServer: meta=" + meta);
        return meta;
    }

    /**
     * 从 下载远端rpk 并校验
     *
     * @param meta
     * @param subpackageName
     * @param targetFileName 完整，包括存储路径 + 文件名+文件后缀
     * @return 0-成功 301-失败
     */
    public int fetchRpksFromServer(AppDistributionMeta meta, String subpackageName, final String targetFileName) {

        // Without meta there is no URL or MD5 to use, so the method reports failure with 301.
        if (meta == null) {
            return 301;
        }

        String packageName = meta.getPackage();

        // Both the URL and the expected MD5 are chosen per subpackage by the meta.
        String url = meta.getDownloadUrl(subpackageName);
        final String md5 = meta.getMD5Code(subpackageName);

        Log.d(TAG, "fetchRpksFromServer: url =" + url);
        Log.d(TAG, "fetchRpksFromServer: md5 =" + md5);


        try {
            // A verified download removes the package from the pending map. needUpdate then
            // answers false, and getAppDistributionMeta can use the local path.
            if (download(url, md5, targetFileName)) {
                synchronized (mCacheUpgradeInfoLock) {
                    mCacheUpgradeInfo.remove(packageName);
                }
                return 0;
            }
            return 301;
        } catch (Exception e) {
            // Exceptions are logged and turned into 301, the same result as a failed MD5 check.
            Log.e(TAG, "fetchRpksFromServer:" + packageName + " info excepted, ,\n exception=", e);
        }
        return 301;
    }

    @Override
    public PreviewInfo getPreviewInfo(String s) throws CacheException {
        return null;
    }

    @Override
    public ServerSettings getServerSettings(String s) {
        return null;
    }

    /**
     * Streams the response body to targetFileName while hashing it, and returns true only if the
     * hex digest matches expMd5 ignoring case. Any exception gives false, and the file is left as
     * written even when the hash does not match.
     */
    private boolean download(String url, String expMd5, String targetFileName) {
        boolean result = false;
        // The Range header bytes=0- asks for the body from its first byte to the end.
        try (Response response = mOkHttpClient.newCall(new Request.Builder()
                    .url(url)
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Accept-Ranges", "bytes")
                    .addHeader("Range", "bytes=0-")
                    .build()).execute();
             InputStream is = response.body().byteStream();
             FileOutputStream fos = new FileOutputStream(new File(targetFileName))) {
            byte[] buffer = new byte[4096];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int count;
            // Each chunk is written and hashed in the same pass, so the digest covers exactly the
            // bytes that went to the file, with no second read.
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
                digest.update(buffer, 0, count);
            }
            fos.flush();
            is.close();
            fos.close();
            response.close();
            byte[] byteArray = digest.digest();
            String calMd5 = ZteFeatureUtils.byteToHexString(byteArray);
            boolean isMd5Valid = true;
            // A null expMd5 never equals the computed hash, so the download counts as invalid.
            if (!calMd5.equalsIgnoreCase(expMd5)) {
                isMd5Valid = false;
                Log.w(TAG, "MD5 invalid:, serverMD5=" + expMd5 + ", calMd5=" + calMd5);
            }
            if (isMd5Valid) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


}
