/*
 * Receives tracked events and commands, and is released to stop tracking.
 */
package com.dradaria.reyun.sdk;

import org.json.JSONObject;

public interface IPointTracker {

    void track(String eventName, JSONObject properties);

    void track(String eventName, JSONObject properties, boolean sendNow);

    void release();
}
