/*
 * Static layout helpers: an orientation check picks which title-width dimension to return, and two
 * text helpers measure with one shared Paint whose text size each call sets before reading.
 */
package com.talletia.mifavor.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talletia.extres.R;

public class SinkUtils {

    private static final String TAG = "SinkUtils";
    private static final boolean DEBUG = false;

    /**
     * Shared by both text helpers; each call overwrites the text size, so a result never depends
     * on an earlier call, though calls must not overlap across threads.
     */
    private static final Paint PAINT_FOR_CALCULATE = new Paint();

    public static boolean isLandscape(@NonNull Resources resources) {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns 0 for a null context, otherwise the landscape or portrait dimension in pixels, as
     * chosen by isLandscape.
     */
    public static int calculateTitleViewWidth(Context context) {
        if (context == null) {
            Log.w(TAG, "calculateTitleViewWidth, context is null !!!");
            return 0;
        }
        Resources resources = context.getResources();
        boolean isLandScape = isLandscape(resources);
        return isLandScape ?
                resources.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_title_width_landscape)
                :
                resources.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_title_width);
    }

    /**
     * 计算指定字号（px）下文字的行高
     */
    public static int calculateTextHeight(float textSizePx) {
        PAINT_FOR_CALCULATE.setTextSize(textSizePx);
        Paint.FontMetrics fontMetrics = PAINT_FOR_CALCULATE.getFontMetrics();
        // Height spans the font's full top-to-bottom extent and is rounded up; e.g. top −15.2 and
        // bottom 4.1 give 19.3, returned as 20.
        return (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
    }

    /**
     * 提供给外部计算期望文字长度的入口
     *
     * @param text 需要求展示长度的字符串
     * @param textSizePx 字符串需要展示的的尺寸（px）
     */
    public static int calculateDesiredTextWidth(@NonNull String text,
            float textSizePx) {
        PAINT_FOR_CALCULATE.setTextSize(textSizePx);
        // Rounded up so the text fits, e.g. a measured 10.7 px becomes 11.
        return (int) Math.ceil(PAINT_FOR_CALCULATE.measureText(text));
    }


}
