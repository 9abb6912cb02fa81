/*
 * Stand-in for the device vendor's AppBarLayoutSpringBehavior (its material fork is not served):
 * a plain AppBarLayout.Behavior whose nested scrolling can be switched off and on.
 */
package com.google.android.material.appbar;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class AppBarLayoutSpringBehavior extends AppBarLayout.Behavior {

    private boolean mAcceptNestedScroll = true;

    public AppBarLayoutSpringBehavior(Context context) {
        super(context, null);
    }

    public void setAcceptNestedScroll(boolean acceptNestedScroll) {
        mAcceptNestedScroll = acceptNestedScroll;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child,
                                       @NonNull View directTargetChild, @NonNull View target,
                                       int nestedScrollAxes, int type) {
        return mAcceptNestedScroll && super.onStartNestedScroll(parent, child, directTargetChild,
                target, nestedScrollAxes, type);
    }
}
