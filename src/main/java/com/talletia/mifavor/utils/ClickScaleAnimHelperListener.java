/*
 * Provides the same press-shrink and spring-back effect as a View.OnTouchListener that is
 * registered on the view itself. DOWN shrinks the view over 200 ms via a ValueAnimator, and UP or
 * CANCEL halts the shrink and springs the view back to the scale it had when pressed. onTouch
 * returns false, so the view's own touch handling still runs. Both animations read the shared
 * mBeforeAnimScale and mMinScaleSize, and mIsScaleBigToSmall links each release to the press that
 * began a shrink. A press while either animation runs is ignored.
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
 * 视图点击缩放效果（OnTouchListener形式）：按下时缩小，抬起时弹簧回弹。
 * 如果觉得效果依然太大，可减小{@link #DEFAULT_SCALE_MIN}，或者在初始化时指定mMinScaleSize的缩放系数
 */
public class ClickScaleAnimHelperListener implements View.OnTouchListener {

    private static final String TAG = "ClickScaleAnimHelperPls";


    /**
     * View id captured at construction and used only to label log lines.
     */
    private int mViewId;

    private boolean mCalculateScaleByWidthHeight = false;

    private static final float DEFAULT_SCALE_MIN = 0.96f;

    /**
     * Fraction of mBeforeAnimScale that the shrink ends at; stays 0.96 unless a value is passed to
     * the constructor or one is recomputed from the view's size.
     */
    private float mMinScaleSize = DEFAULT_SCALE_MIN;
    /**
     * Scale read from the view at each accepted press: the start of the shrink and the target of
     * the spring.
     */
    private float mBeforeAnimScale = 1.0f;

    @Nullable
    private ValueAnimator mBigToSmallValueAnimator = null;
    @Nullable
    private SpringAnimation mSmallToBigSpringAnimation = null;
    /**
     * Set by an accepted DOWN and cleared by every UP or CANCEL; a release springs back only while
     * it is true.
     */
    private Boolean mIsScaleBigToSmall = false;

    private View mView;

    private Context mContext;

    public ClickScaleAnimHelperListener(@NonNull View view) {
        this(view, false);
    }

    /**
     * A clickable view's onTouchEvent consumes DOWN after this listener returns false, which keeps
     * the rest of the gesture, including UP, coming to onTouch.
     */
    public ClickScaleAnimHelperListener(@NonNull View view, boolean calculateScaleByWidthHeight) {
        mView = view;
        mContext = mView.getContext();
        mViewId = mView.getId();
        mView.setClickable(true);
        mCalculateScaleByWidthHeight = calculateScaleByWidthHeight;
    }

    /**
     * The size-based calculation is disabled, so this minimum scale stays as given.
     */
    public ClickScaleAnimHelperListener(@NonNull View view, float minScaleSize) {
        this(view, false);
        mMinScaleSize = minScaleSize;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        Log.d(TAG, mViewId + ", onTouch action = " + action);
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
        // Not consuming the event leaves the view's own handling, such as its click listener, in
        // effect.
        return false;
    }

    private void doClickScaleAnim(boolean isBigToSmall) {
        Log.d(TAG, mViewId + ", doClickScaleAnim isBigToSmall=" + isBigToSmall
                + ", mIsScaleBigToSmall=" + mIsScaleBigToSmall);
        if (isBigToSmall) {
            boolean isBigToSmallRunning = mBigToSmallValueAnimator != null && mBigToSmallValueAnimator.isRunning();
            boolean isSmallToBigRunning = mSmallToBigSpringAnimation != null && mSmallToBigSpringAnimation.isRunning();
            // A press during either animation is dropped without touching the flag or the
            // animations.
            if (isBigToSmallRunning || isSmallToBigRunning) {
                Log.d(TAG, mViewId + ", doClickScaleAnim click too fast return, isBigToSmall=" + isBigToSmall
                        + " mIsScaleBigToSmall=" + mIsScaleBigToSmall);
                return;
            }
            mIsScaleBigToSmall = true;
            initBigToSmallValueAnimatorIfNeed();
            if (mBigToSmallValueAnimator != null) {
                Log.d(TAG, mViewId + ", Big To Small Value Animator start.");
                mBigToSmallValueAnimator.start();
            }
            // No spring can be running here because of the guard; discarding it makes the next
            // release create a new one.
            if (mSmallToBigSpringAnimation != null) {
                mSmallToBigSpringAnimation.cancel();
                mSmallToBigSpringAnimation = null;
            }
        } else {
            // Cancelling freezes the view at the scale the shrink reached, where the spring then
            // starts; the shrink animator is discarded so the next press builds it again.
            if (mBigToSmallValueAnimator != null && mIsScaleBigToSmall) {
                mBigToSmallValueAnimator.cancel();
                mBigToSmallValueAnimator = null;
                initSmallToBigSpringAnimationIfNeed();
                if (mSmallToBigSpringAnimation != null) {
                    Log.d(TAG, mViewId + ", Small To Big Spring Animator start.");
                    mSmallToBigSpringAnimation.start();
                }
            }
            mIsScaleBigToSmall = false;
        }
    }

    /**
     * Called on each accepted press, so mBeforeAnimScale and a size-based mMinScaleSize are
     * refreshed every time, while the animator object is created only once per press cycle.
     */
    private void initBigToSmallValueAnimatorIfNeed() {
        int measuredWidth = mView.getMeasuredWidth();
        int measuredHeight = mView.getMeasuredHeight();
        // 如果恰巧在缩小的过程中（Scale值非默认值1.0）缩小，那么mView.getScaleX就不是预取元视图大小，可能缩小后不合预期
        mBeforeAnimScale = mView.getScaleX();
        // Unmeasured views report 0 and keep the previous minimum. E.g. 60×80 dp: sqrt(3600 +
        // 6400) = 100, /44 = 2.27, +87.88 = 90.15, /100 = 0.9015.
        if (mCalculateScaleByWidthHeight && measuredWidth != 0 && measuredHeight != 0) {
            int wDp = Utils.px2dp(mContext, measuredWidth);
            int hDp = Utils.px2dp(mContext, measuredHeight);
            // 按视图对角线长度(dp)计算最小缩放比例，并限制在0.9~0.97之间
            // 以上计算过程需要视图在{@link View#onMeasure}后才能获取宽高，否则获取无效！
            float diagonalScale = (float) (Math.sqrt(wDp * wDp + hDp * hDp) / 44.0 + 87.88) / 100f;
            mMinScaleSize = Math.min(Math.max(diagonalScale, 0.9f), 0.97f);
        }
        Log.d(TAG, mViewId + ", initBigToSmallValueAnimatorIfNeed, mMinScaleSize = " + mMinScaleSize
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
                    // Linear in the interpolated progress: with mBeforeAnimScale 1.0 and minimum
                    // 0.96, progress 0.25 gives 0.99 and progress 1 gives 0.96; both axes get the
                    // same value.
                    float curScale = mBeforeAnimScale * (1 - ((1 - mMinScaleSize) * pro));
                    Log.d(TAG, mViewId + ", BigToSmall onAnimationUpdate curScale = " + curScale
                            + ", pro = " + pro
                            + ", mMinScaleSize = " + mMinScaleSize);
                    mView.setScaleX(curScale);
                    mView.setScaleY(curScale);
                }
            });
        }
    }

    /**
     * Only scaleX is animated by the spring; the listener mirrors each value onto scaleY.
     */
    private void initSmallToBigSpringAnimationIfNeed() {
        if (mSmallToBigSpringAnimation == null) {
            mSmallToBigSpringAnimation = new SpringAnimation(mView, SpringAnimation.SCALE_X, 1.0f);
            // Stiffness sets how fast the view returns; a damping ratio of 0.72, below 1, gives a
            // small overshoot before it settles.
            mSmallToBigSpringAnimation.getSpring().setStiffness(300f);
            mSmallToBigSpringAnimation.getSpring().setDampingRatio(0.72f);
            mSmallToBigSpringAnimation.setStartVelocity(0.0f);
            mSmallToBigSpringAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
                @Override
                public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                    Log.d(TAG, mViewId + ", SmallToBig onAnimationUpdate value=" + value);
                    mView.setScaleY(value);
                }
            });
        }
        // Set on every release, so the spring always returns to the scale captured at the latest
        // press, not to the 1.0 passed at construction.
        mSmallToBigSpringAnimation.getSpring().setFinalPosition(mBeforeAnimScale);
    }

}
