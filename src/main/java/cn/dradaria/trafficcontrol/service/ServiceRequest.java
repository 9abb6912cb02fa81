package cn.dradaria.trafficcontrol.service;

import android.os.Bundle;
import android.os.RemoteException;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.trafficcontrol.interfaces.IDataTransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * One hand-off of strings to the traffic-control service, run on the handler's worker. The
 * Bundle holds the strings under KEY_DATA and the flag under KEY_SEND_NOW; a request sent now
 * waits for the service's reply, any other goes one-way.
 */
public class ServiceRequest implements Runnable {

    public static final String KEY_DATA = "data";
    public static final String KEY_SEND_NOW = "send_now";
    private static final String TAG = "ServiceRequest";

    private final ArrayList<String> mData;
    private final boolean mSendNow;
    private IDataTransfer mDataTransfer;

    public ServiceRequest(List<String> data, boolean sendNow) {
        mData = new ArrayList<>(data);
        mSendNow = sendNow;
    }

    public void setDataTransfer(IDataTransfer dataTransfer) {
        mDataTransfer = dataTransfer;
    }

    @Override
    public void run() {
        Bundle data = new Bundle();
        data.putStringArrayList(KEY_DATA, mData);
        data.putBoolean(KEY_SEND_NOW, mSendNow);
        try {
            if (mSendNow) {
                Bundle reply = new Bundle();
                mDataTransfer.transfer(data, reply);
                NeoLog.i(TAG, "transfer reply: " + reply);
            } else {
                mDataTransfer.transferAsync(data);
            }
        } catch (RemoteException e) {
            NeoLog.e(TAG, "transfer failed: " + e);
        }
    }
}
