/*
 * Builds a sinking-title page on BaseSinkActivity. onCreate puts a press button and 60
 * fixed-height rows in a NestedScrollView inside the base class's coordinator root, then sets the
 * title from the intent extras. The other methods expose the base class's collapse control, its
 * title update and its views, so SinkExample can drive and inspect them.
 */
package com.talletia.examples;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.talletia.mifavor.androidx.widget.sink.BaseSinkActivity;
import com.talletia.mifavor.utils.ClickScaleAnimHelperListener;

/**
 * The caller's part of the sinking-title page: a page extending BaseSinkActivity with scrolling
 * content, its title (and a secondary title from the extra "secondary") and one pressable button.
 */
public class SinkDemoActivity extends BaseSinkActivity {

    public Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base layout is inflated with a theme that has no action
        // bar.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        mButton = new Button(this);
        mButton.setText("Press");
        // This listener is what changes the button's scale on press and release, which SinkExample
        // reads back.
        mButton.setOnTouchListener(new ClickScaleAnimHelperListener(mButton));
        content.addView(mButton);
        // 60 rows of 120 px make the content taller than the screen, so it can scroll under the
        // app bar.
        for (int i = 0; i < 60; i++) {
            TextView row = new TextView(this);
            row.setText("Row " + i);
            row.setHeight(120);
            content.addView(row);
        }
        NestedScrollView scrollView = new NestedScrollView(this);
        scrollView.addView(content);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        // ScrollingViewBehavior places the scroll view below the AppBarLayout and passes its
        // scrolls on, so the bar can collapse.
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        mRootCoordinatorLy.addView(scrollView, params);

        String title = getIntent().getStringExtra("title");
        // A missing title falls back to "Settings"; a missing secondary is passed on as null.
        initTitleView(title == null ? "Settings" : title, getIntent().getStringExtra("secondary"));
    }

    public void setExpanded(boolean expanded) {
        initPageSinkStatus(expanded);
    }

    public void retitle(String primary, String secondary) {
        updateTitleView(primary, secondary, true, true, true);
    }

    public AppBarLayout appBar() {
        return mAppBarLy;
    }

    public TextView primaryTitle() {
        return mPrimaryTitle;
    }

    public TextView secondaryTitle() {
        return mSecondaryTitle;
    }
}
