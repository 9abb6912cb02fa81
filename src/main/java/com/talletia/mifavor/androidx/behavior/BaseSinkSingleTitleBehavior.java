/*
 * Animates a single title TextView inside a CoordinatorLayout as the AppBarLayout it depends on
 * collapses and expands. The constructor stores the title text and flags, then getCommonParameters
 * reads sizes, paddings and colors from resources and precomputes the title's font-size range and
 * its X and Y translation ranges. On each app bar change, onDependentViewChanged turns the bar's
 * top offset into a collapse ratio from 1 (expanded) to 0 (collapsed). From that ratio it
 * interpolates font size, layout height and width, translation, and visibility or alpha. The
 * scroll range is read once from the app bar and then reused on later callbacks.
 */
package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.talletia.extres.R;
import com.talletia.mifavor.utils.SinkUtils;

public class BaseSinkSingleTitleBehavior extends BaseSinkTitleBehavior {
    private static final String TAG = "BSSingleTitleBehavior";
    private static final boolean DEBUG = true;

    /**
     * -1 means not yet read; the first callback that finds it non-positive fills it from
     * getTotalScrollRange and also sets mMaxAppBarLayoutBottom.
     */
    private int mAppBarTotalScrollRange = -1;
    private int mToolbarHeight = 0;
    private int mStatusBarHeight = 0;
    private int mAppBarHeight = 0;
    private int mMinPrimaryTitleFontSize = 0;
    private int mMaxPrimaryTitleFontSize = 0;
    private int mMinPrimaryTitleHeight = 0;
    private int mMaxPrimaryTitleHeight = 0;
    /**
     * Y distance the title travels between collapsed and expanded; stays 0 when
     * getCommonParameters stops early, which makes onDependentViewChanged skip all work.
     */
    private float mTitleTotalTranslationRangeY = 0.0F;
    private float mTitleTotalTranslationRangeX = 0.0F;
    /**
     * Y position that centres the smallest title inside the toolbar, i.e. the fully collapsed
     * position.
     */
    private float mMinPrimaryTitleTranslationY = 0.0F;
    /**
     * App bar bottom at rest when fully expanded (scroll range plus toolbar height); a larger
     * bottom means the bar is stretched past that.
     */
    private int mMaxAppBarLayoutBottom = -1;

    private int mPrimaryTitleTextColor;
    private int mPrimaryTitleSinkTextColor;

    private boolean mIsSearchPage = false;
    private int mPrimaryTitleWidth = 0;
    private String mPrimaryTitleText;
    private boolean mShowPrimaryTitleCollapsed;

    public BaseSinkSingleTitleBehavior(@NonNull Context context, boolean isListStyle, boolean showPrimaryTitleCollapsed, boolean isSearchPage, @NonNull String primaryTitleText) {
        super(0);
        mPrimaryTitleText = primaryTitleText;
        mShowPrimaryTitleCollapsed = showPrimaryTitleCollapsed;
        mIsSearchPage = isSearchPage;
        getCommonParameters(context, isListStyle);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Returning false tells CoordinatorLayout the child was not changed; this happens whenever
        // the precomputed ranges are unusable.
        if (mTitleTotalTranslationRangeY <= 1.0F) {
            Log.w(TAG,"onDependentViewChanged, Invalid scroll Range of page title !!!");
            return false;
        }

        final AppBarLayout dependentView = (AppBarLayout) dependency;
        boolean scrollable = true;

        if (mAppBarTotalScrollRange <= 0) {
            mAppBarTotalScrollRange = dependentView.getTotalScrollRange();
            mMaxAppBarLayoutBottom = mAppBarTotalScrollRange + mToolbarHeight;
        }

        if (!(mAppBarTotalScrollRange > 0)) {
            scrollable = false;
        }
        // This branch only logs diagnostics; with scrollable false the collapse ratio below is
        // forced to 0, so the title is drawn in its collapsed form.
        if (!scrollable) {
            Log.w(TAG,"onDependentViewChanged, all children of the app bar can not scroll !!!");
            View actionBarView = dependentView.getChildAt(0);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) actionBarView.getLayoutParams();
            int range = actionBarView.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            if (DEBUG) Log.d(TAG,"onDependentViewChanged: range = " +  range);
            int flags = params.getScrollFlags();
            if (ViewCompat.getFitsSystemWindows(actionBarView)) {
                if (DEBUG) Log.d(TAG,"onDependentViewChanged: getFitsSystemWindows is true!!!");
            }
            if ((flags & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) != 0) {
                if (DEBUG) Log.d(TAG,"onDependentViewChanged: getMinimumHeight--range = " + (range - ViewCompat.getMinimumHeight(actionBarView)));
            }
            if (DEBUG) Log.d(TAG,"onDependentViewChanged: mAppBarTotalScrollRange" + mAppBarTotalScrollRange +
                    ",ScrollFlags = " + flags);
        }

        int offset = dependentView.getTop();

        // Offset is 0 when expanded and -range when collapsed, e.g. range 300: offset 0 gives 1.0,
        // -150 gives 0.5, -300 gives 0.0.
        final float collapseRatio = scrollable ?
                (float) (mAppBarTotalScrollRange + offset) / mAppBarTotalScrollRange
                : 0.0F;

        final TextView titleView = (TextView) child;
        int primaryTitleWidth = mPrimaryTitleWidth;
        // Fully collapsed titles go to one ellipsized line and are narrowed by the inherited
        // decrement, clamped at 0; partly expanded titles may use up to two lines.
        if (Math.abs(offset) == mAppBarTotalScrollRange) {
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            primaryTitleWidth = mPrimaryTitleWidth - mCollapsedTitleWidthDecrement;
            if (primaryTitleWidth < 0) primaryTitleWidth = 0;
        } else if (Math.abs(offset) < mAppBarTotalScrollRange) {
            // On Q and later the two-line setup is applied only when the view is still
            // single-line; below Q it is reapplied on every callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {
                if (titleView.isSingleLine()) {
                    titleView.setSingleLine(false);
                    titleView.setMaxLines(2);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                }
            } else {
                titleView.setSingleLine(false);
                titleView.setMaxLines(2);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // Styles switch only at the two ends; intermediate offsets keep whichever was set last.
        // This runs before setTextSize, so the interpolated size below replaces any size the style
        // sets.
        if (Math.abs(offset) == mAppBarTotalScrollRange){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextAppearance(R.style.mfvc_appbar_primary_font);
            } else {
                titleView.setTextColor(mPrimaryTitleTextColor);
            }
        } else if (offset == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextAppearance(R.style.mfvc_appbar_sink_primary_font);
            } else {
                titleView.setTextColor(mPrimaryTitleSinkTextColor);
            }
        }

        int height;
        // Linear interpolation, e.g. min 48px, max 72px, ratio 0.5 gives 60px.
        float titleFontPxSize = collapseRatio * (mMaxPrimaryTitleFontSize - mMinPrimaryTitleFontSize) + mMinPrimaryTitleFontSize;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontPxSize);
        height = SinkUtils.calculateTextHeight(titleFontPxSize);
        int desiredWidth = SinkUtils.calculateDesiredTextWidth(mPrimaryTitleText, titleFontPxSize);
        // The text is measured against the full width, not the collapsed one; if it overflows,
        // room is made for two lines plus 6px.
        if (desiredWidth > mPrimaryTitleWidth) {
            height = height * 2 + 6;
        }

        final CoordinatorLayout.LayoutParams lp =
                (CoordinatorLayout.LayoutParams) titleView.getLayoutParams();

        boolean needLayout = false;

        if (lp.height != height) {
            lp.height = height;
            needLayout = true;
        }

        if (lp.width != primaryTitleWidth) {
            lp.width = primaryTitleWidth;
            needLayout = true;
        }

        // Layout params are reapplied only when height or width changed, so a layout is not
        // requested on every scroll step.
        if (needLayout) {
            titleView.setLayoutParams(lp);
        }

        final boolean isRtl =
                ViewCompat.getLayoutDirection(titleView) == ViewCompat.LAYOUT_DIRECTION_RTL;
        // The range is collapsed padding minus expanded padding, e.g. 48 and 16 give 32; at ratio
        // 1 the title shifts 32px toward the start edge (negated for LTR), at ratio 0 it does not
        // move.
        float translationX =  collapseRatio * mTitleTotalTranslationRangeX;
        titleView.setTranslationX(isRtl? translationX:-translationX);

        // E.g. collapsed position 18 and range 55: ratio 1 gives 73, ratio 0 gives 18.
        float translationY = collapseRatio * mTitleTotalTranslationRangeY + mMinPrimaryTitleTranslationY;
        int layoutBottom = dependentView.getBottom();
        if (offset == 0) {
            // When the expanded bar is stretched beyond its resting bottom, the title sinks by 20%
            // of the excess, e.g. 50px extra moves it 10px lower.
            if (layoutBottom > mMaxAppBarLayoutBottom) {
                translationY = translationY + (layoutBottom - mMaxAppBarLayoutBottom) * 0.2F;
                titleView.setTranslationY(translationY);
            } else {
                titleView.setTranslationY(translationY);
            }
        } else {
            titleView.setTranslationY(translationY);
        }

        // Search pages fade the title: below ratio 0.2 it is fully transparent, otherwise alpha
        // equals the ratio.
        if (mIsSearchPage) {
            float alpha = collapseRatio < 0.2F ? 0.0F : collapseRatio;
            titleView.setAlpha(alpha);
        } else if (!mShowPrimaryTitleCollapsed) {
            if (Math.abs(offset) == mAppBarTotalScrollRange){
                titleView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
        }

        // Schedules a redraw on the next animation frame.
        ViewCompat.postInvalidateOnAnimation(titleView);

        return true;
    }

    /**
     * Each failed check returns early and leaves the later fields at 0, so
     * mTitleTotalTranslationRangeY stays 0 and onDependentViewChanged does nothing.
     */
    private void getCommonParameters(Context context, boolean isListStyle) {
        Resources res = context.getResources();
        // The status bar height is looked up by name in the platform's own dimension resources; an
        // id of 0 means it was not found.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0){
            mStatusBarHeight = res.getDimensionPixelSize(resourceId);
        } else {
            Log.w(TAG,"getCommonParameters, status_bar_height not found !!!");
            return;
        }

        mToolbarHeight = res.getDimensionPixelSize(R.dimen.mfvc_appbar_height);
        mAppBarHeight = res.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_expanded_height);
        // The expanded bar must be taller than toolbar plus status bar, or there is no room for
        // the title to sink.
        if (mAppBarHeight <= mToolbarHeight + mStatusBarHeight) {
            Log.w(TAG,"getCommonParameters, Invalid Height of App Bar !!!");
            return;
        }

        mMinPrimaryTitleFontSize = res.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_font_size_dp);
        mMaxPrimaryTitleFontSize = res.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_primary_font_size_dp);

        // Both sizes must be positive and the expanded size must not be smaller than the collapsed
        // one, since the interpolation assumes max ≥ min.
        if (mMinPrimaryTitleFontSize <= 0 || mMaxPrimaryTitleFontSize <= 0 || mMaxPrimaryTitleFontSize < mMinPrimaryTitleFontSize) {
            Log.w(TAG,"getCommonParameters, Invalid font size of title !!!");
            return;
        }

        mMinPrimaryTitleHeight = SinkUtils.calculateTextHeight(mMinPrimaryTitleFontSize);
        mMaxPrimaryTitleHeight = SinkUtils.calculateTextHeight(mMaxPrimaryTitleFontSize);
        // Measured at the largest font; if the text overflows the title view width, the expanded
        // height covers two lines plus 6px, matching the per-frame rule.
        int desiredWidth = SinkUtils.calculateDesiredTextWidth(mPrimaryTitleText, mMaxPrimaryTitleFontSize);
        mPrimaryTitleWidth = SinkUtils.calculateTitleViewWidth(context);
        if (desiredWidth > mPrimaryTitleWidth) {
            mMaxPrimaryTitleHeight = mMaxPrimaryTitleHeight * 2 + 6;
        }

        int collapsedPaddingX = 0;
        int expandedPaddingX = 0;

        // Search pages and non-list pages use the extra-large padding when collapsed; list pages
        // use the list icon-to-text padding.
        if (mIsSearchPage) {
            collapsedPaddingX = res.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        } else {
            if (isListStyle) {
                collapsedPaddingX = res.getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding);
            } else {
                collapsedPaddingX = res.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
            }
        }
        expandedPaddingX = res.getDimensionPixelSize(R.dimen.mfvc_sink_expanded_title_padding);

        mTitleTotalTranslationRangeX = collapsedPaddingX - expandedPaddingX;
        // E.g. toolbar 56 and smallest title height 20 give 18.
        mMinPrimaryTitleTranslationY = (mToolbarHeight - mMinPrimaryTitleHeight) / 2.0F;
        // Centres the largest title in the area below the status bar, then subtracts the collapsed
        // position: app bar 200, status bar 24, max title 30 give (200-24-30)/2 - 18 = 55.
        mTitleTotalTranslationRangeY = (mAppBarHeight - mStatusBarHeight - mMaxPrimaryTitleHeight) / 2.0F - mMinPrimaryTitleTranslationY;

        // Colors used below M, where onDependentViewChanged sets only the text color instead of a
        // text appearance style.
        mPrimaryTitleTextColor = res.getColor(R.color.mfv_common_acb_txt);
        mPrimaryTitleSinkTextColor = res.getColor(R.color.mfv_common_acb_sink_txt);

        if (DEBUG)
            Log.d(TAG,"getCommonParameters, context=" + context +
                ", mToolbarHeight=" + mToolbarHeight +
                ", mAppBarHeight=" + mAppBarHeight +
                ", mStatusBarHeight=" + mStatusBarHeight +
                ", mMinPrimaryTitleFontSize=" + mMinPrimaryTitleFontSize +
                ", mMaxPrimaryTitleFontSize=" + mMaxPrimaryTitleFontSize +
                ", mMinPrimaryTitleHeight=" + mMinPrimaryTitleHeight +
                ", mMaxPrimaryTitleHeight=" + mMaxPrimaryTitleHeight +
                ", collapsedPaddingX=" + collapsedPaddingX +
                ", expandedPaddingX=" + expandedPaddingX +
                ", mMinPrimaryTitleTranslationY=" + mMinPrimaryTitleTranslationY +
                ", mTitleTotalTranslationRangeY=" + mTitleTotalTranslationRangeY +
                ", mPrimaryTitleTextColor=0x" + Integer.toHexString(mPrimaryTitleTextColor) +
                ", mPrimaryTitleSinkTextColor=0x" + Integer.toHexString(mPrimaryTitleSinkTextColor) +
                ", mPrimaryTitleWidth=" + mPrimaryTitleWidth +
                ", desiredWidth=" + desiredWidth
            );
    }
}
