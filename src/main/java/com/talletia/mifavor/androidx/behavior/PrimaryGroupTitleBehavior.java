package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.talletia.extres.R;

/**
 * Moves the primary title of a page with a primary and a secondary title. Expanded, the pair is
 * centered in the bar below the status bar; collapsed, the primary sits in the toolbar.
 */
public class PrimaryGroupTitleBehavior extends BaseSinkGroupTitleBehavior {

    private final boolean mShowPrimaryTitleCollapsed;
    private final boolean mIsSearchPage;

    public PrimaryGroupTitleBehavior(@NonNull Context context, boolean primaryIconVisible,
                                     boolean primaryActionVisible, boolean secondaryActionVisible,
                                     boolean isSearchPage, @NonNull String primaryTitleText,
                                     @NonNull String secondaryTitleText) {
        super(context, primaryIconVisible, secondaryActionVisible, isSearchPage,
                primaryTitleText, secondaryTitleText);
        mShowPrimaryTitleCollapsed = primaryActionVisible;
        mIsSearchPage = isSearchPage;
    }

    /**
     * Runs inside the super constructor, so it reads only fields of the base class.
     */
    @Override
    protected float getTitleTotalTranslationRangeY() {
        return getExpandedPrimaryTitleTranslationY() - mMinPrimaryTitleTranslationY;
    }

    @Override
    protected boolean onCustomDependentViewChanged(@NonNull CoordinatorLayout parent,
                                                   @NonNull View child,
                                                   @NonNull View dependency,
                                                   float scrollProgress,
                                                   int appBarLayoutTop,
                                                   int appBarLayoutBottom,
                                                   float primaryTitleFontSize,
                                                   int primaryTitleHeight) {
        TextView titleView = (TextView) child;
        boolean collapsed = scrollProgress <= 0.0f;
        // A text appearance carries its own size, so it is applied before the interpolated size.
        if (collapsed || appBarLayoutTop == 0) {
            int style = collapsed ? R.style.mfvc_appbar_primary_font : R.style.mfvc_appbar_sink_primary_font;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextAppearance(style);
            } else {
                titleView.setTextColor(collapsed ? mPrimaryTitleTextColor : mPrimaryTitleSinkTextColor);
            }
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTitleFontSize);
        float translationY = getPrimaryTitleTranslationY(scrollProgress);
        moveTitle(titleView, mPrimaryTitleWidth, primaryTitleHeight, translationY, scrollProgress,
                appBarLayoutTop, appBarLayoutBottom, mShowPrimaryTitleCollapsed, mIsSearchPage);
        return true;
    }
}
