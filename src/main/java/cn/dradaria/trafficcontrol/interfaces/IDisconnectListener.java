package cn.dradaria.trafficcontrol.interfaces;

import android.content.Context;

/**
 * A connection that DisconnectTask drops once it has been idle.
 */
public interface IDisconnectListener {

    void disconnect(Context context);

    /**
     * True when no request waits for the connection.
     */
    boolean isConnectionFree();
}
