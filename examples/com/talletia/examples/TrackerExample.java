package com.talletia.examples;

import android.content.Context;

import cn.dradaria.trafficcontrol.service.TrafficControlService;

import com.dradaria.reyun.sdk.ReYunSDK;
import com.dradaria.reyun.sdk.ReYunSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * The caller's part of the event tracker: starts the SDK against the tracker's server (the
 * property tracker.url, else a stand-in started here), fetches the time and the policy, tracks
 * two events, then "batchwhenquit". With -Dhandoff=true the events go to the traffic-control
 * stand-in instead.
 * README: mvn -q test -Dtest=TrackerExample [-Dtracker.url=http://127.0.0.1:8090] [-Dhandoff=true]
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    public static String trackerUrl() throws Exception {
        String url = System.getProperty("tracker.url");
        return url != null ? url : "http://127.0.0.1:" + StubServers.startTracker(0).getAddress().getPort();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Starts the SDK with the app key and fetches its policy. */
    public static void start(String appKey, String url, ReYunSDK.Options options) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReYunSDK.init(context, appKey, url, options);
        ReYunSDK.track("fetchtime");
        ReYunSDK.track("fetchpolicy");
        await(() -> ReYunSDKManager.hasPolicy(2 | 8));
        Thread.sleep(100);
    }

    @Test
    public void run() throws Exception {
        ReYunSDK.Options options = new ReYunSDK.Options();
        options.sendByNubia = Boolean.getBoolean("handoff");
        if (options.sendByNubia) {
            HandOffExample.installTrafficControl();
        }
        start("demo-key", trackerUrl(), options);
        ReYunSDK.trackEvent("open", Collections.singletonMap("page", "home"));
        ReYunSDK.trackEvent("pay", Collections.singletonMap("amount", "3"));
        ReYunSDK.track("batchwhenquit");
        if (options.sendByNubia) {
            HandOffExample.awaitReceived(2);
            System.out.println("traffic-control service received: " + TrafficControlService.RECEIVED);
        } else {
            await(() -> ReYunSDKManager.getInstance().isReleased());
            Thread.sleep(300);
            System.out.println(System.getProperty("tracker.url") != null ? "released; the server printed what it received"
                    : "released; tracker server received " + StubServers.BATCHES.size() + " batches");
        }
    }
}
