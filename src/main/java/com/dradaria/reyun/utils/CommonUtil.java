/*
 * Static helpers for the tracker: log passthroughs, writing and pruning event rows in the shared
 * ReYunDatabaseUtil store, and checks of the active network, the screen and whether two fixed
 * packages are installed. Each database helper opens the store, does one operation and closes it.
 * Because open and close are counted, this can nest inside another caller's open connection. Row
 * times come from ReYunSDKManager.calculateRealTime, so stored times and the expiry cut-off use
 * the same clock.
 */
package com.dradaria.reyun.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.dradaria.reyun.sdk.ReYunSDKManager;

public class CommonUtil {

    private static final String PUSH_PACKAGE = "cn.dradaria.neopush";
    private static final String TRAFFIC_CONTROL_PACKAGE = "cn.dradaria.trafficcontrol";

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The row is stamped with calculateRealTime, the same clock clearExpiredRecordFromDbase
     * measures its cut-off against.
     */
    public static void addRecordToDbase(Context context, String eventName, byte[] value) {
        ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(context);
        rdb.open();
        rdb.insertToGame(eventName, value, ReYunSDKManager.getInstance().calculateRealTime());
        rdb.close();
    }

    /**
     * Deletes the stored events older than expiredTime seconds.
     */
    public static void clearExpiredRecordFromDbase(Context context, long expiredTime) {
        ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(context);
        rdb.open();
        // expiredTime is in seconds and the row times are in milliseconds, hence the * 1000. For
        // example, 86400 deletes rows stamped more than 86,400,000 ms before now.
        rdb.deleteFromGameBefore(ReYunSDKManager.getInstance().calculateRealTime() - expiredTime * 1000);
        rdb.close();
    }

    /**
     * Returns null when no connectivity service comes back or no network is active; both public
     * checks treat null as not connected.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkTypeWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The network must be both connected and of Wi-Fi type; a Wi-Fi network that is still
        // connecting gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the screen counts as off.
        return pm != null && pm.isInteractive();
    }

    /**
     * 1 when the push app, which can read AES data, is installed, else 0.
     */
    public static int canAesToPush(Context context) {
        return isInstalled(context, PUSH_PACKAGE) ? 1 : 0;
    }

    /**
     * 1 when the traffic-control app, which can read AES data, is installed, else 0.
     */
    public static int canAesToTrafficControl(Context context) {
        return isInstalled(context, TRAFFIC_CONTROL_PACKAGE) ? 1 : 0;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so that exception is the
     * "not installed" answer.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
