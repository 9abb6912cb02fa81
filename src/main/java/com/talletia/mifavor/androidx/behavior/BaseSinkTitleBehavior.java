package com.talletia.mifavor.androidx.behavior;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Base of the sinking title behaviors: the title view depends on the AppBarLayout, so
 * CoordinatorLayout calls onDependentViewChanged whenever the bar moves.
 */
public class BaseSinkTitleBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Width taken off the title when the bar is fully collapsed (toolbar end padding plus menu).
     */
    protected int mCollapsedTitleWidthDecrement;

    public BaseSinkTitleBehavior(int collapsedTitleWidthDecrement) {
        mCollapsedTitleWidthDecrement = collapsedTitleWidthDecrement;
    }

    public void setCollapsedTitleWidthDecrement(int collapsedTitleWidthDecrement) {
        mCollapsedTitleWidthDecrement = collapsedTitleWidthDecrement;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child,
                                   @NonNull View dependency) {
        return dependency instanceof AppBarLayout;
    }
}
