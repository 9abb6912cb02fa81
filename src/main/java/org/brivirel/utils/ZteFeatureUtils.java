/*
 * Checks an upgrade server for a newer build of the running app, downloads the apk while checking
 * its MD5, and opens the system installer; it also holds device, network and hashing helpers and a
 * call that records app usage. getQuickPlatformUpdateInfo drives the query:
 * queryQuickPlatformUpdateInfo sends device details and an MD5 token as headers, posts the body
 * from genQuickPlatformQueryMessage, and returns raw JSON that is parsed into a
 * PlatformUpdateInfo. runUpdatePlatform then calls formDestPlatformFilePath,
 * downloadPlatformApkFile and startInstallApk in that order, and installs only after the checksum
 * matches. Every static field is a constant, so the methods share no mutable state. The network
 * methods run on the calling thread, except recordAppRunning, which starts its own thread.
 */
package org.brivirel.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.brivirel.ZteAppManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only utility; the nested PlatformUpdateInfo carries one update entry from the query step
 * to the download and install steps.
 */
public class ZteFeatureUtils {
    private static final String TAG = "ZteFeatureUtils";

    /**
     * Endpoint that queryQuickPlatformUpdateInfo POSTs to; getQuickPlatformUpdateInfo expects a
     * result object with resultCode and, for code 1, a data array.
     */
    private static final String UPGRADE_REST_API = "https://update.example/AppUpgradeServer/api/singleUpdate";
    private static final String TEST_UPGRADE_REST_API = "https://update-test.example/AppUpgradeServer/api/singleUpdate";
    /**
     * Receives a whole-number percent from downloadPlatformApkFile on the downloading thread after
     * each chunk, and only when the expected size is known.
     */
    public interface UpdateProgressListener{
        public void onProgressUpdated(int per);
    }

    /**
     * Holds one update entry as the strings the server sent; for a resultCode 0 response only the
     * release notes field is set, and it holds the server message.
     */
    public static class PlatformUpdateInfo implements Parcelable {
        // FOR QuickApp-Engine query-update
        private String mDownloadURL;
        private String mApkMD5;
        private String mApkSize;
        private String mPkgName;
        private String mVersion;
        private String mVersionCode;
        private String mReleaseNotes;


        public PlatformUpdateInfo() {

        }

        /**
         * Reads fields in the same order that writeToParcel writes them; changing one order
         * without the other mixes up the fields when unparceling.
         */
        protected PlatformUpdateInfo(Parcel in) {
            mDownloadURL = in.readString();
            mApkMD5 = in.readString();
            mApkSize = in.readString();
            mPkgName = in.readString();
            mVersion = in.readString();
            mVersionCode = in.readString();
            mReleaseNotes = in.readString();
        }

        public static final Creator<PlatformUpdateInfo> CREATOR = new Creator<PlatformUpdateInfo>() {
            @Override
            public PlatformUpdateInfo createFromParcel(Parcel in) {
                return new PlatformUpdateInfo(in);
            }

            @Override
            public PlatformUpdateInfo[] newArray(int size) {
                return new PlatformUpdateInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(mDownloadURL);
            parcel.writeString(mApkMD5);
            parcel.writeString(mApkSize);
            parcel.writeString(mPkgName);
            parcel.writeString(mVersion);
            parcel.writeString(mVersionCode);
            parcel.writeString(mReleaseNotes);
        }

        public String getDownloadURL() {
            return mDownloadURL;
        }

        public void setDownloadURL(String downloadURL) {
            mDownloadURL = downloadURL;
        }

        public String getApkMD5() {
            return mApkMD5;
        }

        public void setApkMD5(String apkMD5) {
            mApkMD5 = apkMD5;
        }

        public String getApkSize() {
            return mApkSize;
        }

        /**
         * Parses the size string as an int and returns 0 when it is null, non-numeric or beyond
         * int range, e.g. "4096" gives 4096 and "4.1MB" gives 0; downloadPlatformApkFile treats 0
         * as unknown and skips progress.
         */
        public int getApkSizeValue() {
            int size =0;
            try{
                size = Integer.valueOf(mApkSize);
            } catch (NumberFormatException e){
            }
            return size;
        }

        public void setApkSize(String apkSize) {
            mApkSize = apkSize;
        }

        public String getPkgName() {
            return mPkgName;
        }

        public void setPkgName(String pkgName) {
            mPkgName = pkgName;
        }

        public String getVersion() {
            return mVersion;
        }

        public void setVersion(String version) {
            mVersion = version;
        }

        public String getVersionCode() {
            return mVersionCode;
        }

        public void setVersionCode(String versionCode) {
            mVersionCode = versionCode;
        }

        public String getReleaseNotes() {
            return mReleaseNotes;
        }

        public void setReleaseNotes(String releaseNotes) {
            mReleaseNotes = releaseNotes;
        }

        @Override
        public String toString() {
            return "PlatformUpdateInfo(pkgName="+mPkgName+", version="+mVersion+", VersionCode="+mVersionCode+", Size="+mApkSize+")";
        }
    }



    /**
     * Queries the upgrade server for a newer engine apk.
     * @param context
     * @return the newer apk info, an info holding only the server message if already newest, or null
     */
    public static PlatformUpdateInfo getQuickPlatformUpdateInfo(Context context) {

        PlatformUpdateInfo info = null;
        String json = null;
        try {
            json = queryQuickPlatformUpdateInfo(context);
            Log.d(TAG, "Update response: " + json);
            if (json != null) {
                JSONObject job = new JSONObject(json);
                JSONObject result = job.getJSONObject("result");
                // Integer.valueOf on a non-numeric resultCode throws NumberFormatException, which
                // neither catch below handles, so it reaches the caller.
                int resultCode = Integer.valueOf(result.getString("resultCode"));
                if (resultCode == 1) {
                    // returned newest info
                    String pkg = context.getApplicationContext().getPackageName();
                    // The installed versionCode is the floor: only entries for this same package
                    // with a strictly higher code qualify.
                    PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
                    int currentCode = pi.versionCode;
                    int targetCode = currentCode;
                    JSONArray dataArray = job.getJSONArray("data");
                    int targetPos = -1;
                    // Keeps the highest qualifying code, e.g. installed 100 with entries 105, 103
                    // and 100 selects the 105 entry; on equal codes the first one seen wins
                    // because the comparison is strict.
                    for (int i=0;i<dataArray.length();i++){
                        JSONObject theItem = dataArray.getJSONObject(i);
                        String itemPkg = theItem.getString("pkgName");
                        if (pkg.equals(itemPkg)){
                            int itemCode = Integer.valueOf(theItem.getString("versionCode"));
                            if (itemCode > targetCode){
                                targetCode = itemCode;
                                targetPos = i;
                            }
                        }
                    }
                    // targetPos stays -1 when nothing beats the installed version, so the method
                    // returns null rather than an empty info.
                    if (targetPos >=0){
                        //valid update info
                        JSONObject infoData = dataArray.getJSONObject(targetPos);
                        info = new PlatformUpdateInfo();
                        // getString throws JSONException when any of these keys is missing, and
                        // the catch below turns that into a null result.
                        info.setDownloadURL(infoData.getString("downloadURL"));
                        info.setApkMD5(infoData.getString("apkMD5"));
                        info.setApkSize(infoData.getString("apkSize"));
                        info.setPkgName(infoData.getString("pkgName"));
                        info.setVersion(infoData.getString("version"));
                        info.setVersionCode(infoData.getString("versionCode"));
                        info.setReleaseNotes(infoData.getString("releaseNotes"));
                        Log.d(TAG, "Get platform update info =" + info);
                    } else {
                        Log.e(TAG, "Not found newer apk, response data="+dataArray);
                    }
                } else if (resultCode == 0) {
                    //No update info, current is newest
                    info = new PlatformUpdateInfo();
                    // Only releaseNotes is set, so getDownloadURL returns null on this instance;
                    // any resultCode other than 0 or 1 leaves info null.
                    info.setReleaseNotes(result.getString("resultMsg"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Parse upgrade info json ERROR", e);
            info = null;
        } catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "Not found package name", e);
            info = null;
        }
        return info;
    }




    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; the product is computed in int and widened, which
     * fits because it is below Integer.MAX_VALUE.
     */
    public static final long CHECK_INTERVAL = 24*60*60*1000;
    public static final String CHECK_TIMESTAMP_KEY = "check_timestamp" ;
    public static final String SP_ZTE_FEATURE = "ZteFeature";



    /**
     * Returns the body only on HTTP 200; any other status or any exception ends in null, and retS
     * only feeds the warning log at the end.
     */
    private static String queryQuickPlatformUpdateInfo(Context ctx){
        String retS = null;
        try{
            URL url = new URL(UPGRADE_REST_API);
            String jsonParam = genQuickPlatformQueryMessage(ctx);
            Log.d(TAG, "Update query:" + jsonParam);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Encoded before the headers are set so that Content-Length counts UTF-8 bytes rather
            // than chars; each CJK character in the body's app name takes three bytes.
            byte[] jpb = jsonParam.getBytes("utf-8");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(jpb.length));
            connection.setRequestProperty("version", "0.0.0");
            connection.setRequestProperty("versioncode", "0");
            connection.setRequestProperty("imsi", "xxxxxxxxxxxxxxxxxxxxx");
            connection.setRequestProperty("imei", "004401784193159");
            connection.setRequestProperty("systemVersion", getRightAndroidSystemVersion());
            String device = getDeviceFromBuildModel();
            connection.setRequestProperty("device", device);
            connection.setRequestProperty("externalDevice", Build.MODEL);
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            connection.setRequestProperty("dpi", String.valueOf(dm.widthPixels) + "*"
                    + String.valueOf(dm.heightPixels));
            connection.setRequestProperty("clientLocale", Locale.getDefault().getLanguage());
            // One timeStamp string goes into both the timestamp header and the token hash; calling
            // getTimeStamp twice could give values that differ by milliseconds.
            String timeStamp = getTimeStamp();
            connection.setRequestProperty("timestamp", timeStamp);
            // The token hashes the same device, id, version and timestamp strings that are sent in
            // the device, imei, version, versioncode and timestamp headers.
            String reqToken = getRequestToken(device,"004401784193159",
                    "0.0.0",
                    "0",timeStamp);
            connection.setRequestProperty("token",reqToken);
            String networkType = getNetworkType(ctx);
            connection.setRequestProperty("networkType", networkType);
            connection.setRequestProperty("isRoot","0");
            String fotaVers = getFotaVersion();
            connection.setRequestProperty("fotaVersion", fotaVers);

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            // POST请求
            OutputStream out = connection.getOutputStream();
            out.write(jpb);
            out.flush();
            out.close();

            // 获取响应状态
            int serverResponse = connection.getResponseCode();
            // Lines are appended without their line breaks, which leaves a JSON body intact.
            if (serverResponse == 200) {
                // 获取响应内容体
                String line = "";
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                StringBuffer temp = new StringBuffer();
                try {
                    while ((line = in.readLine()) != null) {
                        temp.append(line);
                    }
                } finally {
                    // Closing in finally frees the reader and the connection even when a read
                    // throws; that exception then reaches the outer catch and null is returned.
                    in.close();
                    connection.disconnect();
                }
                return temp.toString();
            }
            connection.disconnect();
            // This second getResponseCode call returns the status already read and is used only in
            // the log.
            retS = "Code=" + connection.getResponseCode();
        } catch (Exception e) {
            Log.e(TAG, "Query update info excepted, exception=", e);
            retS = "null";
        }

        Log.w(TAG, "Get QuickAppEngine Info Null,Response: "+retS );
        return null;
    }



    /**
     * Wraps the single object in brackets, which gives a one-element JSON array string; when the
     * package lookup fails, the pkgName, version and versionCode keys are left out and the rest is
     * still sent.
     */
    private static String genQuickPlatformQueryMessage(Context ctx) throws JSONException{
        JSONObject content = new JSONObject();
        content.put("appName", "快应用引擎");
        // The country comes from the resource configuration locale and is empty for a locale that
        // has no region.
        Locale locale = ctx.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        content.put("country", country);
        content.put("operator", "");
        String device = getDeviceFromBuildModel();
        content.put("device", device);
        content.put("aliveUpdateChannel", "default");
        content.put("extraAttributes", "");
        try{
            String pkg = ctx.getApplicationContext().getPackageName();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            content.put("pkgName", pkg);
            content.put("version", pi.versionName);
            content.put("versionCode", pi.versionCode);
        } catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "genQuickPlatformQueryMessage ERROR", e);
        }
        return "["+content.toString()+"]";
    }
    /**
     * Get AndroidSystem version
     *
     * @return the release version, or "5.0" if unknown
     */
    public static String getRightAndroidSystemVersion() {
        String systemVersion = Build.VERSION.RELEASE;
        if (systemVersion == null || systemVersion.length() == 0) {
            systemVersion = "5.0";
        }
        return systemVersion;
    }

    /**
     * Tries the trimmed ro.product.name property first, then Build.MODEL, then the literal
     * "android", so it never returns null or empty.
     */
    public static String getDeviceFromBuildModel(){
        String brand = null;
        try {
            brand = callSystemPropertiesGet("ro.product.name", "").trim();
        }catch (Exception e) {
        }
        if(!TextUtils.isEmpty(brand)){
            return brand;
        }

        String model = Build.MODEL;

        if(TextUtils.isEmpty(model)){
            model = "android";
        }
        return model;
    }

    public static String getTimeStamp() {
        // A new formatter on each call avoids sharing a SimpleDateFormat between threads; the
        // pattern gives 17 digits ending in milliseconds, in the default time zone.
        SimpleDateFormat simpledateformat = new SimpleDateFormat(DATE_FMT);
        return simpledateformat.format(new Date());
    }

    public static String formatTimeStamp(long timeMillis){
        SimpleDateFormat simpledateformat = new SimpleDateFormat(DATE_FMT);
        return simpledateformat.format(new Date(timeMillis));
    }

    /**
     * A compile-time constant, so using it in the two methods above before this declaration is
     * valid.
     */
    private static final String DATE_FMT = "yyyyMMddHHmmssSSS";


    /**
     * The fields are joined with underscores after a fixed prefix and hashed by MD5Encode into 32
     * lowercase hex chars; a null argument becomes the text "null" in the joined string.
     */
    public static String getRequestToken(String device, String imei, String versionCode,
                                          String appVersion, String timeStamp) {

        return MD5Encode("TOKEN_SALT_PLACEHOLDER" + "_" + device + "_" + imei + "_" + versionCode +"_"+
                appVersion +"_"+ timeStamp);
    }

    /**
     * network type
     *
     * @param context
     * @return "WIFI" when connected over wifi, otherwise "MobleNet"
     */
    public static String getNetworkType(Context context) {
        // The default result for a null context, a missing permission or a missing connectivity
        // service.
        String netType = "MobleNet";
        if (context == null){
            return netType;
        }
        // Without ACCESS_NETWORK_STATE the ConnectivityManager queries throw SecurityException, so
        // the check comes first and falls back to "MobleNet".
        int checkPermission = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);

        if (checkPermission == PackageManager.PERMISSION_GRANTED) {

            ConnectivityManager mgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mgr == null){
                return netType;
            }
            NetworkInfo wifiInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWifi = wifiInfo != null && wifiInfo.isConnected();

            NetworkInfo info = mgr.getActiveNetworkInfo();
            // 98 matches no ConnectivityManager type, so with no active network the result is
            // "MobleNet".
            int nType = 98;

            if (info != null){
                nType = info.getType();
            }

            // Both conditions are needed: the active network must be wifi and the wifi network
            // must report that it is connected.
            if ((nType == ConnectivityManager.TYPE_WIFI) && isWifi) {
                netType = "WIFI";
            } else {
                netType = "MobleNet";
            }
        } else {
            netType = "MobleNet";
        }
        return netType;
    }


    /**
     * FotaVersion
     *
     * @return the fota release property, else Build.DISPLAY, else "android"
     */
    public static String getFotaVersion() {
        String fotaVersion = null;
        try {
             // Read through reflection; an empty value or a failed read falls through to
             // Build.DISPLAY.
             fotaVersion = callSystemPropertiesGet("apps.setting.product.release", "").trim();
             if(!TextUtils.isEmpty(fotaVersion)){
                 Log.i(TAG, "FotaVersion :apps.setting.product.release = "+ fotaVersion);
                 return fotaVersion;
             }
        } catch (Exception e) {
        }
        String model = Build.DISPLAY;
        if(TextUtils.isEmpty(model)){
            model = "android";
        }
        return model;
    }



    /**
     * Blocks through download and install, and returns true only when the MD5 matched and the
     * installer activity started; a false result does not say which step failed.
     */
    public static boolean runUpdatePlatform(Context ctx,
                        PlatformUpdateInfo theInfo, UpdateProgressListener listener) {
        boolean success = false;
        String path = formDestPlatformFilePath(ctx, theInfo);
        if (downloadPlatformApkFile(theInfo, path, listener)){
            success = startInstallApk(ctx, path);
        } else {
            Log.w(TAG, "downloadPlatformApkFile fail");
        }
        return success;
    }


    /**
     * The name joins package, version and ".apk" with dots, e.g. package a.b at version 2.1 gives
     * a.b.2.1.apk; the file goes in the external files directory when storage is mounted, else in
     * the internal files directory.
     */
    public static String formDestPlatformFilePath(Context ctx, PlatformUpdateInfo info) {
        String path = null;
        File cacheDir = ctx.getExternalFilesDir(null);
        String pkg = info.getPkgName();
        String desFile = pkg +"."+info.getVersion()+".apk";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && cacheDir != null) {
            path = cacheDir.getAbsolutePath()+ File.separator + desFile;
        } else {
            path = ctx.getFilesDir().getAbsolutePath() + File.separator + desFile;
        }
        return  path;
    }



    public static boolean downloadPlatformApkFile(PlatformUpdateInfo theInfo, String desApkFile,
                                             UpdateProgressListener listener) {
        boolean success = false;
        try (okhttp3.Response response = new OkHttpClient().newCall(
                new Request.Builder().url(theInfo.getDownloadURL()).build()).execute();
             InputStream inputStream = response.body().byteStream();
             FileOutputStream fos = new FileOutputStream(desApkFile, false)) {
            long sum = 0;
            // getApkSizeValue gives 0 for an unknown size, which turns off progress callbacks but
            // not the download.
            long total = theInfo.getApkSizeValue();
            byte[] buffer = new byte[1024*4];
            int len = 0;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            while((len = inputStream.read(buffer)) != -1){
                fos.write(buffer, 0, len);
                // Hashing each chunk as it is written means the file does not have to be read
                // again to check the MD5.
                digest.update(buffer, 0, len);
                if (listener != null && total>0) {
                    sum += len;
                    // Percent of bytes received, e.g. 2048 of 8192 bytes gives 25; it rises past
                    // 100 if the server sends more bytes than the declared size.
                    int progress = (int) (sum * 1.0f / total * 100);
                    listener.onProgressUpdated(progress);
                }
            }
            fos.flush();
            fos.close();
            inputStream.close();
            response.body().close();
            response.close();
            // byteToHexString gives lowercase hex, so the comparison ignores case to accept an
            // uppercase server value; a null apkMD5 throws here and the outer catch leaves the
            // result false.
            String calMd5 = byteToHexString(digest.digest());
            if (theInfo.getApkMD5().equalsIgnoreCase(calMd5)) {
                success = true;
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "Kim download fail for md5 not match: calMd5="+calMd5
                        +", apkMD5="+theInfo.getApkMD5());
            }
        }catch (Exception e) {
        	Log.e(TAG, "Download "+theInfo.getDownloadURL()+" Fail",e);
        }

        return success;
    }


    /**
     * Returns true once the installer activity has started, not once the installation has
     * finished.
     */
    public static boolean startInstallApk(Context ctx, String path) {
        boolean success = false;
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File apkFile = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name plus ".file"; getUriForFile throws
                // IllegalArgumentException when no provider with that authority covers the file's
                // directory, and the outer catch logs it.
                Uri apkUri = FileProvider.getUriForFile(ctx,
                        ctx.getPackageName() + ".file", apkFile);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // NEW_TASK is needed because ctx may be a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            try {
                ctx.startActivity(intent);
                Log.d(TAG, "Robin Quick Success start Install apk intent uri="+intent.getDataString());
                success = true;
            } catch (Exception e) {
                Log.e(TAG, "Robin install failed   e = "+e.getMessage());
            }
        }catch (IllegalArgumentException e) {
            Log.e(TAG, "Fail to install new engine apk: "+path, e);
        }
        return success;
    }





    /***************************************** TOOLS ****************************************/

    private static final String HEX_NUMS_STR = "0123456789ABCDEF";

    /**
     * Converts pairs of digits from the uppercase HEX_NUMS_STR table into bytes, e.g. "1F" gives
     * 31; a trailing odd character is ignored because len rounds down.
     */
    public static byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (HEX_NUMS_STR.indexOf(achar[pos]) << 4 | HEX_NUMS_STR
                    .indexOf(achar[pos + 1]));
        }
        return result;
    }

    /**
     * Writes two lowercase hex digits per byte: a negative byte is shifted into 0..255 and values
     * below 16 get a leading zero, e.g. -1 gives ff and 10 gives 0a; an empty array gives the
     * empty string.
     */
    public static String byteToHexString(byte[] bytes){
        StringBuffer md5str = new StringBuffer();
        //把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    /**
     * Any reflection or invocation failure yields defaultVal instead of an exception.
     */
    private static String callSystemPropertiesGet(String field, String defaultVal) {
        String retV;
        try{
           retV = (String) callStaticReflectMethod("android.os.SystemProperties", "get", field, defaultVal);
        } catch (Exception e){
            Log.e(TAG, "callSystemPropertiesGet error", e);
            retV = defaultVal;
        }
        return retV;
    }

    /* methods using reflection. */
    private static Object callStaticReflectMethod(String className, String methodName,
                                                  Object... methodParams)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // android.os.SystemProperties is a hidden platform class, so it is loaded by name.
        Class<?> cls = Class.forName(className);
        return callStaticReflectMethod(cls, methodName, methodParams);
    }

    /**
     * Parameter types come from each argument's runtime class, so every argument must be non-null
     * and the target must declare exactly those types, e.g. two Strings match get(String, String).
     */
    protected static Object callStaticReflectMethod(Class<?> cls, String methodName,
                                                    Object... methodParams) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        Method method;
        if (methodParams != null && methodParams.length > 0) {
            Class[] paramsClass = new Class[methodParams.length];
            for (int i = 0; i < methodParams.length; i++) {
                paramsClass[i] = methodParams[i].getClass();
            }
            method = cls.getMethod(methodName, paramsClass);
        } else {
            method = cls.getMethod(methodName);
        }
        // The receiver is null because the target method is static.
        return method.invoke(null, methodParams);
    }

    public static String MD5Encode(String origin) {
        return MD5Encode(origin, "UTF-8");
    }

    /**
     * A null or empty charset falls back to the platform default; any failure, including a null
     * origin, returns null.
     */
    public static String MD5Encode(String origin, String charsetName) {
        try {
            String text = new String(origin);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (charsetName != null && !"".equals(charsetName)) {
                return byteToHexString(digest.digest(text.getBytes(charsetName)));
            }
            return byteToHexString(digest.digest(text.getBytes()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Feeds the file into MD5 in 4 KB chunks and returns lowercase hex, or null when the file
     * cannot be opened or read.
     */
    public static String getMD5FromFile(String filePath) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024*4];
            FileInputStream fis = new FileInputStream(new File(filePath));
            int len;
            while ((len = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            fis.close();
            return byteToHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Base URL for the lookup POST in recordAppRunning.
     */
    private static final String NubiaUrl = "http://appstore.example";

    /**
     * 记录使用快应用
     * @param packageName
     */
    public static void recordAppRunning(final Context context, final String packageName) {
        // Each call starts a new thread and returns at once; the lookup and the insert happen
        // later on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("PackageName", packageName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObj);

                // The packageNames form field carries a JSON array with one object keyed
                // PackageName.
                RequestBody requestBody = new FormBody.Builder()
                        .add("packageNames", jsonArray.toString())
                        .build();

                Request request = new Request.Builder()
                        .url(NubiaUrl + "/FastApp/GetRpksByPackageName")
                        .post(requestBody)
                        .build();
                Call call = new OkHttpClient().newCall(request);
                okhttp3.Response response;
                // Defaults used when the request fails or the response has no data; the record is
                // still inserted with appId 0 and empty strings.
                long appId = 0;
                String gameName = "";
                String iconUrl = "";
                String versionCode = "";
                String desc = "";
                String simpleDesc = "";
                try {
                    response = call.execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        if (!TextUtils.isEmpty(result)) {
                            JSONObject resultObject = new JSONObject(result);
                            // StateCode 1 marks success, and -1 is the fallback when the key is
                            // absent; only the first Data entry is read, and if RpkItemVo is
                            // missing, item is null and the next call throws, so the catch keeps
                            // the fields already set, such as appId and gameName.
                            if (1 == resultObject.optInt("StateCode", -1)) {
                                JSONArray dataArray = resultObject.getJSONArray("Data");
                                JSONObject gameJson = dataArray.getJSONObject(0);
                                appId = gameJson.optLong("Id");
                                gameName = gameJson.optString("RpkName");
                                JSONObject item = gameJson.optJSONObject("RpkItemVo");
                                versionCode = item.optString("VersionCode");
                                JSONObject itemRecordVo = item.getJSONObject("RpkItemRecordVo");
                                desc = itemRecordVo.optString("Remark");
                                simpleDesc = itemRecordVo.optString("SimpleDesc");
                                iconUrl = itemRecordVo.optString("Icon");
                            }
                        }
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after the try in every case, so each call inserts one record whether or not
                // the lookup succeeded.
                ZteAppManager.insert(context, gameName, "" + appId, iconUrl, packageName, versionCode, desc, simpleDesc);
            }
        }).start();

    }

    /**
     * 判断是否是儿童空间模式
     * @param context
     */
    public static boolean isKidsZone(Context context) {
        boolean isKidsZone = false;
        try {
            // Only the value 1 counts as on; a missing setting defaults to 0, and any exception
            // leaves the result false.
            isKidsZone = Settings.System.getInt(context.getContentResolver(),"kids_zone_id", 0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "kidsZone : " + isKidsZone);
        return isKidsZone;
    }
}
