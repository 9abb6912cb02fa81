/*
 * Tests, under Robolectric, the hand-off of analytics data to a bound traffic-control service.
 * Each test that talks to the service first calls installTrafficControl. It then waits with
 * awaitReceived(n) until TrafficControlService.RECEIVED holds n values, and only then compares
 * that list, because delivery goes through a service binding and does not finish inside the send
 * call. ServiceRequestHandler takes the requests, binds, and reports whether the connection is
 * free or the service is available. DisconnectTask asks an IDisconnectListener, on the main
 * looper, whether an idle connection may be dropped.
 */
package cn.dradaria;

import static com.talletia.examples.HandOffExample.awaitReceived;
import static com.talletia.examples.HandOffExample.installTrafficControl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import cn.dradaria.analytic.sdk.NubiaAnalytic;
import cn.dradaria.analytic.util.AppUtil;
import cn.dradaria.trafficcontrol.binder.ServiceRequestHandler;
import cn.dradaria.trafficcontrol.interfaces.IDisconnectListener;
import cn.dradaria.trafficcontrol.service.DisconnectTask;
import cn.dradaria.trafficcontrol.service.ServiceRequest;
import cn.dradaria.trafficcontrol.service.TrafficControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HandOffTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sendDataReachesTheServiceInOrder() throws Exception {
        installTrafficControl();
        // The service must record the two values in list order.
        NubiaAnalytic.sendData(mContext, Arrays.asList("first", "second"), false);
        awaitReceived(2);
        assertEquals(Arrays.asList("first", "second"), TrafficControlService.RECEIVED);
    }

    /**
     * Wraps one value in a single-element list. Every handler test passes the same true flag.
     */
    private static ServiceRequest request(String value) {
        return new ServiceRequest(Collections.singletonList(value), true);
    }

    @Test
    public void requestsQueuedBeforeTheBindingAreAllDelivered() throws Exception {
        installTrafficControl();
        ServiceRequestHandler handler = new ServiceRequestHandler(mContext);
        handler.sendRequest(request("a"));
        handler.sendRequest(request("b"));
        handler.sendRequest(request("c"));
        // Right after three sends the binding has not answered yet, so the handler still counts
        // the connection as busy.
        assertFalse(handler.isConnectionFree());
        awaitReceived(3);
        assertEquals(Arrays.asList("a", "b", "c"), TrafficControlService.RECEIVED);
        // Once all three are delivered the connection reads as free again, which is the state
        // DisconnectTask checks before dropping it.
        assertTrue(handler.isConnectionFree());
    }

    @Test
    public void afterBinderDeathTheNextSendReconnects() throws Exception {
        installTrafficControl();
        ServiceRequestHandler handler = new ServiceRequestHandler(mContext);
        handler.sendRequest(request("before"));
        awaitReceived(1);
        // Calls the death callback directly instead of killing a process. The handler must then
        // report the service as unavailable, and the next send must still return true and rebind.
        handler.binderDied();
        assertFalse(handler.isServiceAvailable());
        assertTrue(handler.sendRequest(request("after")));
        awaitReceived(2);
        assertEquals(Arrays.asList("before", "after"), TrafficControlService.RECEIVED);
    }

    @Test
    public void aBindLeftUnansweredIsTriedAgainAfterManyIdleDrops() throws Exception {
        installTrafficControl();
        // As on a device, unbinding calls no onServiceDisconnected.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // A bind made while answer[0] is false is never answered.
        final boolean[] answer = {true};
        // Returning itself as the application context keeps any bind made through
        // getApplicationContext on the overridden bindService below.
        Context context = new ContextWrapper(mContext) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                // When answer[0] is false this returns true without calling super, so the bind
                // looks accepted but its ServiceConnection never gets a callback.
                return !answer[0] || super.bindService(service, conn, flags);
            }
        };
        ServiceRequestHandler handler = new ServiceRequestHandler(context);
        // Six rounds of send, wait and explicit disconnect build up the idle drops the test name
        // refers to before the unanswered bind.
        for (int i = 1; i <= 6; i++) {
            handler.sendRequest(request("r" + i));
            awaitReceived(i);
            handler.disconnect(context);
        }
        answer[0] = false;
        handler.sendRequest(request("lost"));
        // The handler's 10 s wait for an answer runs on the wall clock.
        Thread.sleep(10100);
        answer[0] = true;
        handler.sendRequest(request("again"));
        awaitReceived(8);
        // "lost" is expected among the eight values, so the request sent during the unanswered
        // bind must survive and be delivered once "again" gets a working binding.
        assertEquals("[r1, r2, r3, r4, r5, r6, lost, again]", TrafficControlService.RECEIVED.toString());
    }

    @Test
    public void idleConnectionIsDroppedOnlyWhenNothingWaits() {
        final boolean[] free = {false};
        final int[] disconnects = {0};
        IDisconnectListener listener = new IDisconnectListener() {
            @Override
            public void disconnect(Context context) {
                disconnects[0]++;
            }

            @Override
            public boolean isConnectionFree() {
                return free[0];
            }
        };
        // The listener reports busy at first, so the first idle period must end with no
        // disconnect.
        DisconnectTask.getInstance(listener).trigger(mContext);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DisconnectTask.IDLE_TIMEOUT_MS));
        assertEquals(0, disconnects[0]);
        free[0] = true;
        // A second period with the listener now free gives exactly one disconnect. The check
        // therefore runs again after a busy answer instead of stopping.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DisconnectTask.IDLE_TIMEOUT_MS));
        assertEquals(1, disconnects[0]);
    }

    @Test
    public void sendByNamesTheInstalledService() {
        // getSendBy gives 0 with no service installed and 1 once it is installed.
        assertEquals(0, AppUtil.getSendBy(mContext));
        installTrafficControl();
        assertEquals(1, AppUtil.getSendBy(mContext));
    }
}
