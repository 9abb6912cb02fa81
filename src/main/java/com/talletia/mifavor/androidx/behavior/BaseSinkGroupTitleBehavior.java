/*
 * Links a page's large primary title and optional secondary title to an AppBarLayout's scroll, so
 * both shrink, move and settle into the collapsed toolbar together. The constructor reads every
 * dimension, font size and color once from resources; on each change of the app bar,
 * onDependentViewChanged turns its position into a progress between 0 and 1 and derives the font
 * size and height for the primary title. Subclasses receive these through
 * onCustomDependentViewChanged and apply them with getPrimaryTitleTranslationY and moveTitle.
 */
package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.talletia.extres.R;
import com.talletia.mifavor.utils.SinkUtils;

/**
 * 为实现页面+大小标题整体联动收敛效果的Behavior基类
 */
public abstract class BaseSinkGroupTitleBehavior extends BaseSinkTitleBehavior {
    private static final String TAG = "BSGroupTitleBehavior";
    /**
     * When true, getCommonParameters logs every derived parameter at its end.
     */
    protected static final boolean DEBUG = true;

    /**
     * Measured against mPrimaryTitleWidth and mSecondaryTitleWidth to decide whether a title wraps
     * to two lines.
     */
    protected String mPrimaryTitleText;
    protected String mSecondaryTitleText;

    /**
     * ToolBar Font Color
     */
    protected int mPrimaryTitleTextColor;
    /**
     * Both colors are read in getCommonParameters and left for subclasses to apply.
     */
    protected int mPrimaryTitleSinkTextColor;

    /**
     * 标题上滑联动范围,单位: 像素
     */
    protected int mAppBarTotalScrollRange = -1;

    /**
     * Default Height
     */
    protected int mToolbarHeight = 0;
    /**
     * getCommonParameters requires mAppBarHeight to exceed the sum of these two; otherwise it
     * stops before setting any font size or translation.
     */
    protected int mStatusBarHeight = 0;
    protected int mAppBarHeight = 0;

    /**
     * 大小标题字体尺寸范围
     */
    protected int mMinPrimaryTitleFontSize = 0;
    /**
     * Endpoints of the font size that onDependentViewChanged interpolates: the minimum at progress
     * 0, the maximum at progress 1.
     */
    protected int mMaxPrimaryTitleFontSize = 0;

    /**
     * 大小标题的高度范围(含换行、padding等可能导致的额外占用区域)
     */
    protected int mMinPrimaryTitleHeight = 0;
    /**
     * The maximum heights are doubled plus 6 px when the text at its expanded size is wider than
     * its view, allowing for a second line.
     */
    protected int mMaxPrimaryTitleHeight = 0;
    protected int mSecondaryTitleHeight = 0;
    protected int mMaxSecondaryTitleHeight = 0;

    /**
     * 大小标题的移动位置范围
     */
    protected float mTitleTotalTranslationRangeY = 0.0f;
    /**
     * Collapsed padding minus expanded padding; moveTitle scales it by progress, so at progress 0
     * the title sits at its laid-out X.
     */
    protected float mTitleTotalTranslationRangeX = 0.0f;

    /**
     * 大小标题收敛到CollapsingToolbarLayout(CTL)内Toolbar的垂直居中位置时的平移距离
     */
    protected float mMinPrimaryTitleTranslationY = 0.0f;
    /**
     * With a toolbar of 56, primary height 30 and secondary height 20, the primary offset for the
     * centered pair is (56-30-20)/2 = 3, and the secondary offset is (56+30-20)/2 = 33, which is 3
     * plus the primary height.
     */
    protected float mMinSecondaryTitleTranslationY = 0.0f;

    /**
     * CollapsingToolbarLayout(CTL)子View及Padding的底部坐标上限值
     */
    protected int mMaxAppBarLayoutBottom = -1;
    /**
     * Both hold the result of SinkUtils.calculateTitleViewWidth and serve as the wrap threshold.
     */
    protected int mPrimaryTitleWidth = 0;
    protected int mSecondaryTitleWidth = 0;

    /**
     * The texts must be stored before getCommonParameters runs, because it measures them.
     */
    public BaseSinkGroupTitleBehavior(@NonNull Context context,
                                      boolean hasNavIcon,
                                      boolean hasSecondaryTitle,
                                      boolean centeredState,
                                      @NonNull String pagePrimaryTitleText,
                                      @NonNull String pageSecondaryTitleText) {
        super(0);
        mPrimaryTitleText = pagePrimaryTitleText;
        mSecondaryTitleText = pageSecondaryTitleText;

        getCommonParameters(context, hasNavIcon, hasSecondaryTitle, centeredState);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Stays 0 when getCommonParameters returned early, so a failed setup makes every change
        // report false and leaves the title untouched.
        if (mTitleTotalTranslationRangeY <= 1.0f) {
            Log.w(TAG, "onDependentViewChanged, Invalid scroll Range of page title !!!");
            return false;
        }

        AppBarLayout appBarLayout = (AppBarLayout) dependency;
        // The scroll range is read on the first change and then reused, so later changes to the
        // app bar's range are not seen; the bottom limit is derived only if no value was set
        // before.
        if (mAppBarTotalScrollRange < 0) {
            mAppBarTotalScrollRange = appBarLayout.getTotalScrollRange();

            if (mMaxAppBarLayoutBottom < 0) {
                mMaxAppBarLayoutBottom = mAppBarTotalScrollRange + mToolbarHeight;
            }
        }

        if (mAppBarTotalScrollRange > 0) {
            int appBarLayoutTop = appBarLayout.getTop();

            // AppBarLayout Y坐标: 从大到小.
            float scrollProgress = (float) (mAppBarTotalScrollRange + appBarLayoutTop) / mAppBarTotalScrollRange;
            int appBarLayoutBottom = appBarLayout.getBottom();

            // 根据滚动进度重新计算标题字体大小及标题高度
            float primaryTitleFontSize = mMinPrimaryTitleFontSize
                    + ((mMaxPrimaryTitleFontSize - mMinPrimaryTitleFontSize) * scrollProgress);
            int primaryTitleLineHeight = SinkUtils.calculateTextHeight(primaryTitleFontSize);
            int desiredTitleWidth = SinkUtils.calculateDesiredTextWidth(mPrimaryTitleText, primaryTitleFontSize);
            int desiredTitleHeight = primaryTitleLineHeight;
            // Text wider than the view at this size is given two lines plus 6 px, the same rule
            // getCommonParameters uses for the maximum heights.
            if (desiredTitleWidth > mPrimaryTitleWidth) {
                desiredTitleHeight *= 2;
                desiredTitleHeight += 6;
            }
            return onCustomDependentViewChanged(parent, child, dependency,
                    scrollProgress, appBarLayoutTop, appBarLayoutBottom, primaryTitleFontSize, desiredTitleHeight);
        }

        Log.w(TAG, "onDependentViewChanged, all children of the app bar can not scroll !!!");
        // Nothing in the app bar scrolls, so the subclass gets the collapsed state: progress 0,
        // minimum font size and minimum height.
        return onCustomDependentViewChanged(parent, child, dependency,
                0.0f, 0, 0, mMinPrimaryTitleFontSize, mMinPrimaryTitleHeight);
    }

    /**
     * 初始化各个常规参数
     */
    private void getCommonParameters(Context context,
                                     boolean hasNavIcon,
                                     boolean hasSecondaryTitle,
                                     boolean centeredState) {
        Resources res = context.getResources();

        // Status Bar Height
        int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
        // Each early return below leaves later fields at their defaults, including
        // mTitleTotalTranslationRangeY at 0, which disables onDependentViewChanged.
        if (statusBarHeightId <= 0) {
            Log.w(TAG, "getCommonParameters, status_bar_height not found !!!");
            return;
        }

        mStatusBarHeight = res.getDimensionPixelSize(statusBarHeightId);
        mToolbarHeight = res.getDimensionPixelSize(R.dimen.mfvc_appbar_height);
        mAppBarHeight = res.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_expanded_height);
        if (mAppBarHeight <= (mStatusBarHeight + mToolbarHeight)) {
            Log.w(TAG, "getCommonParameters, Invalid Height of App Bar !!!");
            return;
        }

        // Title Font Size Parameters
        mMinPrimaryTitleFontSize = res.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_font_size_dp);
        mMaxPrimaryTitleFontSize = res.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_primary_font_size_dp);
        int secondaryTitleFontSize = res.getDimensionPixelSize(R.dimen.mfvc_secondary_font02_size_dp);
        // The sizes must be positive and the expanded size must not be smaller than the collapsed
        // one, or the interpolation would shrink the title as the bar expands.
        if (mMinPrimaryTitleFontSize <= 0
                || mMaxPrimaryTitleFontSize <= 0 || mMaxPrimaryTitleFontSize < mMinPrimaryTitleFontSize
                || secondaryTitleFontSize <= 0) {
            Log.w(TAG, "getCommonParameters, Invalid font size of title !!!");
            return;
        }

        // Title Height Parameters, including LineHeight, padding and line spacing.
        mMinPrimaryTitleHeight = SinkUtils.calculateTextHeight(mMinPrimaryTitleFontSize);
        mMaxPrimaryTitleHeight = SinkUtils.calculateTextHeight(mMaxPrimaryTitleFontSize);
        mPrimaryTitleWidth = SinkUtils.calculateTitleViewWidth(context);
        mSecondaryTitleWidth = mPrimaryTitleWidth;
        int primaryTitleWidth = SinkUtils.calculateDesiredTextWidth(mPrimaryTitleText, mMaxPrimaryTitleFontSize);
        if (primaryTitleWidth > mPrimaryTitleWidth) {
            mMaxPrimaryTitleHeight *= 2;
            mMaxPrimaryTitleHeight += 6;
        }
        mSecondaryTitleHeight = SinkUtils.calculateTextHeight(secondaryTitleFontSize);
        mMaxSecondaryTitleHeight = mSecondaryTitleHeight;
        int secondaryTitleWidth = SinkUtils.calculateDesiredTextWidth(mSecondaryTitleText, secondaryTitleFontSize);
        if (secondaryTitleWidth > mSecondaryTitleWidth) {
            mMaxSecondaryTitleHeight *= 2;
            mMaxSecondaryTitleHeight += 6;
        }

        // Title Padding Parameters
        int collapsedTitlePadding = 0;
        // A centered title or a bar without a navigation icon collapses to the extra-large
        // padding; only a start-aligned title beside a navigation icon uses the icon-text padding.
        if (centeredState) {
            collapsedTitlePadding = res.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        } else {
            if (hasNavIcon) {
                collapsedTitlePadding = res.getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding);
            } else {
                collapsedTitlePadding = res.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
            }
        }
        int expandedTitlePadding = res.getDimensionPixelSize(R.dimen.mfvc_sink_expanded_title_padding);

        // Title Total Translation Range
        mTitleTotalTranslationRangeX = collapsedTitlePadding - expandedTitlePadding;

        // Collapsed, the primary title is centered vertically in the toolbar; it is centered
        // together with the secondary title only when the title is start-aligned and a secondary
        // title exists.
        if (centeredState) {
            mMinPrimaryTitleTranslationY = (mToolbarHeight - mMinPrimaryTitleHeight) / 2.0f;
        } else {
            if (hasSecondaryTitle) {
                mMinPrimaryTitleTranslationY = (mToolbarHeight - mMinPrimaryTitleHeight - mSecondaryTitleHeight) / 2.0f;
            } else {
                mMinPrimaryTitleTranslationY = (mToolbarHeight - mMinPrimaryTitleHeight) / 2.0f;
            }
        }
        mMinSecondaryTitleTranslationY = (mToolbarHeight + mMinPrimaryTitleHeight - mSecondaryTitleHeight) / 2.0f;
        // The abstract method is called during construction, so a subclass implementation can rely
        // only on the fields of this class set above, not on its own fields.
        mTitleTotalTranslationRangeY = getTitleTotalTranslationRangeY();

        // ToolBar Font Color
        mPrimaryTitleTextColor = res.getColor(R.color.mfv_common_acb_txt);
        mPrimaryTitleSinkTextColor = res.getColor(R.color.mfv_common_acb_sink_txt);

        if (DEBUG) {
            Log.d(TAG, "getCommonParameters"
                    + ", context=" + context
                    + ", mToolbarHeight=" + mToolbarHeight
                    + ", mAppBarHeight=" + mAppBarHeight
                    + ", mStatusBarHeight=" + mStatusBarHeight
                    + ", mMinPrimaryTitleFontSize=" + mMinPrimaryTitleFontSize
                    + ", mMaxPrimaryTitleFontSize=" + mMaxPrimaryTitleFontSize
                    + ", mMinPrimaryTitleHeight=" + mMinPrimaryTitleHeight
                    + ", mMaxPrimaryTitleHeight=" + mMaxPrimaryTitleHeight
                    + ", mPrimaryTitleWidth=" + mPrimaryTitleWidth
                    + ", desiredPrimaryTitleWidth=" + primaryTitleWidth
                    + ", secondaryTitleFontSize=" + secondaryTitleFontSize
                    + ", mSecondaryTitleWidth=" + mSecondaryTitleWidth
                    + ", desiredSecondaryTitleWidth=" + secondaryTitleWidth
                    + ", mSecondaryTitleHeight=" + mSecondaryTitleHeight
                    + ", mMaxSecondaryTitleHeight=" + mMaxSecondaryTitleHeight
                    + ", collapsedPaddingX=" + collapsedTitlePadding
                    + ", expandedPaddingX=" + expandedTitlePadding
                    + ", mMinPrimaryTitleTranslationY=" + mMinPrimaryTitleTranslationY
                    + ", mMinSecondaryTitleTranslationY=" + mMinSecondaryTitleTranslationY
                    + ", mTitleTotalTranslationRangeY=" + mTitleTotalTranslationRangeY
                    + ", mPrimaryTitleTextColor=0x" + Integer.toHexString(mPrimaryTitleTextColor)
                    + ", mPrimaryTitleSinkTextColor=0x" + Integer.toHexString(mPrimaryTitleSinkTextColor)
            );
        }
    }

    /**
     * 获取标题相对CTL内的ToolBar居中状态(单标题时)的Y轴最大位移范围
     * @return float 最大位移范围
     */
    protected abstract float getTitleTotalTranslationRangeY();

    /**
     * 具体的页面标题Behavior子类，实现大标题的属性变化
     * @param parent               CoordinatorLayout
     * @param child                绑定此Behavior的子View
     * @param dependency           AppBarLayout
     * @param scrollProgress       滚动百分比
     * @param appBarLayoutTop      appBarLayout顶部
     * @param appBarLayoutBottom   appBarLayout底部
     * @param primaryTitleFontSize 标题的字体大小
     * @param primaryTitleHeight   标题的高度
     * @return boolean 作为onDependentViewChanged的返回值
     */
    protected abstract boolean onCustomDependentViewChanged(@NonNull CoordinatorLayout parent,
                                                            @NonNull View child,
                                                            @NonNull View dependency,
                                                            float scrollProgress,
                                                            int appBarLayoutTop,
                                                            int appBarLayoutBottom,
                                                            float primaryTitleFontSize,
                                                            int primaryTitleHeight);

    /**
     * Translation Y of the expanded primary title: the pair of titles is centered in the bar below
     * the status bar. Reads only fields set before getTitleTotalTranslationRangeY is called.
     */
    protected float getExpandedPrimaryTitleTranslationY() {
        // With an app bar of 200, a status bar of 24 and maximum heights 50 and 20, this gives
        // (200-24-50-20)/2 = 53.
        return (mAppBarHeight - mStatusBarHeight - mMaxPrimaryTitleHeight - mMaxSecondaryTitleHeight) / 2.0f;
    }

    /**
     * Translation Y of the primary title at the given progress, from the toolbar's center when
     * collapsed to getExpandedPrimaryTitleTranslationY when expanded.
     */
    protected float getPrimaryTitleTranslationY(float scrollProgress) {
        // Linear interpolation; with a collapsed offset of 3 and an expanded offset of 53,
        // progress 0.5 gives 3 + 0.5*50 = 28.
        return scrollProgress * (getExpandedPrimaryTitleTranslationY() - mMinPrimaryTitleTranslationY)
                + mMinPrimaryTitleTranslationY;
    }

    /**
     * Applies what both titles share: one ellipsized line and the width decrement when collapsed,
     * the size, the translations (the Y following a stretched bar at a fifth of the extra) and the
     * visibility when collapsed.
     */
    protected void moveTitle(@NonNull TextView titleView, int titleWidth, int height, float translationY,
                             float scrollProgress, int appBarLayoutTop, int appBarLayoutBottom,
                             boolean showTitleCollapsed, boolean isSearchPage) {
        // Only progress at or below 0 counts as collapsed; any partly expanded state keeps up to
        // two lines.
        boolean collapsed = scrollProgress <= 0.0f;
        int width = titleWidth;
        if (collapsed) {
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            // The width is clamped at 0 so a decrement larger than the width cannot give a
            // negative layout size.
            width = Math.max(titleWidth - mCollapsedTitleWidthDecrement, 0);
        } else if (titleView.isSingleLine()) {
            titleView.setSingleLine(false);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) titleView.getLayoutParams();
        // Layout params are reassigned only on a real change, since setLayoutParams requests a new
        // layout on every call.
        if (lp.height != height || lp.width != width) {
            lp.height = height;
            lp.width = width;
            titleView.setLayoutParams(lp);
        }

        float translationX = scrollProgress * mTitleTotalTranslationRangeX;
        boolean isRtl = ViewCompat.getLayoutDirection(titleView) == ViewCompat.LAYOUT_DIRECTION_RTL;
        // The offset is negated in left-to-right layouts so the expanded title moves toward the
        // start edge in either direction.
        titleView.setTranslationX(isRtl ? translationX : -translationX);
        // When the bar is fully expanded and stretched past its normal bottom, the title follows
        // at a fifth of the extra; 50 px of stretch adds 10 px.
        if (appBarLayoutTop == 0 && appBarLayoutBottom > mMaxAppBarLayoutBottom) {
            translationY += (appBarLayoutBottom - mMaxAppBarLayoutBottom) * 0.2f;
        }
        titleView.setTranslationY(translationY);

        if (isSearchPage) {
            // A search page fades instead of hiding: fully transparent below progress 0.2,
            // otherwise alpha equals the progress.
            titleView.setAlpha(scrollProgress < 0.2f ? 0.0f : scrollProgress);
        } else if (!showTitleCollapsed) {
            titleView.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
        }
        // Schedules a redraw on the next animation frame so the new translation and alpha appear.
        ViewCompat.postInvalidateOnAnimation(titleView);
    }
}
