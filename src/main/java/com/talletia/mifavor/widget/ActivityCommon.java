package com.talletia.mifavor.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * The window settings every MiFavor page shares: a light status bar drawn by the page, with dark
 * icons. Kept from onCreate to onDestroy of its activity.
 */
public class ActivityCommon {

    private Activity mActivity;

    public ActivityCommon(@NonNull Activity activity) {
        mActivity = activity;
    }

    public void onCreate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Window window = mActivity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void onDestroy() {
        mActivity = null;
    }
}
