/*
 * Exercises the analytics hand-off under Robolectric. installTrafficControl makes the shadow
 * package manager resolve the traffic-control action to TrafficControlService in PACKAGE, and
 * makes a bind for that intent return the service's binder. The test then sends two batches
 * through sendData and polls until the service has recorded all three strings.
 * installTrafficControl must run before any send, because it also empties the shared RECEIVED
 * list. TrackerExample reuses both helpers.
 */
package com.talletia.examples;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import cn.dradaria.analytic.sdk.NubiaAnalytic;
import cn.dradaria.analytic.util.AppUtil;
import cn.dradaria.trafficcontrol.service.TrafficControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

/**
 * The host's part of the analytics hand-off: the traffic-control stand-in is installed in the
 * package cn.dradaria.trafficcontrol and bound for the handler's intent; then strings are sent.
 * README: mvn -q test -Dtest=HandOffExample
 */
@RunWith(RobolectricTestRunner.class)
public class HandOffExample {

    public static final String PACKAGE = "cn.dradaria.trafficcontrol";

    public static void installTrafficControl() {
        Intent intent = new Intent(AppUtil.ACTION_TRAFFIC_CONTROL).setPackage(PACKAGE);
        ComponentName component = new ComponentName(PACKAGE, TrafficControlService.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = component.getClassName();
        // Registered against an intent with no package, because AppUtil.getSendBy queries by
        // action alone; the ServiceInfo built above is what that query finds.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(AppUtil.ACTION_TRAFFIC_CONTROL), info);
        TrafficControlService service = Robolectric.setupService(TrafficControlService.class);
        // Binding is matched on the intent that carries PACKAGE, so a bind with this action and
        // package gets the binder of the service just set up.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        // Cleared last, after setupService, so strings left from an earlier run don't count toward
        // awaitReceived.
        TrafficControlService.RECEIVED.clear();
    }

    /** Runs the main looper until the service holds count strings, for at most 5 s. */
    public static void awaitReceived(int count) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit; on timeout it returns without error, so callers
        // print whatever has arrived.
        for (int i = 0; i < 500 && TrafficControlService.RECEIVED.size() < count; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        installTrafficControl();
        NubiaAnalytic.sendData(RuntimeEnvironment.getApplication(), Arrays.asList("{\"event\":\"open\"}", "{\"event\":\"close\"}"), false);
        // sendNow true makes this request wait for the service's reply instead of going one-way.
        NubiaAnalytic.sendData(RuntimeEnvironment.getApplication(), Arrays.asList("{\"event\":\"now\"}"), true);
        awaitReceived(3);
        System.out.println("traffic-control service received: " + TrafficControlService.RECEIVED);
    }
}
