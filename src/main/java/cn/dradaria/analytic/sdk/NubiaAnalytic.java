/*
 * Sends each list of strings as a ServiceRequest through one ServiceRequestHandler kept in static
 * state, which is rebuilt when the application context changes.
 */
package cn.dradaria.analytic.sdk;

import android.content.Context;
import android.os.Process;

import cn.dradaria.trafficcontrol.binder.ServiceRequestHandler;
import cn.dradaria.trafficcontrol.service.ServiceRequest;

import java.util.List;

/**
 * Hands lists of strings to the traffic-control service of another app, over one
 * ServiceRequestHandler for the application.
 */
public class NubiaAnalytic {

    private static ServiceRequestHandler sRequestHandler;
    private static Context sApplication;

    public static synchronized void sendData(Context context, List<String> data, boolean sendNow) {
        // Compared by identity, so a different application context, as in a new Robolectric run,
        // gets a new handler with the system-uid flag checked again.
        if (sRequestHandler == null || sApplication != context.getApplicationContext()) {
            sApplication = context.getApplicationContext();
            sRequestHandler = new ServiceRequestHandler(context);
            sRequestHandler.setIsSystemUid(Process.myUid() == Process.SYSTEM_UID);
        }
        sRequestHandler.sendRequest(new ServiceRequest(data, sendNow));
    }
}
