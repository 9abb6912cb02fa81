/*
 * Holds the log tag string for the tracker's log output.
 */
package com.dradaria.reyun.utils;

public class ReYunConst {

    public static final String TAG = "ReYunSDK";
}
