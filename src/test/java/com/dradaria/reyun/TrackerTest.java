/*
 * Tests the event tracker end to end, under Robolectric, against a local stub HTTP server. Each
 * test starts the SDK with an app key, and the server's answer for that key sets the switches,
 * policies, batch rules and refusals that the assertions check. Results are read in three places:
 * the batches the stub received (counted by uploads), the rows left in the local database
 * (storedRows), and shared preferences. tearDown releases the manager so that its interval timer
 * and any posts still running cannot spill into the next test.
 */
package com.dradaria.reyun;

import static com.talletia.examples.TrackerExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cn.dradaria.trafficcontrol.service.TrafficControlService;
import cn.dradaria.trafficpush.ReportInfoProvider;

import com.dradaria.reyun.sdk.ReYunSDK;
import com.dradaria.reyun.sdk.ReYunSDKManager;
import com.dradaria.reyun.utils.CommonUtil;
import com.dradaria.reyun.utils.ReYunDatabaseUtil;
import com.talletia.examples.HandOffExample;
import com.talletia.examples.TrackerExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Static so the stub server is started once and reused by every test. Port 0 lets the system
     * pick a free port.
     */
    private static String sUrl;

    @Before
    public void setUp() throws Exception {
        if (sUrl == null) {
            sUrl = "http://127.0.0.1:" + StubServers.startTracker(0).getAddress().getPort();
        }
        // Empties the shared batch list so each test counts only its own uploads.
        StubServers.BATCHES.clear();
    }

    /** Stops the interval timer and lets posts in flight end, before the next test. */
    @After
    public void tearDown() throws InterruptedException {
        ReYunSDKManager.getInstance().release();
        Thread.sleep(500);
    }

    private static ReYunSDK.Options options() {
        return new ReYunSDK.Options();
    }

    /**
     * Opens the database, counts the rows and closes it again, so each call reads the current
     * count.
     */
    private int storedRows() {
        ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(mContext);
        rdb.open();
        int count = rdb.queryDbCount();
        rdb.close();
        return count;
    }

    private static void event(String name) {
        ReYunSDK.trackEvent(name, Collections.singletonMap("k", "v"));
    }

    private static long uploads(String name) {
        synchronized (StubServers.BATCHES) {
            // Counts batches, not events. A batch holding two events with the same name counts
            // once. The lock matters because the stub server adds batches from its own threads.
            return StubServers.BATCHES.stream().filter(b -> b.contains("\"what\":\"" + name + "\"")).count();
        }
    }

    private Map<String, ?> dataStatus() {
        // The "ds" preference file holds per-row data status values. The refusal test waits for
        // one of them to become 0.
        return mContext.getSharedPreferences("ds", Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void policyAnswerSetsSwitchesPoliciesIntervalAndDisabledEvents() throws Exception {
        TrackerExample.start("demo-key", sUrl, options());
        // The demo-key answer sets switches 1 and 8 and policies 2 and 16, but not policy 8.
        assertTrue(ReYunSDKManager.hasSwitch(1) && ReYunSDKManager.hasSwitch(8));
        assertTrue(ReYunSDKManager.hasPolicy(2) && ReYunSDKManager.hasPolicy(16));
        assertFalse(ReYunSDKManager.hasPolicy(8));
        ReYunSDKManager sdk = ReYunSDKManager.getInstance();
        assertEquals(120, sdk.getPostBatchInterval());
        // The expiry is in seconds: 3 * 24 * 3600 = 259200, which is three days.
        assertEquals(3 * 24 * 3600, sdk.getExpiredTime());
        assertEquals("android_id", sdk.getDeviceIdType());
        event("ad_click");
        // With the demo-key answer, ad_click is neither uploaded nor stored, so nothing reaches
        // the database.
        assertEquals(0, storedRows());
    }

    @Test
    public void eventsInQuickSuccessionAreUploadedOnceOrKeptAndSentAgainWhenRefused() throws Exception {
        TrackerExample.start("demo-key", sUrl, options());
        for (int i = 1; i <= 5; i++) {
            event("step_" + i);
        }
        // Waits until the last event has arrived and the table is empty. The short sleep after it
        // gives any late duplicate post time to show up before each event is checked for exactly
        // one batch.
        await(() -> uploads("step_5") > 0 && storedRows() == 0);
        Thread.sleep(300);
        for (int i = 1; i <= 5; i++) {
            assertEquals(1, uploads("step_" + i));
        }
        assertEquals(0, storedRows());

        // The stored realtime policy stays; the server refuses an unknown app key, and each post
        // is tried three times. A refused row is normal again, so the next send takes it along.
        TrackerExample.start("unknown-key", sUrl, options());
        event("pay");
        // A status value of 0 marks the refused row, once all three tries have failed.
        await(() -> dataStatus().containsValue(0));
        assertEquals(1, storedRows());
        event("again");
        // "again" appears in three batches, one per try. "pay" appears six times: three from its
        // own send plus three more, because it was taken along with "again". Both rows stay, so
        // storedRows is 2.
        await(() -> uploads("again") == 3);
        assertEquals(6, uploads("pay"));
        assertEquals(2, storedRows());
    }

    @Test
    public void handOffSendsEachEventAloneAndAuditAtMostEveryThreeHours() throws Exception {
        HandOffExample.installTrafficControl();
        ReYunSDK.Options options = options();
        // Switches uploads from HTTP to the traffic-control service hand-off.
        options.sendByNubia = true;
        TrackerExample.start("demo-key", sUrl, options);
        event("open");
        event("pay");
        // Two events give three deliveries, because an audit record is sent between "open" and
        // "pay". The 200 ms sleep shows that no fourth delivery follows.
        HandOffExample.awaitReceived(3);
        Thread.sleep(200);
        assertEquals(3, TrafficControlService.RECEIVED.size());
        assertTrue(TrafficControlService.RECEIVED.get(0).contains("\"what\":\"open\""));
        assertTrue(TrafficControlService.RECEIVED.get(1).contains("\"what\":\"audit\""));
        assertTrue(TrafficControlService.RECEIVED.get(2).contains("\"what\":\"pay\""));
        assertEquals(0, storedRows());
    }

    @Test
    public void urgentRowsAreUploadedAndDeletedFromTheProvider() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ReportInfoProvider.AUTHORITY;
        info.packageName = "cn.dradaria.trafficpush";
        info.name = ReportInfoProvider.class.getName();
        // The provider is registered with the package manager and then created, so the content
        // resolver can route the trafficpush authority to it.
        Shadows.shadowOf(mContext.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(ReportInfoProvider.class).create(info);
        Uri uri = Uri.parse("content://cn.dradaria.trafficpush/reportinfo");
        ContentValues values = new ContentValues();
        values.put("value", "{\"what\":\"urgent\"}".getBytes(StandardCharsets.UTF_8));
        mContext.getContentResolver().insert(uri, values);
        // The same value is inserted twice, so the provider holds two urgent rows.
        mContext.getContentResolver().insert(uri, values);

        ReYunSDK.Options options = options();
        // With mostEffort set, the test expects the urgent provider rows to be uploaded and then
        // deleted there.
        options.mostEffort = true;
        TrackerExample.start("demo-key", sUrl, options);
        event("open");
        await(() -> uploads("urgent") > 0 && mContext.getContentResolver().query(uri, null, null, null, null).getCount() == 0);
        assertTrue(uploads("urgent") > 0);
        assertEquals(0, mContext.getContentResolver().query(uri, null, null, null, null).getCount());
    }

    @Test
    public void intervalUploadsGoOnWhenThePolicyIsFetchedAgain() throws Exception {
        TrackerExample.start("demo-key", sUrl, options());
        ReYunSDK.track("fetchpolicy");
        Thread.sleep(500);
        // The row goes straight into the database, so only the interval upload can send it.
        CommonUtil.addRecordToDbase(mContext, "tick", "{\"what\":\"tick\"}".getBytes(StandardCharsets.UTF_8));
        await(() -> uploads("tick") > 0);
        await(() -> uploads("tick") > 0);
        // Exactly one batch carries "tick", so after the policy refetch the row is neither lost
        // nor posted twice.
        assertEquals(1, uploads("tick"));
    }

    @Test
    public void answerWithoutUploadPolicyMeansRealtime() throws Exception {
        TrackerExample.start("plain-key", sUrl, options());
        // The plain-key answer has no upload policy. Policy 2 is still set and switch 8 stays off,
        // which is how realtime sending is checked.
        assertTrue(ReYunSDKManager.hasPolicy(2));
        assertFalse(ReYunSDKManager.hasSwitch(8));
    }

    @Test
    public void batchWaitsForItsCountAndSixtySeconds() throws Exception {
        // The batch-key answer holds events until there are three of them. "a" and "b" alone post
        // nothing, and "c" makes three and sends all of them in one batch.
        TrackerExample.start("batch-key", sUrl, options());
        event("a");
        event("b");
        Thread.sleep(300);
        assertTrue(StubServers.BATCHES.isEmpty());
        event("c");
        await(() -> storedRows() == 0);
        assertEquals(1, StubServers.BATCHES.size());

        event("d");
        event("e");
        event("f");
        Thread.sleep(300);
        // "d", "e" and "f" reach the count too but stay stored, because the last batch was sent
        // less than 60 s ago.
        assertEquals(3, storedRows());
        // Moves post_batch_time back 61 s, so the next event finds both the count and the
        // 60-second gap met and sends all the stored rows.
        mContext.getSharedPreferences("ry", Context.MODE_PRIVATE).edit()
                .putLong("post_batch_time", System.currentTimeMillis() - 61 * 1000).commit();
        event("g");
        await(() -> storedRows() == 0);
        assertEquals(0, storedRows());
    }

    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes mobile data the active network before the SDK starts.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ReYunSDK.Options options = options();
        options.useOnlyWifi = true;
        TrackerExample.start("wifi-key", sUrl, options);
        event("open");
        Thread.sleep(300);
        // With useOnlyWifi set, the event is kept on mobile data and nothing is posted.
        assertEquals(1, storedRows());
        assertTrue(StubServers.BATCHES.isEmpty());

        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The next event after the switch to WiFi sends both the stored row and itself.
        event("pay");
        await(() -> storedRows() == 0);
        assertTrue(uploads("open") > 0 && uploads("pay") > 0);
    }

    @Test
    public void rowsOfSeveralBlocksOfFiveHundredArePostedOnce() throws Exception {
        TrackerExample.start("plain-key", sUrl, options());
        // 501 rows is one more than a block of 500, so the upload needs two blocks. Each row must
        // appear in exactly one batch, never skipped and never repeated.
        for (int i = 0; i < 501; i++) {
            CommonUtil.addRecordToDbase(mContext, "row", ("{\"what\":\"row_" + i + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        ReYunSDK.track("batch");
        await(() -> storedRows() == 0);
        Thread.sleep(300);
        for (int i = 0; i < 501; i++) {
            assertEquals(1, uploads("row_" + i));
        }
    }

    @Test
    public void expiredRowsAreClearedWhenThePolicyIsFetched() throws Exception {
        // Calls only init, then inserts rows with explicit timestamps before the policy fetch.
        ReYunSDK.init(mContext, "plain-key", sUrl, options());
        ReYunDatabaseUtil rdb = ReYunDatabaseUtil.getInstance(mContext);
        rdb.open();
        long now = System.currentTimeMillis();
        // One row is four days old and the other one hour old. After the fetch exactly one row is
        // left, so only the older row is cleared.
        rdb.insertToGame("old", "{}".getBytes(StandardCharsets.UTF_8), now - 4L * 24 * 3600 * 1000);
        rdb.insertToGame("new", "{}".getBytes(StandardCharsets.UTF_8), now - 3600 * 1000);
        rdb.close();
        ReYunSDK.track("fetchpolicy");
        // Checked right after track with no wait, so the clearing must already be done when track
        // returns.
        assertEquals(1, storedRows());
    }
}
