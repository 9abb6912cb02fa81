/*
 * Gives a view press feedback: a touch DOWN shrinks it over 200 ms with a ValueAnimator, and UP or
 * CANCEL stops the shrink where it is and springs the view back to the scale it had when pressed.
 * The host view must forward its touch events to dispatchTouchEvent. The two animations share
 * mBeforeAnimScale and mMinScaleSize, and mIsScaleBigToSmall ties each release to a press that
 * started a shrink. A press that arrives while either animation still runs is ignored, so a new
 * press never starts from a half-finished animation.
 */
package com.talletia.mifavor.utils;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.extres.R;

/**
 * 视图点击缩放效果：按下时缩小，抬起时弹簧回弹。
 * 如果觉得效果依然太大，可减小{@link #DEFAULT_SCALE_MIN}，或者在初始化时指定mMinScaleSize的缩放系数
 */
public class ClickScaleAnimHelper {

    private static final String TAG = "ClickScaleAnimHelper";


    private String mViewTag;

    /**
     * When true, each press derives mMinScaleSize from the view's measured diagonal instead of
     * keeping the fixed value.
     */
    private boolean mCalculateScaleByWidthHeight = false;

    private static final float DEFAULT_SCALE_MIN = 0.96f;

    /**
     * Scale the shrink ends at, as a fraction of mBeforeAnimScale; e.g. 0.96 takes a view at scale
     * 1.0 down to 0.96.
     */
    private float mMinScaleSize = DEFAULT_SCALE_MIN;
    /**
     * The view's scaleX, read at each accepted press; the shrink scales down from it and the
     * spring returns to it.
     */
    private float mBeforeAnimScale = 1.0f;

    @Nullable
    private ValueAnimator mBigToSmallValueAnimator = null;
    @Nullable
    private SpringAnimation mSmallToBigSpringAnimation = null;
    /**
     * True from an accepted DOWN until the next UP or CANCEL; a DOWN rejected by the
     * running-animation guard leaves it unchanged.
     */
    private Boolean mIsScaleBigToSmall = false;

    private View mView;

    private Context mContext;

    public ClickScaleAnimHelper(@NonNull View view, String tag) {
        this(view, tag, false);
    }

    /**
     * Making the view clickable lets it consume ACTION_DOWN, so the UP or CANCEL of the same
     * gesture is also delivered to it and can reach this helper.
     */
    public ClickScaleAnimHelper(@NonNull View view, String tag, boolean calculateScaleByWidthHeight) {
        mView = view;
        mContext = mView.getContext();
        mViewTag = tag;
        mView.setClickable(true);
        mCalculateScaleByWidthHeight = calculateScaleByWidthHeight;
    }

    /**
     * Size-based calculation is off here, so the given minimum scale is never overwritten by the
     * diagonal formula.
     */
    public ClickScaleAnimHelper(@NonNull View view, String tag, float minScaleSize) {
        this(view, tag, false);
        mMinScaleSize = minScaleSize;
    }

    /**
     * Only the exact DOWN, UP and CANCEL codes act; MOVE and multi-touch pointer actions fall
     * through to default and change nothing.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        Log.d(TAG, mViewTag + " dispatchTouchEvent action=" + action);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                doClickScaleAnim(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                doClickScaleAnim(false);
                break;
            default:
                break;
        }
    }

    private void doClickScaleAnim(boolean isBigToSmall) {
        Log.d(TAG, mViewTag + " doClickScaleAnim isBigToSmall=" + isBigToSmall
                + " mIsScaleBigToSmall=" + mIsScaleBigToSmall);
        if (isBigToSmall) {
            boolean isBigToSmallRunning = mBigToSmallValueAnimator != null && mBigToSmallValueAnimator.isRunning();
            boolean isSmallToBigRunning = mSmallToBigSpringAnimation != null && mSmallToBigSpringAnimation.isRunning();
            // Returning early leaves the running animation untouched and mIsScaleBigToSmall as it
            // was.
            if (isBigToSmallRunning || isSmallToBigRunning) {
                Log.d(TAG, mViewTag + " doClickScaleAnim click too fast return, isBigToSmall=" + isBigToSmall
                        + " mIsScaleBigToSmall=" + mIsScaleBigToSmall);
                return;
            }
            mIsScaleBigToSmall = true;
            initBigToSmallValueAnimatorIfNeed();
            if (mBigToSmallValueAnimator != null) {
                Log.d(TAG, mViewTag + ", Big To Small Value Animator start.");
                mBigToSmallValueAnimator.start();
            }
            // The guard above means the spring is not running here; dropping it makes the next
            // release build a new one.
            if (mSmallToBigSpringAnimation != null) {
                mSmallToBigSpringAnimation.cancel();
                mSmallToBigSpringAnimation = null;
            }
        } else {
            // Cancelling leaves the view at whatever scale the shrink reached, which becomes the
            // spring's starting point, and nulling the animator makes the next press build a fresh
            // one. Without an accepted press nothing runs and only the flag is cleared.
            if (mBigToSmallValueAnimator != null && mIsScaleBigToSmall) {
                mBigToSmallValueAnimator.cancel();
                mBigToSmallValueAnimator = null;
                initSmallToBigSpringAnimationIfNeed();
                if (mSmallToBigSpringAnimation != null) {
                    Log.d(TAG, mViewTag + ", Small To Big Spring Animator start.");
                    mSmallToBigSpringAnimation.start();
                }
            }
            mIsScaleBigToSmall = false;
        }
    }

    /**
     * Runs on every accepted press: it refreshes mBeforeAnimScale and, when enabled,
     * mMinScaleSize, but builds the animator only when none exists.
     */
    private void initBigToSmallValueAnimatorIfNeed() {
        int measuredWidth = mView.getMeasuredWidth();
        int measuredHeight = mView.getMeasuredHeight();
        // 如果恰巧在缩小的过程中（Scale值非默认值1.0）缩小，那么mView.getScaleX就不是预取元视图大小，可能缩小后不合预期
        mBeforeAnimScale = mView.getScaleX();
        // Zero sizes mean the view is not measured yet, so the previous mMinScaleSize stays.
        // Example: 100×100 dp gives sqrt(20000) = 141.4, /44 = 3.21, +87.88 = 91.09, /100 = 0.911;
        // 40×40 dp gives 0.892, raised to 0.9; 300×300 dp gives 0.975, lowered to 0.97.
        if (mCalculateScaleByWidthHeight && measuredWidth != 0 && measuredHeight != 0) {
            int wDp = Utils.px2dp(mContext, measuredWidth);
            int hDp = Utils.px2dp(mContext, measuredHeight);
            // 按视图对角线长度(dp)计算最小缩放比例，并限制在0.9~0.97之间
            // 以上计算过程需要视图在{@link View#onMeasure}后才能获取宽高，否则获取无效！
            float diagonalScale = (float) (Math.sqrt(wDp * wDp + hDp * hDp) / 44.0 + 87.88) / 100f;
            mMinScaleSize = Math.min(Math.max(diagonalScale, 0.9f), 0.97f);
        }
        Log.d(TAG, mViewTag + ", initBigToSmallValueAnimatorIfNeed, mMinScaleSize = " + mMinScaleSize
                + ", mCalculateScaleByWidthHeight = " + mCalculateScaleByWidthHeight
                + ", measuredWidth = " + measuredWidth + ", measuredHeight = " + measuredHeight
                + ", mBeforeAnimScale = " + mBeforeAnimScale);
        if (mBigToSmallValueAnimator == null) {
            mBigToSmallValueAnimator = ValueAnimator.ofFloat(0f, 1f);
            TimeInterpolator interpolator = AnimationUtils.loadInterpolator(mContext,
                    R.interpolator.easy_ease);
            mBigToSmallValueAnimator.setInterpolator(interpolator);
            mBigToSmallValueAnimator.setDuration(200);
            mBigToSmallValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float pro = (float) animation.getAnimatedValue();
                    // Scale falls linearly with the interpolated progress, from mBeforeAnimScale
                    // to mBeforeAnimScale × mMinScaleSize; with 1.0 and 0.96, progress 0.5 gives
                    // 0.98 and progress 1 gives 0.96.
                    float curScale = mBeforeAnimScale * (1 - ((1 - mMinScaleSize) * pro));
                    Log.d(TAG, mViewTag + ", BigToSmall onAnimationUpdate curScale = " + curScale
                            + ", pro = " + pro
                            + ", mMinScaleSize = " + mMinScaleSize);
                    mView.setScaleX(curScale);
                    mView.setScaleY(curScale);
                }
            });
        }
    }

    /**
     * The spring drives only SCALE_X; its update listener copies each value to scaleY so both axes
     * move together.
     */
    private void initSmallToBigSpringAnimationIfNeed() {
        if (mSmallToBigSpringAnimation == null) {
            mSmallToBigSpringAnimation = new SpringAnimation(mView, SpringAnimation.SCALE_X, 1.0f);
            // A damping ratio below 1 lets the spring overshoot slightly before settling.
            mSmallToBigSpringAnimation.getSpring().setStiffness(300f);
            mSmallToBigSpringAnimation.getSpring().setDampingRatio(0.72f);
            // Zero start velocity makes the return begin from rest at the scale the cancelled
            // shrink left behind.
            mSmallToBigSpringAnimation.setStartVelocity(0.0f);
            mSmallToBigSpringAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
                @Override
                public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                    Log.d(TAG, mViewTag + ", SmallToBig onAnimationUpdate value=" + value);
                    mView.setScaleY(value);
                }
            });
        }
        // Replaces the 1.0 target given at construction with the scale captured at the press, so a
        // view that was not at 1.0 returns to its own scale.
        mSmallToBigSpringAnimation.getSpring().setFinalPosition(mBeforeAnimScale);
    }

}
