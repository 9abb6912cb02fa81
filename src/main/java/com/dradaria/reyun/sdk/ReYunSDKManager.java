/*
 * Holds the tracker's settings and state in one manager, which start replaces each time the SDK
 * starts. start releases the previous manager, restores the stored policy bits and resets the
 * switch bits, then creates the tracker. The tracker reads its settings back through the getters
 * and runs its work on the two single-thread executors. The policy and switch bits are static, so
 * they outlive any one manager and can be read without an instance, as TrackerExample's hasPolicy
 * poll does. The stored server time feeds calculateRealTime, which stamps both event properties
 * and request bodies.
 */
package com.dradaria.reyun.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tracker's state: the caller's settings, the policy and switch bits that the server's
 * policy answer sets, the server time, and the two executors the tracker works on.
 */
public class ReYunSDKManager {

    private static final String PREFS = "ry";
    private static ReYunSDKManager sInstance;
    /**
     * Policy bit set; start restores it from preferences, and storePolicy writes it back.
     */
    private static int sPolicy;
    /**
     * Starts with bits 2, 4 and 8 set; isInWhiteList reads bit 1, isSdkUpload bit 2 and isCcUpload
     * bit 4.
     */
    private static int sSwitch = 2 | 4 | 8;

    private Context mContext;
    private String mAppKey;
    private String mServerUrl;
    private String mAccountId = "";
    private ReYunSDK.Options mOptions = new ReYunSDK.Options();
    private IPointTracker mTracker;
    /**
     * Each executor runs its tasks one at a time in order, so two tasks on the same executor never
     * overlap.
     */
    private final ExecutorService mWorkHandler = Executors.newSingleThreadExecutor();
    private final ExecutorService mHttpHandler = Executors.newSingleThreadExecutor();

    long mSessionStartTime;
    String mAesKey;

    private long mServerTime;
    private long mElapsedRealtime;
    /**
     * 3 days in seconds, 259200.
     */
    private long mExpiredTime = 3 * 24 * 3600;
    private int mPostBatchCount = 50;
    private int mPostBatchInterval = 90;
    private String mDeviceIdType = "imei";
    private List<String> mDisableEvents = new ArrayList<>();
    private boolean mUploadSwitch = true;
    private boolean mReleased;

    public static synchronized ReYunSDKManager getInstance() {
        if (sInstance == null) {
            // Before start this builds a bare manager with no context or tracker, so track and
            // trackEvent drop their input.
            sInstance = new ReYunSDKManager();
        }
        return sInstance;
    }

    /**
     * Starts the tracker for the caller on a new manager, releasing the one before: the stored
     * policy comes back first, the switches start from their defaults, then the tracker is created.
     */
    static synchronized void start(Context context, String appKey, String serverUrl, ReYunSDK.Options options) {
        if (sInstance != null) {
            // Marks the old manager released, so trackCustomEvent on it returns early from then
            // on.
            sInstance.release();
        }
        sInstance = new ReYunSDKManager();
        // Reset here rather than in init, because the switch bits are static and an earlier run
        // may have cleared or changed them.
        sSwitch = 2 | 4 | 8;
        sInstance.init(context, appKey, serverUrl, options);
    }

    private void init(Context context, String appKey, String serverUrl, ReYunSDK.Options options) {
        mContext = context.getApplicationContext();
        mAppKey = appKey;
        mServerUrl = serverUrl;
        mOptions = options;
        // Always the local clock at this point, because a new manager has no server time yet.
        mSessionStartTime = calculateRealTime();
        // Replaces the previous manager's policy bits rather than merging with them; 0 when
        // nothing was stored.
        sPolicy = prefs().getInt("policy", 0);
        // Created last, because the tracker is handed this manager, and the context, key, URL and
        // options must already be set.
        mTracker = new ReYunPointTracker(this);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public IPointTracker getTracker() {
        return mTracker;
    }

    public Context getContext() {
        return mContext;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public ExecutorService getWorkHandler() {
        return mWorkHandler;
    }

    public ExecutorService getHttpHandler() {
        return mHttpHandler;
    }

    public void setServerTime(long serverTime) {
        mServerTime = serverTime;
    }

    public void setElapsedRealtime(long elapsedRealtime) {
        mElapsedRealtime = elapsedRealtime;
    }

    /**
     * The server's time now, from the last server time and the time elapsed since; the local
     * clock until the server has answered.
     */
    public long calculateRealTime() {
        // The local clock is used until setServerTime stores a positive value.
        if (mServerTime <= 0) {
            return System.currentTimeMillis();
        }
        // setServerTime and setElapsedRealtime must be set as a pair: with server time 1,000,000
        // stored at elapsed 5,000, an elapsed reading of 8,000 gives 1,003,000. Elapsed realtime
        // ignores wall-clock changes.
        return mServerTime + SystemClock.elapsedRealtime() - mElapsedRealtime;
    }

    public static synchronized void addPolicy(int policy) {
        // OR-ing adds bits and keeps the others; bits go away only through clearPolicy or the
        // restore in start.
        sPolicy |= policy;
    }

    public static synchronized boolean hasPolicy(int policy) {
        // True when any one of the given bits is set, so hasPolicy(2 | 8) holds with bit 2 alone,
        // bit 8 alone or both.
        return (sPolicy & policy) != 0;
    }

    public static synchronized void clearPolicy() {
        sPolicy = 0;
    }

    public static synchronized void storePolicy(Context context) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the next start's getInt already sees the value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("policy", sPolicy).apply();
    }

    public static synchronized void addSwitch(int value) {
        sSwitch |= value;
    }

    public static synchronized boolean hasSwitch(int value) {
        return (sSwitch & value) != 0;
    }

    public static synchronized void clearSwitch() {
        sSwitch = 0;
    }

    public boolean isInWhiteList() {
        return hasSwitch(1);
    }

    public boolean isSdkUpload() {
        return hasSwitch(2);
    }

    public boolean isCcUpload() {
        return hasSwitch(4);
    }

    public void setUploadSwitch(boolean uploadSwitch) {
        mUploadSwitch = uploadSwitch;
    }

    public boolean isUpload() {
        return mUploadSwitch;
    }

    public long getExpiredTime() {
        return mExpiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        mExpiredTime = expiredTime;
    }

    public int getPostBatchCount() {
        return mPostBatchCount;
    }

    public void setPostBatchCount(int postBatchCount) {
        mPostBatchCount = postBatchCount;
    }

    /** In seconds. */
    public int getPostBatchInterval() {
        return mPostBatchInterval;
    }

    public void setPostBatchInterval(int postBatchInterval) {
        mPostBatchInterval = postBatchInterval;
    }

    public int getRecordTrackCount() {
        // Kept in preferences rather than in a field, so the count survives both a new manager and
        // a new process.
        return prefs().getInt("record_track_count", 0);
    }

    public void setRecordTrackCount(int count) {
        prefs().edit().putInt("record_track_count", count).apply();
    }

    public String getDeviceIdType() {
        return mDeviceIdType;
    }

    public void setDeviceIdType(String deviceIdType) {
        mDeviceIdType = deviceIdType;
    }

    public void setDisableEvents(List<String> events) {
        mDisableEvents = events;
    }

    public int getRetryCountLimit() {
        return 3;
    }

    public boolean getIsSendByNubia() {
        return mOptions.sendByNubia;
    }

    public boolean getSdkIsEncrypt() {
        return mOptions.encrypt;
    }

    public boolean getSdkIsUseNet() {
        return mOptions.useNet;
    }

    public boolean getIsUseOnlyWifi() {
        return mOptions.useOnlyWifi;
    }

    public boolean getIsMostEffort() {
        return mOptions.mostEffort;
    }

    public boolean getNubiaUserExperiencePlan() {
        return mOptions.userExperiencePlan;
    }

    public String getUploadUrl(String type) {
        return mServerUrl + "/" + type;
    }

    /**
     * The body the server reads: the app key, device id type and time, each param, and the rows
     * of data as a JSON array.
     */
    public String makeParams(Map<String, String> params, String data) {
        JSONObject body = new JSONObject();
        try {
            body.put("app_key", mAppKey);
            body.put("deviceid_type", mDeviceIdType);
            body.put("time", calculateRealTime());
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Params are put after the fixed keys, so a param named app_key, deviceid_type
                    // or time replaces that value.
                    body.put(param.getKey(), param.getValue());
                }
            }
            if (data != null) {
                // data must be the text of a JSON array; otherwise the JSONException leaves the
                // body without data but with every key already put.
                body.put("data", new JSONArray(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Builds an event's properties and tracks it; a disabled event, or one after release, is
     * dropped.
     */
    public void trackCustomEvent(String eventName, String what, String status,
                                 Map<String, String> params, String accountId) {
        // Dropped without notice before start (no tracker), after release, or when
        // setDisableEvents listed the name; the list is checked against eventName, not against
        // what.
        if (mTracker == null || mReleased || mDisableEvents.contains(eventName)) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("what", what);
            properties.put("status", status);
            properties.put("accountid", accountId);
            properties.put("app_key", mAppKey);
            properties.put("when", calculateRealTime());
            // A null params becomes an empty JSON object under "context".
            properties.put("context", new JSONObject(params == null ? new java.util.HashMap<>() : params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the two-argument track, so no sendNow flag is passed.
        mTracker.track(eventName, properties);
    }

    public void release() {
        // Set before the tracker is released, so events that arrive in the meantime are already
        // dropped by trackCustomEvent.
        mReleased = true;
        if (mTracker != null) {
            mTracker.release();
        }
    }

    public boolean isReleased() {
        return mReleased;
    }
}
