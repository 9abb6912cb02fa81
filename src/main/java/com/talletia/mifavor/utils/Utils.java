package com.talletia.mifavor.utils;

import android.content.Context;

public class Utils {

    /**
     * Pixels to density-independent pixels, rounded to the nearest whole dp.
     */
    public static int px2dp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
