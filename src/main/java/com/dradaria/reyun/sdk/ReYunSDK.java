package com.dradaria.reyun.sdk;

import android.content.Context;

import java.util.Map;

/**
 * The event tracker's start for a caller. init hands the context, app key, the server's address
 * and the Options to ReYunSDKManager; track runs one of the SDK's own commands ("fetchpolicy",
 * "fetchtime", "batch", "batchwhenquit"); trackEvent records an event.
 */
public class ReYunSDK {

    /**
     * The caller's settings, read by ReYunSDKManager's getters.
     */
    public static class Options {
        /** Hand events to the traffic-control service (NubiaAnalytic) instead of uploading them. */
        public boolean sendByNubia;
        /** Store and send events AES-encrypted. */
        public boolean encrypt;
        /** Use the network at all. */
        public boolean useNet = true;
        /** With the server's wifi policy, upload only on wifi. */
        public boolean useOnlyWifi;
        /** After each uploaded batch, also upload the urgent data of the traffic-push provider. */
        public boolean mostEffort;
        /** The user joined the user-experience plan. */
        public boolean userExperiencePlan = true;
    }

    public static void init(Context context, String appKey, String serverUrl, Options options) {
        ReYunSDKManager.start(context, appKey, serverUrl, options);
    }

    public static void track(String command) {
        ReYunSDKManager manager = ReYunSDKManager.getInstance();
        if (manager.getTracker() != null && !manager.isReleased()) {
            manager.getTracker().track(command, null);
        }
    }

    public static void trackEvent(String eventName, Map<String, String> params) {
        ReYunSDKManager manager = ReYunSDKManager.getInstance();
        manager.trackCustomEvent(eventName, eventName, "1", params, manager.getAccountId());
    }
}
