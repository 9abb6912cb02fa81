/*
 * Stand-in for the traffic-control service that another app on the device runs (action
 * cn.dradaria.trafficcontrol.service.TrafficControlService): its binder takes each Bundle and
 * keeps the strings it carries, in the order received.
 */
package cn.dradaria.trafficcontrol.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.dradaria.trafficcontrol.interfaces.IDataTransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrafficControlService extends Service {

    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    private final IDataTransfer.Stub mBinder = new IDataTransfer.Stub() {
        @Override
        public void transfer(Bundle data, Bundle reply) {
            reply.putInt("received", take(data));
        }

        @Override
        public void transferAsync(Bundle data) {
            take(data);
        }
    };

    private static int take(Bundle data) {
        List<String> strings = data == null ? null : data.getStringArrayList(ServiceRequest.KEY_DATA);
        if (strings != null) {
            RECEIVED.addAll(strings);
        }
        return strings == null ? 0 : strings.size();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
