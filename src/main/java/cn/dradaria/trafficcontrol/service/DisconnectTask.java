/*
 * Shares one task per listener through a static map. Callers call trigger after each use, and run,
 * on the main looper, either disconnects the listener or, while a request is waiting, reposts
 * itself for another minute.
 */
package cn.dradaria.trafficcontrol.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.dradaria.trafficcontrol.interfaces.IDisconnectListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Drops an idle connection: each trigger restarts the countdown; when it runs out the listener is
 * disconnected if its connection is free, else the countdown starts again.
 */
public class DisconnectTask implements Runnable {

    public static final long IDLE_TIMEOUT_MS = 60 * 1000L;

    /**
     * Keyed by the listener, so repeated getInstance calls for one listener share a single
     * countdown.
     */
    private static final Map<IDisconnectListener, DisconnectTask> sTasks = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IDisconnectListener mListener;
    private Context mContext;

    private DisconnectTask(IDisconnectListener listener) {
        mListener = listener;
    }

    public static synchronized DisconnectTask getInstance(IDisconnectListener listener) {
        DisconnectTask task = sTasks.get(listener);
        if (task == null) {
            task = new DisconnectTask(listener);
            sTasks.put(listener, task);
        }
        return task;
    }

    public synchronized void trigger(Context context) {
        mContext = context.getApplicationContext();
        // Removing first keeps at most one pending run, so a trigger every 30 s keeps the 60 s
        // countdown from ever running out.
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, IDLE_TIMEOUT_MS);
    }

    @Override
    public synchronized void run() {
        if (mListener.isConnectionFree()) {
            // Uses the context from the latest trigger; run is posted only by trigger or by
            // itself, so mContext is already set.
            mListener.disconnect(mContext);
        } else {
            mHandler.postDelayed(this, IDLE_TIMEOUT_MS);
        }
    }
}
