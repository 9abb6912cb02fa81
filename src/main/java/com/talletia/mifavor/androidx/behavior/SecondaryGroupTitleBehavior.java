package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Moves the secondary title of a page with a primary and a secondary title. Its font size stays
 * fixed; it follows the primary title and always stays below it.
 */
public class SecondaryGroupTitleBehavior extends BaseSinkGroupTitleBehavior {

    private final boolean mShowSecondaryTitleCollapsed;
    private final boolean mIsSearchPage;

    public SecondaryGroupTitleBehavior(@NonNull Context context, boolean primaryIconVisible,
                                       boolean secondaryActionVisible, boolean isSearchPage,
                                       @NonNull String primaryTitleText,
                                       @NonNull String secondaryTitleText) {
        super(context, primaryIconVisible, secondaryActionVisible, isSearchPage,
                primaryTitleText, secondaryTitleText);
        mShowSecondaryTitleCollapsed = secondaryActionVisible;
        mIsSearchPage = isSearchPage;
    }

    /**
     * Runs inside the super constructor, so it reads only fields of the base class. Expanded, the
     * secondary title sits right below the expanded primary title.
     */
    @Override
    protected float getTitleTotalTranslationRangeY() {
        return getExpandedPrimaryTitleTranslationY() + mMaxPrimaryTitleHeight - mMinSecondaryTitleTranslationY;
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
        boolean collapsed = scrollProgress <= 0.0f;
        float primaryTranslationY = getPrimaryTitleTranslationY(scrollProgress);
        // Collapsed, the primary is one ellipsized line, whatever height the width check gave.
        float translationY = Math.max(
                scrollProgress * mTitleTotalTranslationRangeY + mMinSecondaryTitleTranslationY,
                primaryTranslationY + (collapsed ? mMinPrimaryTitleHeight : primaryTitleHeight));
        int height = collapsed ? mSecondaryTitleHeight : mMaxSecondaryTitleHeight;
        moveTitle((TextView) child, mSecondaryTitleWidth, height, translationY, scrollProgress,
                appBarLayoutTop, appBarLayoutBottom, mShowSecondaryTitleCollapsed, mIsSearchPage);
        return true;
    }
}
