/*
 * Records analytics events and uploads them as a server-sent policy directs. track() takes control
 * names that fetch the policy or the server time or start batch uploads; any other name is stored
 * in the local database through trackRun, or, when getIsSendByNubia() is true, sent at once
 * through trackAuditData. The policy reply rewrites the static policy and switch bits in
 * ReYunSDKManager, and those bits decide when trackRun starts an upload and whether the interval
 * timer runs. Rows being posted are marked in the "ds" preferences, deleted on success and
 * unmarked on failure. A successful batch can also start a throttled upload of rows read from an
 * external content provider.
 */
package com.dradaria.reyun.sdk;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.dradaria.analytic.sdk.NubiaAnalytic;

import com.dradaria.reyun.utils.CommonUtil;
import com.dradaria.reyun.utils.ReYunConst;
import com.dradaria.reyun.utils.ReYunDatabaseUtil;
import com.dradaria.reyun.utils.rsa.AES;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ReYunPointTracker implements IPointTracker {
    /**
     * The tag is taken from ReYunSDK, not from this class, so log lines from both share one tag.
     */
    private static final String TAG = ReYunSDK.class.getSimpleName();
    /**
     * Shared SDK manager; it gives the context, handlers, keys, URLs and the persisted settings
     * this tracker reads and writes.
     */
    private ReYunSDKManager mSdk;
    /**
     * Periodic upload timer; it is non-null only after scheduleTaskByPolicy ran with interval
     * policy 16, and release() clears it.
     */
    private Timer mUploadTimer;
    /**
     * Count of data events tracked so far; the constructor loads it from the SDK and track()
     * stores it back after each stored event.
     */
    private AtomicInteger mTrackCounter;

    /**
     * -1 means not yet asked; canAes() fills these two fields once and reuses the answers.
     */
    private int mCanAesToTraffic = -1;
    private int mCanAesToPush = -1;
    private long mMostEffortTime = 0;
    /**
     * Provider URI that getUrgentData reads from and delUrgentData deletes from.
     */
    private String mUrgentProvider = "content://cn.dradaria.trafficpush/reportinfo";
    /**
     * True while an urgent post is in flight; postUrgentToReYun sets it and the urgent listener
     * clears it.
     */
    private boolean mIsSendingUrgent = false;
    /**
     * Wall-clock time of the last urgent attempt, used for the 60-second throttle.
     */
    private long mSendUrgentTime = 0;

    /**
     * Takes the shared manager; the counter starts at 0 until the queued work runs.
     */
    ReYunPointTracker(ReYunSDKManager sdk) {
        mSdk = sdk;

        mTrackCounter = new AtomicInteger(0);
        // Loading the stored count and clearing the "ds" marks run on the work handler, away from
        // the caller's thread.
        mSdk.getWorkHandler().execute(new Runnable() {
            @Override
            public void run() {
                mTrackCounter.set(mSdk.getRecordTrackCount());

                // Clearing every "ds" mark at start-up means rows marked as in flight by an
                // earlier run of the process are no longer held back.
                clearDataStatus();
            }
        });
    }

    /**
     * Called after each policy reply, success or failure, so the timer always follows the newest
     * policy bits.
     */
    private void scheduleTaskByPolicy() {
        // java.util.Timer cannot be reused after cancel(), and a TimerTask runs on one timer only,
        // so a new one of each is created. Without policy 16 the old timer simply stays cancelled.
        if (mUploadTimer != null) {
            mUploadTimer.cancel();
        }
        if (ReYunSDKManager.hasPolicy(16)) { // upload at intervals
            mUploadTimer = new Timer();
            try {
                // The first run is 5 s after scheduling, then it repeats every
                // getPostBatchInterval() seconds; with the default interval of 90 that is every 90
                // 000 ms.
                mUploadTimer.schedule(new TimerTask() {
                    public void run() {
                        mPostBatchTask.run();
                    }
                }, 5 * 1000, mSdk.getPostBatchInterval() * 1000);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Timer body; it goes through track("batch") so the same rule about the alternate send path
     * applies to timed uploads.
     */
    Runnable mPostBatchTask = new Runnable() {
        public void run() {
            try {
                track("batch", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the server-time reply by pairing a server clock reading with the device's
     * elapsed-realtime at the moment of the reply.
     */
    private ReYunHttp.IReYunHttpListener mTimeResponseHandler = new ReYunHttp.IReYunHttpListener() {
        @Override
        public void onFailure(Throwable tr, String responseBody) {
            CommonUtil.loge(TAG,
                    "mTimeResponseHandler.onFailure\nexception=[" + tr.getMessage() + "]" + "\nresponseBody="
                            + responseBody);
        }

        @Override
        public void onSuccess(int statusCode, JSONObject responseBody) {
            CommonUtil.logi(TAG, "@[^_^]@ mTimeResponseHandler.onSuccess\nresponseBody=[" + responseBody.toString() + "]");
            Long lresult = null;
            // Starts as the device clock, so a reply with no "data" object or a zero sysTime falls
            // back to local time.
            Long lServerTime = System.currentTimeMillis();
            JSONObject jObject = responseBody.optJSONObject("data");
            if (null != jObject){
                lresult = jObject.optLong("sysTime"); // second
                if (lresult != 0){
                    // sysTime is in seconds; for example, 1500 becomes 1 500 000 ms.
                    lServerTime = lresult * 1000;
                }
            }

            // set server time
            mSdk.setServerTime(lServerTime);
            // record time of mapping system
            mSdk.setElapsedRealtime(SystemClock.elapsedRealtime());
        }

    };

    /**
     * Handles the policy reply and applies it to the static policy and switch bits.
     */
    private ReYunHttp.IReYunHttpListener mPolicyResponseHandler = new ReYunHttp.IReYunHttpListener() {
        @Override
        public void onFailure(Throwable tr, String responseBody) {
            CommonUtil.loge(TAG,
                    "mPolicyResponseHandler.onFailure\nexception=[" + tr.getMessage() + "]" + "\nresponseBody="
                            + responseBody);
            // schedule uploads by the current policy
            scheduleTaskByPolicy();
        }

        @Override
        public void onSuccess(int statusCode, JSONObject responseBody) {

            CommonUtil.logi(TAG, "@[^_^]@ mPolicyResponseHandler.onSuccess\n[" + responseBody.toString() + "]");
            // If "data" is missing, pArray is null, and length() throws inside the try; the catch
            // swallows it and the timer is still rescheduled below.
            JSONArray pArray = responseBody.optJSONArray("data");
            JSONObject item;
            JSONArray jsonArray;
            try {
                int count = pArray.length();
                String key;
                int cacheDays;
                for (int i = 0; i < count; i++) {
                    item = pArray.getJSONObject(i);

                    String id = item.optString("app_key");
                    // Only the entry whose app_key matches this SDK is applied; the break below
                    // stops at the first match.
                    if (!id.equals(mSdk.getAppKey())) {
                        continue;
                    }

                    // if cache is absent, the default is 3 days
                    cacheDays = item.optInt("cache", 3);
                    // Days become seconds: the default 3 days gives 3 * 24 * 3600 = 259 200.
                    mSdk.setExpiredTime(cacheDays * 24 * 3600);
                    // Both bit sets are cleared before rebuilding, so any key the reply omits
                    // falls back to the defaults below and is not kept from the earlier policy.
                    ReYunSDKManager.clearPolicy();
                    ReYunSDKManager.clearSwitch();

                    if (item.optBoolean("whitelist", false)) {
                        // Switch bits: 1 whitelist, 2 SDK upload, 4 cc upload and 8 audit. Every
                        // flag except whitelist defaults to on when the reply lacks it.
                        ReYunSDKManager.addSwitch(1);
                    }
                    if (item.optBoolean("sdk_upload", true)) { // 允许SDK数据上报时
                        ReYunSDKManager.addSwitch(2);
                    }
                    if (item.optBoolean("cc_upload", true)) {
                        ReYunSDKManager.addSwitch(4);
                    }
                    if (item.optBoolean("audit", true)) {// 是否给应用方提供审计数据
                        ReYunSDKManager.addSwitch(8);
                    }
                    // Must run after the switch bits are rebuilt, since it derives the upload
                    // switch from them.
                    updateSwitch();

                    // Each entry is an object whose non-empty "name" disables that event; if the
                    // array is absent, the disabled list set earlier is left as it was.
                    jsonArray = item.optJSONArray("disable_events");
                    if(jsonArray != null){
                    	JSONObject temp;
                    	List<String> events = new ArrayList<String>();
                    	for(int idx = 0; idx < jsonArray.length(); idx++){
                    		temp = jsonArray.getJSONObject(idx);
                    		String event = temp.optString("name");
                    		if(!TextUtils.isEmpty(event)){
                    			events.add(event);
                    		}
                    	}
                    	mSdk.setDisableEvents(events);
                    }

                    // Policy bits: wifi 1, realtime 2, startup 4, batch 8, interval 16, quit 32,
                    // develop 64. Unknown keys map to 0 and are ignored.
                    jsonArray = item.optJSONArray("policys");
                    if (null != jsonArray) {
                        int param;
                        int newCount = jsonArray.length();
                        for (int j = 0; j < newCount; j++) {
                            JSONObject policy = jsonArray.getJSONObject(j);
                            key = policy.optString("key");

                            if (key.equals("wifi")) { // 仅wifi网络下上报
                                param = 1;
                            } else if (key.equals("realtime")) { // 实时上报
                                param = 2;
                            } else if (key.equals("batch")) { // 批量上报
                                param = 8;
                                // The batch row threshold, 50 by default, is used by
                                // sendReyundata's limit check.
                                mSdk.setPostBatchCount(policy.optInt("count", 50));
                            } else if (key.equals("startup")) { // 启动时上报
                                param = 4;
                            } else if (key.equals("develop")) { // debug模式上报
                                param = 64;
                            } else if (key.equals("interval")) { // 间隔上报(配合:间隔发送时间)
                                param = 16;
                                // The interval in seconds, 90 by default, becomes the timer period
                                // in scheduleTaskByPolicy.
                                mSdk.setPostBatchInterval(policy.optInt("time", 90));
                            } else if (key.equals("quit")) { // 退出时上报
                                param = 32;
                            } else {
                                param = 0;
                            }
                            if (param != 0) {
                                ReYunSDKManager.addPolicy(param);
                            }
                        }
                    }

                    // none of the upload policies 2, 4, 8, 16, 32 is set: upload immediately
                    if (!ReYunSDKManager.hasPolicy(62)){
                        ReYunSDKManager.addPolicy(2);
                    }

                    // read device id type, key version and public key
                    key = item.optString("deviceid", "imei");
                    // The device id type defaults to "imei" when the reply has no "deviceid".
                    mSdk.setDeviceIdType(key);
                    // save policy
                    ReYunSDKManager.storePolicy(mSdk.getContext());

                    // A version of 0 or no version leaves the stored key settings unchanged.
                    int version = item.optInt("version");
                    if (version != 0) {
                        byte[] bVerByte = AES.intToBytes(version);

                        if (null != bVerByte && bVerByte.length > 0) {
                            // When intToBytes yields a zero first byte, the version and the public
                            // key from the reply are stored together.
                            if (bVerByte[0] == 0x00) {// first byte 0x00: take the public key from the response
                                AES.setSPVer(version);
                                AES.setSPPubkey(item.optString("pub_key"));
                            }
                        }
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch(Exception e){
                e.printStackTrace();
            }

            // While the alternate send path is active, no upload timer is scheduled, because
            // batches go through that path instead.
            if(!mSdk.getIsSendByNubia()) {
                scheduleTaskByPolicy();
            }
        }
    };

    @Override
    public void track(String eventName, JSONObject properties) {
        track(eventName, properties, false);
    }

    @Override
    public void track(String eventName, JSONObject properties, boolean sendNow) {

        CommonUtil.logd(ReYunConst.TAG, "track event:" + eventName);
        // Control names are handled here and never stored as events; every other name is a data
        // event.
        if (eventName == "fetchpolicy") {
            fetchPolicy();
        } else if (eventName == "fetchtime") {
            fetchTime();
        } else if (eventName == "batch") {
        	CommonUtil.logd(ReYunConst.TAG,
                    "trackRun UPLOAD_BATCH mSdk.getIsSendByNubia():" + mSdk.getIsSendByNubia());
            if (!mSdk.getIsSendByNubia()) {
            	// The flags are (needRelease, checkLimit): "batch" sends everything,
            	// "batchwithlimit" waits for the batch threshold, and "batchwhenquit" releases the
            	// SDK after sending.
            	postBatch(false, false);
            }
        } else if (eventName == "batchwithlimit") {
            if (!mSdk.getIsSendByNubia()) {
            	postBatch(false, true);
            }
        } else if (eventName == "batchwhenquit") {
        	if (!mSdk.getIsSendByNubia()) {
        		postBatch(true, false);
            }
        } else {
        	CommonUtil.logd(ReYunConst.TAG,
                    "track event:" + eventName + ",mSdk.getIsSendByNubia():" + mSdk.getIsSendByNubia());
        	if (mSdk.getIsSendByNubia()) {
        		// On the alternate path, events are not counted and are sent at once instead of
        		// waiting in the database.
        		trackAuditData(eventName, properties, sendNow);
        	} else {
        		trackRun(eventName, properties);
                // The count goes up only after trackRun has stored the row.
                mSdk.setRecordTrackCount(mTrackCounter.incrementAndGet());
        	}
        }
    }

    @Override
    public void release() {
        // Cancelling stops later timed uploads; a post already running is not affected.
        if (mUploadTimer != null) {
            mUploadTimer.cancel();
            mUploadTimer = null;
        }
    }

    /**
     * Updates the per-event audit record, but only when audit switch 8 is on.
     */
    private void addAuditRecord(String eventName) {

        if(!ReYunSDKManager.hasSwitch(8)){
            return;
        }

        // Audit events are skipped, so sending audit data never creates audit records of itself.
        if ("audit".equals(eventName)) {
            return;
        }

        ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(mSdk.getContext());
        rdb.open();
        if ("session".equals(eventName)) {
            // A session is recorded with the session start time; other events are recorded with
            // the SDK's calculated real time.
            rdb.insertOrUpdateAudit(eventName, mSdk.getAccountId(), mSdk.mSessionStartTime);
        } else {
            rdb.insertOrUpdateAudit(eventName, mSdk.getAccountId(), mSdk.calculateRealTime());
        }
        rdb.close();
    }

    /**
     * Sends this event, and up to 100 stored rows with it, through the alternate channel instead
     * of keeping them in the database.
     */
    private void trackAuditData(String eventName, JSONObject properties, boolean sendNow) {
        try {
			// properties must be non-null here; a null throws on toString() and is swallowed by
			// the outer catch, so nothing is sent.
			boolean bCanAes = mSdk.getSdkIsEncrypt();
			List<String> eventList = new ArrayList<String>();

			if(bCanAes){
				String key = getAesKey();
				byte[] data = AES.getSendData(properties.toString(), key);
				// byte[] to string , do not used __new String(data)__, instead:
				String str = new String(data, "iso-8859-1");
				eventList.add(str);
			}else{
				eventList.add(properties.toString());
			}

			QueryData qd	= null;
			try{
				ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(mSdk.getContext());
				rdb.open();
				// 读取已存储的业务数据
				qd = rdb.queryDataFromGameWithLimit(100, true);
				if(qd != null && qd.idList != null && qd.idList.size() > 0) {
					int len = qd.idList.size();
					for(int i=0; i<len; i++) {
						rdb.deleteFromGameById(qd.idList.get(i));
					}
				}
				rdb.close();
			}catch (Exception e){
				e.printStackTrace();
			}

			// The new event goes first and the stored rows follow; for example, 1 event and 3
			// stored rows make 4 sends.
			if((qd != null)&&(qd.dataList != null)&&(qd.dataList.size()>0)) {
				eventList.addAll(qd.dataList);
			}

			int count = eventList.size();
            for (int i = 0; i < count; i ++) {
                List<String> batchList = new ArrayList<String>();
                batchList.add(eventList.get(i));

                // Each item goes in its own single-element list.
                NubiaAnalytic.sendData(mSdk.getContext(), batchList, sendNow);

                // The pause comes after every send except the first, so 4 items give 3 pauses of 2
                // ms.
                if (i > 0) {
                    // sleep for 2ms
                    try {
                        Thread.sleep(2);
                    } catch (Exception e) {
                    }
                }
            }

			if(!"audit".equals(eventName)){
				addAuditRecord(eventName);
				checkAuditSend();
            }
        } catch(Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * Returns true if either capability check returned 1. Each check runs at most once per
     * instance, because a result other than -1 is cached.
     */
    private boolean canAes(){

        if (-1 == mCanAesToPush){
            mCanAesToPush = CommonUtil.canAesToPush(mSdk.getContext());
        }

        if (-1 == mCanAesToTraffic){
            mCanAesToTraffic = CommonUtil.canAesToTrafficControl(mSdk.getContext());
        }

        if((1 == mCanAesToPush) || (1 == mCanAesToTraffic)){
            return true;
        }

        return false;
    }

    /**
     * The key is cached on the manager singleton, so it is created once and shared by all later
     * encryptions.
     */
    private String getAesKey(){
        String key = ReYunSDKManager.getInstance().mAesKey;
        if (TextUtils.isEmpty(key)){
            key = AES.getAesKey();
            ReYunSDKManager.getInstance().mAesKey = key;
        }

        return key;
    }

	/**
	 * Stores the event in the database, updates its audit record, and then chooses an upload
	 * trigger from the policy bits.
	 */
	private void trackRun(String eventName, JSONObject properties) {
        // When encryption is off, the row holds the UTF-8 bytes of the JSON text; when it is on,
        // it holds the bytes from AES.getSendData.
        if (!mSdk.getSdkIsEncrypt()) {
            try {
                byte[] editByte = properties.toString().getBytes("utf-8");
                CommonUtil.addRecordToDbase(mSdk.getContext(), eventName, editByte);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 should be supported in all Android devices
                e.printStackTrace();
            }
        } else {
            String key = getAesKey();
            byte[] data = AES.getSendData(properties.toString(), key);
            CommonUtil.addRecordToDbase(mSdk.getContext(), eventName, data);
        }

        addAuditRecord(eventName);

        // With wifi policy 1 and the wifi-only setting on, the row stays stored on a non-wifi
        // network and no upload starts.
        if (ReYunSDKManager.hasPolicy(1)
                && !CommonUtil.isNetworkTypeWifi(mSdk.getContext())
                && mSdk.getIsUseOnlyWifi()) {
            CommonUtil.logd(ReYunConst.TAG, "trackRun ONLY_WIFI eventName:" + eventName);
            return;
        }

        // The checks run in order: realtime uploads everything except after "install", batch waits
        // for the threshold, and startup uploads only on a "startup" event and only when neither
        // quit nor interval policy is set.
        if (ReYunSDKManager.hasPolicy(2)) {
            CommonUtil.logd(ReYunConst.TAG, "trackRun UPLOAD_IMMEDIATELY eventName:" + eventName);
            if (eventName != "install"){
                track("batch", null);
            }
        } else if (ReYunSDKManager.hasPolicy(8)) {
            CommonUtil.logd(ReYunConst.TAG, "trackRun UPLOAD_BATCH:");
            track("batchwithlimit", null);
        } else if (!ReYunSDKManager.hasPolicy(32)
                && !ReYunSDKManager.hasPolicy(16)
                && eventName == "startup"
                && ReYunSDKManager.hasPolicy(4)) {
            // upload data
            CommonUtil.logd(ReYunConst.TAG, "trackRun UPLOAD_WHEN_STARTUP eventName:" + eventName);
            track("batch", null);

        }
	}

	/**
	 * Does nothing while network use is off; otherwise it posts the app key and then prunes
	 * expired rows.
	 */
	private void fetchPolicy() {

        if (!ReYunSDKManager.getInstance().getSdkIsUseNet()) {
            return;
        }
        // Get Policy
        HashMap<String, String> params = new HashMap<String, String>();

        // app_info is sent as a JSON array holding one object with the app key.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_key", mSdk.getAppKey());
            CommonUtil.loge(TAG, "fetch policy app_key=" + jsonObject.optString("app_key"));
            jsonArray.put(jsonObject);
            params.put("app_info", jsonArray.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ReYunHttp.postJson(mSdk.getContext(), mSdk.getUploadUrl("fetchpolicy"),
                mSdk.makeParams(params, null), mPolicyResponseHandler, 0);

        // delete expired data from dbase file.
        CommonUtil.clearExpiredRecordFromDbase(mSdk.getContext(), mSdk.getExpiredTime());
    }

    /**
     * Asks the server for its time; the reply goes to mTimeResponseHandler.
     */
    private void fetchTime()
    {
        if (!ReYunSDKManager.getInstance().getSdkIsUseNet()) {
            return;
        }
        ReYunHttp.postJson(mSdk.getContext(), mSdk.getUploadUrl("fetchtime"),
                mSdk.makeParams(null, null), mTimeResponseHandler, 0);
    }

    /**
     * Runs on the HTTP handler: it reads stored rows and hands them either to the alternate
     * channel or to postBatchToReYun.
     */
    private void sendReyundata(final boolean needRelease, final boolean checkLimit) {
        CommonUtil.logd(ReYunConst.TAG, "sendReyundata");

        mSdk.getHttpHandler().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mSdk.isUpload()) {
                        CommonUtil.logd(ReYunConst.TAG, "sendReyundata is upload false");
                        return;
                    }

                    // read data from local sqlite database
                    ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(mSdk.getContext());
                    rdb.open();
                    int maxQueryCount = mSdk.getPostBatchCount();
                    // With checkLimit the query is capped at the batch count; otherwise -1 is
                    // passed in place of a cap.
                    QueryData qd = rdb.queryDataFromGameWithLimit(checkLimit ? maxQueryCount : -1, false);
                    rdb.close();
                    if (qd == null || qd.idList == null || qd.idList.size() == 0) {
                        CommonUtil.logi(TAG, "there is no more data need to send in batch runnable");
                        return;
                    }

                    // With checkLimit, it returns if there are fewer rows than the batch count, or
                    // if there are enough rows but the last batch post was under 60 s ago. For
                    // example, with a count of 50, 30 rows wait and 60 rows wait until 60 s have
                    // passed.
                    if (checkLimit && (qd.idList.size() < mSdk.getPostBatchCount())
                            || (checkLimit && (qd.idList.size() >= mSdk.getPostBatchCount())
                            && (System.currentTimeMillis() - getPostBatchTime(mSdk.getContext()) < 60 * 1000))) {
                        CommonUtil.logi(TAG, "data.idList.size()=" + qd.idList.size() + "   mSdk.getPostBatchCount()="
                                + mSdk.getPostBatchCount());
                        return;
                    }

                    if (mSdk.getIsSendByNubia()) {
                        // On this path the rows are deleted right after handing them over, with no
                        // success callback to wait for.
                        sendBatchToNubia(qd);
                        deleteRecordsByIds(qd);
                        checkAuditSend();
                        if (needRelease) {
                            mSdk.release();
                        }
                        return;
                    }

                    // 对数据组包
                    if ((!ReYunSDKManager.hasPolicy(1)
                            || CommonUtil.isNetworkTypeWifi(mSdk.getContext())
                            || !mSdk.getIsUseOnlyWifi())
                            && CommonUtil.isNetworkAvailable(mSdk.getContext())) {
                        // checkMore is true only without checkLimit and with a batch count above
                        // 500; the listener then calls postBatch again after a success.
                        boolean checkMore = (checkLimit || (maxQueryCount <= 500)) ? false
                                : true;
                        // post action to server
                        // batch post
                        if (ReYunSDKManager.hasPolicy(8)) {
                            // Under batch policy the rows are queried again with -1, and the post
                            // time is saved for the 60-second check above.
                            rdb.open();
                            qd = rdb.queryDataFromGameWithLimit(-1, false);
                            rdb.close();

                            savePostBatchTime(mSdk.getContext());
                        }

                        postBatchToReYun(qd, needRelease, checkMore);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Counts stored rows and queues one sendReyundata per started block of 500. For example, 1201
	 * rows give 2 full blocks plus 1 partial block, so 3 calls; 0 rows give none.
	 */
	private void postBatch(final boolean needRelease,  final boolean checkLimit) {
        ReYunDatabaseUtil rdb;
        rdb = ReYunDatabaseUtil.getInstance(mSdk.getContext());
        rdb.open();
        int count = rdb.queryDbCount();
        rdb.close();

        // one send per started block of 500 records
        int portal = 500;
        int packet = count/portal;
        int mod = count%portal;
        if (mod > 0){
            packet += 1;
        }
        int i = 0;
        for (i = 0; i < packet; i ++) {
            sendReyundata(needRelease, checkLimit);
        }
    }

    /**
     * Order matters: SDK upload off always wins. On the alternate path, uploads need whitelist or
     * cc. Outside the whitelist they also need the user-experience setting. For example, sdk on,
     * whitelist off, cc on and user experience off gives false.
     */
    private void updateSwitch() {
        boolean sdk = mSdk.isSdkUpload();
        boolean authCc = mSdk.isCcUpload();
        boolean whiteList = mSdk.isInWhiteList();
        boolean userExperience = mSdk.getNubiaUserExperiencePlan();
        boolean sendByNubia = mSdk.getIsSendByNubia();
        if (!sdk) {
            mSdk.setUploadSwitch(false);
        } else if (!whiteList && !authCc && sendByNubia) {
            mSdk.setUploadSwitch(false);
        } else if (!userExperience && !whiteList){
            mSdk.setUploadSwitch(false);
        } else {
            mSdk.setUploadSwitch(true);
        }
    }

    /**
     * data.jsonStr must hold a JSON array; each element is re-serialised and the list goes out in
     * one call with sendNow false.
     */
    private void sendBatchToNubia(QueryData data) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        JSONArray arr = new JSONArray(data.jsonStr.toString());
        for (int i = 0; i < arr.length(); i ++) {
            JSONObject obj = arr.getJSONObject(i);
            list.add(obj.toString());
        }
        NubiaAnalytic.sendData(mSdk.getContext(), list, false);
    }

    /**
     * Posts one batch to the upload URL. It returns early on an empty batch, with the screen off,
     * or with network use off, and in those cases the rows stay unmarked.
     */
    private void postBatchToReYun(QueryData data, boolean needRelease, boolean checkMore) throws JSONException {
    	if (data.idList.size() == 0) {
    		CommonUtil.logd(TAG, "data size equals zero, so stop post");
    		return;
    	}

    	if (!CommonUtil.isScreenOn(mSdk.getContext())) {
    		return;
    	}

        if (!ReYunSDKManager.getInstance().getSdkIsUseNet()) {
        	CommonUtil.logd(TAG, "sdk is not use net");
        	return;
        }

        CommonUtil.logd(TAG, "postBatchToReYun, count = " + data.idList.size());
        CommonUtil.logd(TAG, "postBatchToReYun, count = " + data.jsonStr);
        // send data to server by batch
        ReYunPostBatchListener listener =
                new ReYunPostBatchListener(data, needRelease, mSdk.getRetryCountLimit(), checkMore);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("src", "sdk");
        // Rows are marked 1 before the post; the listener later unmarks them on failure or removes
        // the marks on success.
        setDataStatus(data, 1);
        ReYunHttp.postJson(mSdk.getContext(), mSdk.getUploadUrl("batch"),
                mSdk.makeParams(params, data.jsonStr.toString()), listener, 2);

        // Runs once the post has been started, without waiting for its result.
        checkAuditSend();
    }

    /**
     * Synchronized so two batch successes cannot both pass the in-flight check and start two
     * urgent posts.
     */
    private synchronized void postUrgentToReYun() {
    	long date = System.currentTimeMillis();
    	boolean isMostEffort = mSdk.getIsMostEffort();
    	CommonUtil.logd(TAG, "postUrgentToReYun, isMostEffort = " + isMostEffort +",mIsSendingUrgent:" + mIsSendingUrgent);
    	if (!isMostEffort) {
    		return;
    	}

    	if (mIsSendingUrgent) {
    		return;
    	}

    	// The throttle allows one attempt per 60 s: an attempt at t blocks another until t + 60
    	// 001 ms.
    	if (date - mSendUrgentTime <= 60 *1000) {
    		return;
    	}
    	// The time and the in-flight flag are set before the provider is read, so an empty result
    	// still uses up the 60-second window.
    	mSendUrgentTime = date;
		mIsSendingUrgent = true;
    	QueryData data = getUrgentData();
    	if (data == null || data.idList == null || data.idList.size() == 0) {
    		CommonUtil.logd(TAG, "postUrgentToReYun, data is empty ");
            mIsSendingUrgent = false;
    		return;
    	}

    	ReYunPostUrgentListener listener = new ReYunPostUrgentListener(data);
    	HashMap<String, String> params = new HashMap<String, String>();
      	params.put("src", "sdk");
      	ReYunHttp.postJson(mSdk.getContext(), mSdk.getUploadUrl("batch"),
                mSdk.makeParams(params, data.jsonStr.toString()), listener, 0);
    }

    /**
     * Callback for one batch post; it owns the rows of that post and the flags for follow-up work.
     */
    private class ReYunPostBatchListener implements ReYunHttp.IReYunHttpListener {

        QueryData mData;
        boolean mNeedReleaseSDK;
        private boolean mNeedSplitData;

        /**
         * retryCountLimit is accepted but not stored.
         */
        public ReYunPostBatchListener(QueryData data, boolean releaseSDK,
                                      int retryCountLimit, boolean splitData) {
            mData = data;
            mNeedReleaseSDK = releaseSDK;
            mNeedSplitData = splitData;
        }

        @Override
        public void onFailure(Throwable tr, String responseBody) {
            CommonUtil.loge(TAG, "BatchJsonHttpResponseHandler.onFailure\nexception=[" + tr.getMessage() + "]\n"
                    + " responseBody=" + responseBody);

            // reset status
            setDataStatusToNormal(mData);
        }

        @Override
        public void onSuccess(int statusCode, JSONObject responseBody) {
            try {
                CommonUtil.logi(TAG, "@[^_^]@ BatchJsonHttpResponseHandler.onSuccess\nresponseBody="
                        + responseBody.toString());

                // delete from dbase
                deleteRecordsByIds(mData);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // check if there is more data to be sent
            if (mNeedSplitData) {
                // The follow-up uses checkLimit false, so it sends whatever is left without
                // waiting for the threshold.
                postBatch(mNeedReleaseSDK, false);
            } else {
                if (mNeedReleaseSDK) {
                    mSdk.release();
                }
            }

            // The marks are removed even if deleting the rows threw.
            removeDataStatus(mData);

            // Each successful batch gives the urgent rows a chance to go out too, subject to that
            // method's throttle.
            postUrgentToReYun();
        }
    }

    /**
     * Callback for an urgent post; on success its rows are deleted from the external provider.
     */
    private class ReYunPostUrgentListener implements ReYunHttp.IReYunHttpListener {

        QueryData mData;

        public ReYunPostUrgentListener(QueryData data) {
            mData = data;
        }

        @Override
        public void onFailure(Throwable tr, String responseBody) {
            CommonUtil.loge(TAG, "BatchJsonHttpResponseHandler.onFailure\nexception=[" + tr.getMessage() + "]\n"
                    + " responseBody=" + responseBody);

            // Clearing the flag lets the next batch success try again once the 60 s have passed.
            mIsSendingUrgent = false;
            // reset status
            setDataStatusToNormal(mData);
        }

        @Override
        public void onSuccess(int statusCode, JSONObject responseBody) {
            try {
                CommonUtil.logi(TAG, "@[^_^]@ BatchJsonHttpResponseHandler.onSuccess\nresponseBody="
                        + responseBody.toString());

                mIsSendingUrgent = false;
               	// The provider rows are deleted only after the server accepted them.
               	delUrgentData(mData.idList);
            } catch (Exception e) {
                e.printStackTrace();
            }

            removeDataStatus(mData);
        }
    }

    /**
     * Turns stored audit records into "audit" custom events when switch 8 is on.
     */
    private void checkAuditSend() {
        // send audit data at most once every 3 hours
        try {
            if(!ReYunSDKManager.hasSwitch(8)) {
                return;
            }
            long auditTime = getAuditTime(mSdk.getContext());
            long current = System.currentTimeMillis();
            // 10 800 000 ms = 3 × 3600 × 1000. With no saved time, getAuditTime returns 0, so the
            // first check always sends.
            if (current - auditTime >= 10800000L) {
                // The time is saved before the query, so a failure below still waits the full
                // interval before the next try.
                saveAuditTime(mSdk.getContext());

                ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(mSdk.getContext());
                rdb.open();
                long time = mSdk.calculateRealTime();
                List<AuditData> data = rdb.queryAuditAll(time);
                int size = data.size();
                for (int i=0; i<size; i++){
                    AuditData d = data.get(i);
                    // These events go back through the SDK with the name "audit", which
                    // trackAuditData and addAuditRecord exclude from audit recording.
                    mSdk.trackCustomEvent("audit", "audit",
                            "1", d.map, d.mAccountId);
                }

                // Records older than the given time are washed out after they have been sent.
                rdb.washOldData(time);
                rdb.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each id in turn; an exception stops at the current id and is only logged.
     */
    private void deleteRecordsByIds(QueryData data) {
        try {
            ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(mSdk.getContext());
            rdb.open();
            int len = data.idList.size();
            for (int i=0; i<len; i++) {
                rdb.deleteFromGameById(data.idList.get(i));
            }
            rdb.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears every entry in the "ds" file.
     */
    void clearDataStatus() {
        try {
            SharedPreferences sp = mSdk.getContext().getSharedPreferences("ds", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.clear();
            edit.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setDataStatusToNormal(QueryData data) {
        setDataStatus(data, 0);
    }

    /**
     * Sets the "ds" status of each row; 1 marks a row as being sent, and queries skip it until
     * its post fails or succeeds.
     */
    private void setDataStatus(QueryData data, int status) {
        SharedPreferences sp = mSdk.getContext().getSharedPreferences("ds", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        for (String id : data.idList) {
            edit.putInt(id, status);
        }
        edit.commit();
    }

    /**
     * Removing a mark leaves the id with no entry, unlike setDataStatusToNormal, which writes 0.
     */
    private void removeDataStatus(QueryData data) {
        SharedPreferences sp = mSdk.getContext().getSharedPreferences("ds", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        for (String id : data.idList) {
            edit.remove(id);
        }
        edit.commit();
    }

    /**
     * Stores the time of the last batch post in "ry" for the 60-second check; it does nothing
     * without a context.
     */
    private void savePostBatchTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("ry", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("post_batch_time", System.currentTimeMillis());
            edit.commit();
        }
    }

    /**
     * Returns 0 with no context or no saved time, which makes the 60-second check in sendReyundata
     * pass.
     */
    private long getPostBatchTime(Context context) {
        if (context == null) {
            return 0;
        }

        SharedPreferences sp = context.getSharedPreferences("ry", Context.MODE_PRIVATE);
        return sp.getLong("post_batch_time", 0);
    }

    /**
     * Stores the time of the last audit send in "ry".
     */
    private void saveAuditTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("ry", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("audit_time", System.currentTimeMillis());
            edit.commit();
        }
    }

    /**
     * Returns 0 with no context or no saved time, which makes checkAuditSend run.
     */
    private long getAuditTime(Context context) {
        if (context == null) {
            return 0;
        }

        SharedPreferences sp = context.getSharedPreferences("ry", Context.MODE_PRIVATE);
        return sp.getLong("audit_time", 0);
    }

    /**
     * Reads every row from the urgent provider into a QueryData of string ids and JSON objects; it
     * returns null if the provider is missing or the result is empty.
     */
    private QueryData getUrgentData() {
        if (TextUtils.isEmpty(mUrgentProvider)) {
            return null;
        }
        if (mSdk.getContext() == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(mUrgentProvider);
            PackageManager pm = mSdk.getContext().getPackageManager();
            // Resolving first means a device without the provider returns null without a query.
            ProviderInfo ri = pm.resolveContentProvider(uri.getAuthority(), 0);
            if (ri == null) {
                CommonUtil.logi(ReYunConst.TAG, "resolveContentProvider return");
                return null;
            }
            CommonUtil.logi(ReYunConst.TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
            // From API 17 an unstable client is used, so a crash in the provider's process
            // surfaces as an exception here and is caught.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ContentProviderClient cpc =
                        mSdk.getContext().getContentResolver().acquireUnstableContentProviderClient(uri);
                CommonUtil.logi(ReYunConst.TAG, "cpc:" + cpc);
                if (cpc != null) {
                    try {
                        cursor = cpc.query(uri, null, null, null, null);
                    } catch (Exception e) {
                        CommonUtil.logi(ReYunConst.TAG, "Failed to query for remote ids " + e);
                    }
                    // ContentProviderClient is closed through AutoCloseable from API 24; older
                    // versions use release().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cpc instanceof AutoCloseable) {
                        cpc.close();
                    } else {
                        cpc.release();
                    }
                }
            } else {
                // low vesion
                cursor = mSdk.getContext().getContentResolver().query(uri, null, null, null, null);
            }
        } catch (Exception e) {
            CommonUtil.logi(ReYunConst.TAG, "Failed to get remote ids " + e);
        }

        if (cursor != null && cursor.getCount() > 0) {
            QueryData qd = null;
            ArrayList<String> ids = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray();
            while (cursor.moveToNext()) {
                // Each row must have an integer "id" and a blob "value"; the id is kept as a
                // string for delUrgentData's arguments.
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                byte[] data = cursor.getBlob(cursor.getColumnIndex("value"));
                ids.add(id + "");
                jsonArray.put(ReYunDatabaseUtil.getInstance(mSdk.getContext()).byteArrayToJsonObj(data));
            }
            qd = new QueryData(ids, jsonArray, null);
            if (cursor != null) {
                cursor.close();
            }

            return qd;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            CommonUtil.logi(ReYunConst.TAG, "cursor is null:");
            return null;
        }
    }

    /**
     * Deletes the given ids from the urgent provider; it returns early if there is no URI, no
     * context, or no ids.
     */
    private void delUrgentData(ArrayList<String> idList) {
        if (TextUtils.isEmpty(mUrgentProvider)) {
            return ;
        }

        if (mSdk.getContext() == null) {
            return ;
        }

        if (idList == null || idList.size() <= 0){
            return ;
        }

        try {
            Uri uri = Uri.parse(mUrgentProvider);
            PackageManager pm = mSdk.getContext().getPackageManager();
            ProviderInfo ri = pm.resolveContentProvider(uri.getAuthority(), 0);
            if (ri == null) {
                CommonUtil.logi(ReYunConst.TAG, "resolveContentProvider return");
                return ;
            }
            CommonUtil.logi(ReYunConst.TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

            String[] params = new String[idList.size()];
            // One placeholder per id: for example, 3 ids give "id in (?,?,?)", with the ids bound
            // in order from params.
            String where = "id in (" + TextUtils.join(",", Collections.nCopies(params.length, "?")) + ")";
            for (int i=0; i<idList.size(); i++){
                params[i] = idList.get(i);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ContentProviderClient cpc =
                        mSdk.getContext().getContentResolver().acquireUnstableContentProviderClient(uri);
                CommonUtil.logi(ReYunConst.TAG, "cpc:" + cpc);
                if (cpc != null) {
                    try {
                        cpc.delete(uri, where, params);
                    } catch (Exception e) {
                        CommonUtil.logi(ReYunConst.TAG, "Failed to query for remote ids " + e);
                    }
                    // The client is closed or released the same way as in getUrgentData.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cpc instanceof AutoCloseable) {
                        cpc.close();
                    } else {
                        cpc.release();
                    }
                }
            } else {
                // low vesion
                mSdk.getContext().getContentResolver().delete(uri, where, params);
            }
        } catch (Exception e) {
            CommonUtil.logi(ReYunConst.TAG, "Failed to get remote ids " + e);
        }
    }
}
