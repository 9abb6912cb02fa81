/*
 * Hosts a page whose title bar sinks: a large title sits over an expanded app bar and shrinks into
 * the toolbar as content scrolls. onCreate inflates a fixed layout, installs a spring behavior on
 * the app bar, then checks system modes and watches a one-handed setting. Subclasses call
 * initTitleView to add title TextViews directly to the root CoordinatorLayout, each with a
 * behavior that tracks the app bar. Each build or rebuild then measures the toolbar's action menu
 * so the behaviors know how much width a collapsed title loses. One-handed, landscape and
 * multi-window modes collapse the bar and lock it, and leaving them unlocks it.
 */
package com.talletia.mifavor.androidx.widget.sink;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.AppBarLayoutSpringBehavior;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.talletia.extres.R;
import com.talletia.mifavor.androidx.behavior.BaseSinkSingleTitleBehavior;
import com.talletia.mifavor.androidx.behavior.BaseSinkTitleBehavior;
import com.talletia.mifavor.androidx.behavior.PrimaryGroupTitleBehavior;
import com.talletia.mifavor.androidx.behavior.SecondaryGroupTitleBehavior;
import com.talletia.mifavor.utils.SinkUtils;
import com.talletia.mifavor.widget.ActivityCommon;

/**
 * Subclasses must let onCreate finish before calling any title or sinking method, because those
 * methods dereference the views that onCreate looks up.
 */
public class BaseSinkActivity extends AppCompatActivity {

    /**
     * The four values returned by getAppBarExpandState; the numbers themselves carry no order or
     * meaning beyond being distinct.
     */
    public static final int APPBAR_STATE_EXPANDED = 1;
    public static final int APPBAR_STATE_COLLAPSED = 2;
    public static final int APPBAR_STATE_IDLE = 3;
    public static final int APPBAR_STATE_EXPANDED_ACROSS_BOUNDARY = 4;
    private static final String TAG = "BaseSinkActivity";
    private static final boolean DEBUG = false;
    /**
     * Compared against the integer stored under STRING_ONEHAND_STATE; the read defaults to -1 when
     * the setting is absent, which matches neither constant, so sinking is not disabled on its
     * account.
     */
    private static final int ONEHAND_STATE_CLOSE = 0;
    private static final int ONEHAND_STATE_OPEN = 1;
    /**
     * Used both as the key for the Settings.System read and to build the URI the observer watches,
     * so the two always refer to the same setting.
     */
    private static final String STRING_ONEHAND_STATE = "one_handed_state";

    /**
     * Created in onCreate and given the activity's onCreate and onDestroy calls; it is null before
     * onCreate runs.
     */
    private ActivityCommon mActivityCommon;

    /**
     * Set as the support action bar in initActionBar; getMaxCollapsedTitleViewWidth later searches
     * its children for the ActionMenuView.
     */
    protected Toolbar mToolbar;

    /**
     * Title views are added here as direct children, not inside the toolbar, so that their
     * CoordinatorLayout behaviors can take mAppBarLy as the dependency passed to
     * onDependentViewChanged.
     */
    protected CoordinatorLayout mRootCoordinatorLy;
    protected AppBarLayout mAppBarLy;
    private CollapsingToolbarLayout mCollapsingToolbarLy;

    /**
     * Stays null until the first successful initTitleView; updateTitleView and updateTitleText do
     * nothing while it is null.
     */
    @Nullable
    protected TextView mPrimaryTitle;
    /**
     * Created lazily, only once a non-empty secondary text arrives, and never reset to null
     * afterwards.
     */
    @Nullable
    protected TextView mSecondaryTitle;

    /**
     * Holds the last state that disableSinkingExt accepted. It is set at once, even when the drag
     * and scroll changes wait for layout, so a second identical call returns early instead of
     * queueing another listener.
     */
    private boolean mDisableSinkingStatus = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * onChange runs there and may touch views. Any change under the watched URI re-runs the full
     * mode check, not just the one-handed part.
     */
    private ContentObserver mOneHandedStateMonitor = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            judgeTheSystemModeThenUpdateSinkState();

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calling the superclass version means a subclass override of setContentView is not run
        // for this base layout.
        super.setContentView(R.layout.activity_base_sink_layout);

        // The toolbar and app bar must be found before the mode check in
        // initOneHandStatusChangeObserver, because that check reads mAppBarLy right away.
        initActionBar();

        initView();

        mActivityCommon = new ActivityCommon(this);
        mActivityCommon.onCreate();

        // Applies the current mode once and then starts watching the setting; onDestroy
        // unregisters the same observer.
        initOneHandStatusChangeObserver();
    }

    private void initActionBar() {
        mToolbar = findViewById(R.id.base_sink_toolbar);
        // After this call getSupportActionBar returns the toolbar's action bar, which makes the
        // next line's dereference valid.
        setSupportActionBar(mToolbar); // Set the Toolbar to replace the Actionbar.

        getSupportActionBar().setDisplayShowTitleEnabled(false); // Don't display the default title, we have custom title.
    }

    private void initView() {
        mRootCoordinatorLy = findViewById(R.id.base_sink_root_coordinator_layout);
        mAppBarLy = findViewById(R.id.base_sink_app_bar_layout);
        // Initialize AppBar Behavior
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLy.getLayoutParams();
        Context context = mAppBarLy.getContext();
        // Falls back to the application context only when the app bar has none.
        final CoordinatorLayout.Behavior behavior = new AppBarLayoutSpringBehavior((context == null) ? getApplicationContext() : context);
        // Installing this behavior is what lets setAppBarAcceptNestedScroll find an
        // AppBarLayoutSpringBehavior later; re-setting the params applies the change.
        params.setBehavior(behavior);
        mAppBarLy.setLayoutParams(params);
        mCollapsingToolbarLy = findViewById(R.id.base_sink_collapsing_toolbar_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Forwards the destroy call to the helper created in onCreate.
        mActivityCommon.onDestroy();

        // Unregistering stops onChange from running against views after the activity is gone.
        getContentResolver().unregisterContentObserver(mOneHandedStateMonitor);
    }

    // ---------------------------------------------------------------------------------------------
    // Title views for subclass to call
    // -----Start: ------

    protected void initTitleView(@StringRes int primaryTitleId) {
        // Resolves the resource and shows no secondary title; all icon and action flags default to
        // true.
        initTitleView(getString(primaryTitleId), null);
    }

    protected void initTitleView(@NonNull String primaryTitleText) {
        initTitleView(primaryTitleText, null);
    }

    protected void initTitleView(@StringRes int primaryTitleId, @StringRes int secondaryTitleId) {
        // Both ids must be valid string resources, because getString throws for an unknown id.
        initTitleView(getString(primaryTitleId), getString(secondaryTitleId));
    }

    protected void initTitleView(@NonNull String primaryTitleText, @Nullable String secondaryTitleText) {
        // All three visibility flags default to true in this and the overloads that lead here.
        initTitleView(primaryTitleText, secondaryTitleText, true, true, true);
    }

    @MainThread
    protected void initTitleView(@NonNull String primaryTitleText, @Nullable String secondaryTitleText,
                                 boolean primaryIconVisible, boolean primaryActionVisible, boolean secondaryActionVisible) {
        // Non-search mode, so the start margin depends on primaryIconVisible.
        initTitleViewInternal(primaryTitleText, secondaryTitleText, primaryIconVisible, primaryActionVisible, secondaryActionVisible,
                false);
    }

    /**
     * Only applied to search.
     */
    @MainThread
    protected void initSearchTitleView(@NonNull String primaryTitleText, @Nullable String secondaryTitleText,
                                       boolean primaryIconVisible, boolean primaryActionVisible, boolean secondaryActionVisible) {
        // Search mode always uses the xlarge padding as the start margin, whatever the icon flag
        // says.
        initTitleViewInternal(primaryTitleText, secondaryTitleText, primaryIconVisible, primaryActionVisible, secondaryActionVisible,
                true);
    }

    @MainThread
    protected void disableSinking() {
        // Clears the scroll flags so content scrolling no longer drags the collapsing toolbar out
        // of view.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mCollapsingToolbarLy.getLayoutParams();
        params.setScrollFlags(0); // 0 for no scroll, means no sinking.
        mCollapsingToolbarLy.setLayoutParams(params);

        // Now revert the height of AppBarLayout to normal height.
        CoordinatorLayout.LayoutParams coParams = (CoordinatorLayout.LayoutParams) mAppBarLy.getLayoutParams();
        coParams.height = getResources().getDimensionPixelSize(R.dimen.mfvc_appbar_height);
        // Collapses the bar with the default animation so the page starts from the toolbar-height
        // state.
        mAppBarLy.setExpanded(false);
    }

    private void initTitleViewInternal(@NonNull String titleText, @Nullable String secondaryTitleText,
                                       boolean primaryIconVisible, boolean primaryActionVisible, boolean secondaryActionVisible,
                                       boolean isSearchPage) {

        // Title should not be empty at all.
        if (titleText.isEmpty()) {
            // An empty primary text creates and updates nothing, including any secondary title
            // passed with it.
            Log.w(TAG, "initTitleViewInternal, input primary title is Empty !!!");
            return;
        }

        // Here use commonUI function to get currently suitable sink-title-view width.
        int titleViewWidth = SinkUtils.calculateTitleViewWidth(BaseSinkActivity.this);

        // The start margin is chosen as follows: search page uses xlarge padding; otherwise a
        // visible icon uses the icon-text padding and no icon uses xlarge. For example,
        // isSearchPage=false with primaryIconVisible=false gives xlarge padding.
        int marginStart;
        if (isSearchPage) {
            // search page's margin start is xlarge_padding
            marginStart = getResources().getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        } else {
            if (primaryIconVisible) {
                marginStart = getResources().getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding);
            } else {
                marginStart = getResources().getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
            }
        }

        // The view, its params and its behavior are built only on the first call; later calls go
        // to the else branch and change text only.
        if (mPrimaryTitle == null) {
            if (DEBUG) {
                Log.d(TAG, "initTitleViewInternal, input primary title is : " + titleText);
            }
            // 1.Primary title view initialization.
            mPrimaryTitle = new TextView(this);

            // Fixed ids let these views be identified, and removeView, indexOfChild and the
            // behaviors work on these same instances.
            mPrimaryTitle.setId(R.id.base_sink_page_primary_title);
            mPrimaryTitle.setVerticalScrollBarEnabled(false);
            // titleViewText, alignment.
            mPrimaryTitle.setText(titleText);
            mPrimaryTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

            // 2.Primary title view layout params, used for addView to rootCoLa.
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    titleViewWidth,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT);

            // mPrimaryTitle margin start.
            params.setMarginStart(marginStart);

            CoordinatorLayout.Behavior behavior;
            // A null or empty secondary text is treated alike, and both pick the single-title
            // behavior.
            if (secondaryTitleText == null || secondaryTitleText.isEmpty()) {
                if (DEBUG) {
                    Log.d(TAG, "initTitleViewInternal, input secondary title is Empty or Null.");
                }
                // The primary text is passed into the behavior as well as set on the view.
                behavior = new BaseSinkSingleTitleBehavior(BaseSinkActivity.this,
                        primaryIconVisible, primaryActionVisible, isSearchPage, titleText);
                params.setBehavior(behavior);

                // 3.Add to rootCoLa.
                addToRootCoordinatorLy(mPrimaryTitle, params);
            } else {
                // Init or update secondary title view.
                if (DEBUG) {
                    Log.d(TAG, "initTitleViewInternal, input secondary title is : " + secondaryTitleText);
                }

                // With a secondary line, the primary view gets the group behavior, which receives
                // both texts and the secondary-action flag.
                behavior = new PrimaryGroupTitleBehavior(BaseSinkActivity.this,
                        primaryIconVisible, primaryActionVisible, secondaryActionVisible, isSearchPage,
                        titleText, secondaryTitleText);
                params.setBehavior(behavior);

                // 3.Add to rootCoLa.
                addToRootCoordinatorLy(mPrimaryTitle, params);

                // A secondary view created by an earlier call is only given new text, and its
                // existing params and behavior are kept.
                if (mSecondaryTitle == null) {
                    initSecondaryTitleInternal(secondaryTitleText, primaryIconVisible, secondaryActionVisible, isSearchPage,
                            marginStart, titleText, titleViewWidth);
                } else {
                    updateSecondaryTitleInternal(secondaryTitleText);
                }
            }

        } else {
            // Here the primary's params and behavior are left as first built. Use updateTitleView
            // when the secondary line or the flags change and the behaviors should follow.
            if (DEBUG) {
                Log.d(TAG, "initTitleViewInternal, input title is : " + titleText
                        + " , secondaryTitleText is : " + secondaryTitleText
                        + " , has been initialized before.");
            }

            // 1.Update mPrimaryTitle, no need to create another one.
            mPrimaryTitle.setText(titleText);

            // 2.Update mSecondaryTitle, or leave it.
            if (secondaryTitleText != null && !secondaryTitleText.isEmpty()) {
                // An empty or null secondary text leaves any existing secondary view and its text
                // untouched.
                if (mSecondaryTitle == null) {
                    initSecondaryTitleInternal(secondaryTitleText, primaryIconVisible, secondaryActionVisible, isSearchPage,
                            marginStart, titleText, titleViewWidth);
                } else {
                    updateSecondaryTitleInternal(secondaryTitleText);
                }
            }
        }

        // Here set the title-view-collapsed-width, should be called after behaviors initialized.
        getMaxCollapsedTitleViewWidth();
    }

    /**
     * Builds and attaches the secondary view with its own behavior; marginStart and titleViewWidth
     * come from the caller so both lines align.
     */
    private void initSecondaryTitleInternal(@NonNull String secondaryTitle, boolean primaryIconVisible,
                                            boolean secondaryActionVisible, boolean isSearchPage,
                                            int marginStart, @NonNull String primaryTitle, int titleViewWidth) {
        // Guards against adding a second secondary view to the root layout.
        if (mSecondaryTitle != null) {
            Log.w(TAG, "initSecondaryTitleInternal, mSecondaryTitle is not null !");
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "initSecondaryTitleInternal, secondaryTitle : " + secondaryTitle);
        }

        // Basic layout.
        mSecondaryTitle = new TextView(this);
        mSecondaryTitle.setId(R.id.base_sink_page_secondary_title);
        mSecondaryTitle.setVerticalScrollBarEnabled(false);
        // AppearanceStyle, TextSize
        mSecondaryTitle.setText(secondaryTitle);
        mSecondaryTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // TextView.setTextAppearance(int) exists only from API 23; older devices get just the
        // color, and size is set separately below for both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mSecondaryTitle.setTextAppearance(R.style.mfvc_appbar_secondary_font);
        } else {
            int secondaryTitleColor = getResources().getColor(R.color.mfv_common_acb_secondary_txt);
            mSecondaryTitle.setTextColor(secondaryTitleColor);
        }
        // getDimensionPixelSize already converts to whole pixels, so COMPLEX_UNIT_PX below applies
        // no further scaling.
        float textSize = getResources().getDimensionPixelSize(R.dimen.mfvc_secondary_font02_size_dp);
        mSecondaryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Here add this secondary view to rootCoLa.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                titleViewWidth,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // Margin start with mPrimaryTitle.
        params.setMarginStart(marginStart);

        // The secondary view's behavior gets both texts, the icon and secondary-action flags, and
        // the search mode.
        CoordinatorLayout.Behavior behavior = new SecondaryGroupTitleBehavior(this, primaryIconVisible, secondaryActionVisible, isSearchPage,
                primaryTitle, secondaryTitle);
        params.setBehavior(behavior);
        addToRootCoordinatorLy(mSecondaryTitle, params);
    }

    /**
     * Changes only the text; width, margin and behavior stay as created.
     */
    private void updateSecondaryTitleInternal(@NonNull String secondaryTitle) {
        if (mSecondaryTitle == null) {
            Log.w(TAG, "updateSecondaryTitleInternal, mSecondaryTitle is null !");
            return;
        }

        mSecondaryTitle.setText(secondaryTitle);
    }

    private void addToRootCoordinatorLy(@NonNull View view, @NonNull CoordinatorLayout.LayoutParams params) {
        // An exception from addView, such as the view already having a parent, is logged and
        // swallowed; the view then stays detached, and later indexOfChild checks skip it.
        try {
            // Add this view to rootCoLa.
            mRootCoordinatorLy.addView(view, params);
        } catch (Exception e) {
            Log.e(TAG, "addToRootCoordinatorLy, Exception", e);
        }
    }

    /**
     * A null text means that line is left as it is; this never creates views, so before
     * initTitleView it does nothing.
     */
    @MainThread
    protected void updateTitleText(@Nullable String primaryTitleText, @Nullable String secondaryTitleText) {
        if (DEBUG) {
            Log.d(TAG, "updateTitleText, primaryTitleText : [ " + primaryTitleText
                    + " ] .secondaryTitleText : [ " + secondaryTitleText + " ].");
        }

        if (primaryTitleText != null && mPrimaryTitle != null) {
            mPrimaryTitle.setText(primaryTitleText);
        }

        if (secondaryTitleText != null && mSecondaryTitle != null) {
            mSecondaryTitle.setText(secondaryTitleText);
        }
    }

    /**
     * Jumps to the given state without animation, then posts a behavior pass for each title so
     * their positions match the new offset.
     */
    protected void initPageSinkStatus(boolean expanded) {
        if (expanded) {
            if (DEBUG) {
                Log.d(TAG, "initPageSinkStatus, title-bar expand.");
            }
            mAppBarLy.setExpanded(true, false);
        } else {
            if (DEBUG) {
                Log.d(TAG, "initPageSinkStatus, title-bar collapse.");
            }
            mAppBarLy.setExpanded(false, false);
        }

        // A null secondary view is logged and skipped inside the helper.
        callDependentViewChangedOfTitleView(mPrimaryTitle);
        callDependentViewChangedOfTitleView(mSecondaryTitle);
    }

    /**
     * Rebuilds the title views with new texts and options.
     */
    @MainThread
    protected void updateTitleView(@NonNull String primaryTitleText, @Nullable String secondaryTitleText,
                                   boolean primaryIconVisible, boolean primaryActionVisible, boolean secondaryActionVisible) {
        updateTitleViewInternal(primaryTitleText, secondaryTitleText, primaryIconVisible, primaryActionVisible, secondaryActionVisible,
                false);
    }

    /**
     * Extension for initSearchTitleView
     */
    @MainThread
    protected void updateSearchTitleView(@NonNull String primaryTitleText, @Nullable String secondaryTitleText,
                                         boolean primaryIconVisible, boolean primaryActionVisible, boolean secondaryActionVisible) {
        updateTitleViewInternal(primaryTitleText, secondaryTitleText, primaryIconVisible, primaryActionVisible, secondaryActionVisible,
                true);
    }

    /**
     * Unlike initTitleViewInternal, this detaches the titles and re-attaches them with fresh
     * behaviors built from the new flags, then applies each behavior at once.
     */
    private void updateTitleViewInternal(@NonNull String primaryTitleText, @Nullable String secondaryTitleText,
                                         boolean primaryIconVisible, boolean primaryActionVisible, boolean secondaryActionVisible,
                                         boolean isSearchPage) {

        // Title should not be empty at all.
        if (primaryTitleText.isEmpty()) {
            // Returns before any view is detached, so an empty text leaves the current titles in
            // place.
            Log.w(TAG, "updateTitleViewInternal, input primary title text is Empty !!!");
            return;
        }

        // Should not update UI before init.
        if (mPrimaryTitle == null) {
            Log.w(TAG, "updateTitleViewInternal, primary title is null, has not been initialized !!!");
            return;
        }

        // 0. Remove from root CoordinatorLayout.
        mRootCoordinatorLy.removeView(mPrimaryTitle);
        if (mSecondaryTitle != null) {
            mRootCoordinatorLy.removeView(mSecondaryTitle);
        }

        // Here use commonUI function to get currently suitable sink-title-view width.
        int titleViewWidth = SinkUtils.calculateTitleViewWidth(BaseSinkActivity.this);

        // 1.Primary title view text.
        mPrimaryTitle.setText(primaryTitleText);

        // 2.Primary title view layout params, used for addView to rootCoLa.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                mPrimaryTitle.getLayoutParams();

        // removeView keeps a view's layout params, so after a normal init the earlier params are
        // reused along with their original width; new params appear only if the view was never
        // attached.
        if (params == null) {
            if (DEBUG) {
                Log.d(TAG, "updateTitleViewInternal, primary title params is null.");
            }

            params = new CoordinatorLayout.LayoutParams(
                    titleViewWidth,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        }

        int marginStart;
        if (isSearchPage) {
            // search page's margin start is xlarge_padding
            marginStart = getResources().getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        } else {
            if (primaryIconVisible) {
                marginStart = getResources().getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding);
            } else {
                marginStart = getResources().getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
            }
        }

        // mPrimaryTitle margin start.
        params.setMarginStart(marginStart);

        // Without a secondary text, any existing secondary view stays detached, because it was
        // removed above and is not re-added.
        if (secondaryTitleText == null || secondaryTitleText.isEmpty()) {
            if (DEBUG) {
                Log.d(TAG, "updateTitleViewInternal, input secondary title is Empty or Null.");
            }

            // A new behavior replaces the one on the reused params, so changed flags take effect.
            CoordinatorLayout.Behavior behavior = new BaseSinkSingleTitleBehavior(this,
                    primaryIconVisible, primaryActionVisible, isSearchPage,
                    primaryTitleText);
            params.setBehavior(behavior);
            // 3.Add to rootCoLa.
            addToRootCoordinatorLy(mPrimaryTitle, params);

            // Called directly so the title is positioned against the current app bar offset
            // without waiting for a dependency change.
            behavior.onDependentViewChanged(mRootCoordinatorLy, mPrimaryTitle, mAppBarLy);
        } else {
            // Init secondary title view.
            if (DEBUG) {
                Log.d(TAG, "updateTitleViewInternal, input secondary title is : " + secondaryTitleText);
            }

            // First appearance of a secondary line during a rebuild; the styling repeats
            // initSecondaryTitleInternal, but params are handled below.
            if (mSecondaryTitle == null) {

                // Basic layout.
                mSecondaryTitle = new TextView(this);
                mSecondaryTitle.setId(R.id.base_sink_page_secondary_title);
                mSecondaryTitle.setVerticalScrollBarEnabled(false);

                // AppearanceStyle, TextSize
                mSecondaryTitle.setText(secondaryTitleText);
                mSecondaryTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mSecondaryTitle.setTextAppearance(R.style.mfvc_appbar_secondary_font);
                } else {
                    int secondaryTitleColor = getResources().getColor(R.color.mfv_common_acb_secondary_txt);
                    mSecondaryTitle.setTextColor(secondaryTitleColor);
                }
                float textSize = getResources().getDimensionPixelSize(R.dimen.mfvc_secondary_font02_size_dp);
                mSecondaryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            // Group behavior for the primary line, built from the new texts and flags.
            CoordinatorLayout.Behavior behavior = new PrimaryGroupTitleBehavior(this,
                    primaryIconVisible, primaryActionVisible, secondaryActionVisible, isSearchPage,
                    primaryTitleText, secondaryTitleText);
            params.setBehavior(behavior);
            // 3.Add mPrimaryTitle to rootCoLa.
            addToRootCoordinatorLy(mPrimaryTitle, params);
            behavior.onDependentViewChanged(mRootCoordinatorLy, mPrimaryTitle, mAppBarLy);

            // 4.Update secondary title view.
            mSecondaryTitle.setText(secondaryTitleText);

            // Null only for a secondary view created just above; a reused view keeps its earlier
            // params and width.
            CoordinatorLayout.LayoutParams secondParams = (CoordinatorLayout.LayoutParams) mSecondaryTitle.getLayoutParams();
            if (secondParams == null) {
                if (DEBUG) {
                    Log.d(TAG, "updateTitleViewInternal, secondaryTitle params is null.");
                }

                secondParams = new CoordinatorLayout.LayoutParams(
                        // Here use commonUI function to get currently suitable sink-title-view width.
                        titleViewWidth,
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            }
            secondParams.setMarginStart(marginStart);

            // Fresh secondary behavior so new texts and flags reach it.
            CoordinatorLayout.Behavior behaviorSecond = new SecondaryGroupTitleBehavior(this,
                    primaryIconVisible, secondaryActionVisible, isSearchPage,
                    primaryTitleText, secondaryTitleText);
            secondParams.setBehavior(behaviorSecond);
            // 5.Add secondary text to rootCoLa.
            addToRootCoordinatorLy(mSecondaryTitle, secondParams);
            // Same immediate positioning as for the primary view.
            behaviorSecond.onDependentViewChanged(mRootCoordinatorLy, mSecondaryTitle, mAppBarLy);
        }

        // Runs after the new behaviors are attached, so the posted width update reaches them and
        // not the old ones.
        getMaxCollapsedTitleViewWidth();
    }

    @MainThread
    protected void disableSinkingExt(boolean disable) {

        Log.d(TAG, "disableSinkingExt in:disable= " + disable);
        // A repeated request for the current state does nothing.
        if (disable == mDisableSinkingStatus) {
            return;
        }
        if (disable) {
            mDisableSinkingStatus = true;
            // Changes wait for the first global layout when the bar has not been laid out yet;
            // otherwise they apply now.
            if (ViewCompat.isLaidOut(mAppBarLy)) {
                // A callback that refuses every drag stops the user from pulling the bar by
                // touching it directly.
                setAppBarDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                // Together with the drag callback, this keeps scrolling content from expanding or
                // collapsing the bar.
                setAppBarAcceptNestedScroll(false);
            } else {
                mAppBarLy.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // Removing the listener first makes this deferred work run only once.
                            mAppBarLy.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mAppBarLy.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // Same two locking steps as in the laid-out branch above.
                        setAppBarDragCallback(new AppBarLayout.Behavior.DragCallback() {
                            @Override
                            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                                return false;
                            }
                        });
                        setAppBarAcceptNestedScroll(false);
                    }
                });
            }

        } else {
            // The flag clears at once, even when the unlocking itself is deferred.
            mDisableSinkingStatus = false;
            if (ViewCompat.isLaidOut(mAppBarLy)) {
                // A null callback restores the default drag handling of AppBarLayout.Behavior.
                setAppBarDragCallback(null);
                setAppBarAcceptNestedScroll(true);
            } else {
                mAppBarLy.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mAppBarLy.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mAppBarLy.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // Same two unlocking steps as in the laid-out branch, run once after
                        // layout.
                        setAppBarDragCallback(null);
                        setAppBarAcceptNestedScroll(true);
                    }
                });
            }
        }
    }

    /**
     * Applies the callback only when the app bar's behavior is an AppBarLayout.Behavior; otherwise
     * it logs and changes nothing.
     */
    private void setAppBarDragCallback(@Nullable AppBarLayout.Behavior.DragCallback dragCallback) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLy.getLayoutParams();
        if (params == null) {
            Log.w(TAG, "setAppBarDragCallback, params is null !!!");
            return;
        }

        CoordinatorLayout.Behavior behavior = params.getBehavior();
        // The instanceof test alone would already exclude null.
        if ((behavior != null) && (behavior instanceof AppBarLayout.Behavior)) {
            ((AppBarLayout.Behavior) behavior).setDragCallback(dragCallback);
        } else {
            Log.w(TAG, "setAppBarDragCallback, behavior is null or not AppBarLayout.Behavior !!!");
        }
    }

    /**
     * Forwards the flag only to an AppBarLayoutSpringBehavior, the type that initView installs.
     */
    private void setAppBarAcceptNestedScroll(boolean acceptNestedScroll) {
        Log.d(TAG, "setAppBarAcceptNestedScroll: accept=" + acceptNestedScroll);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLy.getLayoutParams();
        if (params == null) {
            Log.w(TAG, "setAppBarAcceptNestedScroll, params is null !!!");
            return;
        }

        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if ((behavior != null) && (behavior instanceof AppBarLayoutSpringBehavior)) {
            ((AppBarLayoutSpringBehavior) behavior).setAcceptNestedScroll(acceptNestedScroll);
        } else {
            Log.w(TAG, "setAppBarAcceptNestedScroll, behavior is null or not AppBarLayoutSpringBehavior !!!");
        }
    }

    /**
     * Asks a title's behavior to reposition the title against mAppBarLy. This happens in a posted
     * task, so it runs after the current layout pass.
     */
    private void callDependentViewChangedOfTitleView(@Nullable final TextView titleView) {

        if (titleView == null) {
            Log.w(TAG, "callDependentViewChangedOfTitleView, titleView is null !!!");
            return;
        }

        // A view that is not attached, for example after a swallowed addView failure, is skipped.
        int titleIndex = mRootCoordinatorLy.indexOfChild(titleView);
        if (titleIndex < 0) {
            Log.w(TAG, "callDependentViewChangedOfTitleView, titleIndex < 0 !!!");
            return;
        }

        // Here should post to main-thread queue, ensure behavior will take effect.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.d(TAG, "callDependentViewChangedOfTitleView, onDependentViewChanged.");
                }

                // Params are read inside the task, so a behavior replaced before the task runs is
                // the one that gets used.
                ViewGroup.LayoutParams temParams = titleView.getLayoutParams();
                if ((temParams != null) && (temParams instanceof CoordinatorLayout.LayoutParams)) {
                    CoordinatorLayout.LayoutParams pLayoutParams = (CoordinatorLayout.LayoutParams) temParams;
                    CoordinatorLayout.Behavior behavior = pLayoutParams.getBehavior();
                    if (behavior != null) {
                        behavior.onDependentViewChanged(mRootCoordinatorLy, titleView, mAppBarLy);
                    }
                } else {
                    Log.w(TAG, "callDependentViewChangedOfTitleView, params is null or not CoordinatorLayout.LayoutParams !!!");
                }
            }
        });
    }

    /**
     * Returns nothing; it schedules a lookup 100 ms later, after the toolbar has had time to add
     * its menu view.
     */
    private void getMaxCollapsedTitleViewWidth() {

        // Post delayed so the toolbar children are in place.
        mToolbar.postDelayed(new Runnable() {
            @Override
            public void run() {

                int childCount = mToolbar.getChildCount();

                if (DEBUG) {
                    Log.d(TAG, "getMaxCollapsedTitleViewWidth, mToolbar's childcount= " + childCount);
                }

                // Find the ActionMenuView among the toolbar children, its width is needed.
                for (int i = 0; i < childCount; i++) {
                    View tempView = mToolbar.getChildAt(i);
                    if ((tempView != null) && (tempView instanceof ActionMenuView)) {
                        if (DEBUG) {
                            Log.d(TAG, "getMaxCollapsedTitleViewWidth, get ActionMenuView. Index : " + i);
                        }

                        updateWidthDecrementOfTitleView(tempView);
                        break;
                    }
                }
            }
        }, 100);
    }

    /**
     * Update collapsed-width-decrement of primary and secondary title view.
     */
    private void updateWidthDecrementOfTitleView(@NonNull final View actionMenuView) {
        // The decrement is the toolbar end padding plus the ActionMenuView width.
        if (ViewCompat.isLaidOut(actionMenuView)) {
            // The decrement is the toolbar end padding plus the menu width. For example, a padding
            // of 16 px and a menu 96 px wide give 112 px.
            int toolbarPaddingEnd = mToolbar.getPaddingEnd();
            int widthDecrement = toolbarPaddingEnd + actionMenuView.getWidth();

            if (DEBUG) {
                Log.d(TAG, "updateWidthDecrementOfTitleView, ActionMenuView measured width = "
                        + actionMenuView.getWidth()
                        + ", toolbarPaddingEnd = " + toolbarPaddingEnd
                        + ". widthDecrement = " + widthDecrement);
            }

            // Both titles get the same decrement; a null or detached secondary view is skipped by
            // the helper.
            updateWidthDecrementOfTitleViewInternal(mPrimaryTitle, widthDecrement);
            updateWidthDecrementOfTitleViewInternal(mSecondaryTitle, widthDecrement);
        } else {
            if (DEBUG) {
                Log.w(TAG, "updateWidthDecrementOfTitleView, ActionMenuView has not been measured");
            }

            // Before the menu is measured its width would be 0, so the calculation waits for the
            // next global layout.
            actionMenuView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Removed on the first callback so the decrement is computed only
                                // once per request.
                                actionMenuView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                actionMenuView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            int toolbarPaddingEnd = mToolbar.getPaddingEnd();
                            int widthDecrement = toolbarPaddingEnd + actionMenuView.getWidth();

                            if (DEBUG) {
                                Log.d(TAG, "updateWidthDecrementOfTitleView, ActionMenuView onGlobalLayout. "
                                        + "measured width = " + actionMenuView.getWidth()
                                        + ", toolbarPaddingEnd = " + toolbarPaddingEnd
                                        + ". widthDecrement = " + widthDecrement);
                            }

                            updateWidthDecrementOfTitleViewInternal(mPrimaryTitle, widthDecrement);
                            updateWidthDecrementOfTitleViewInternal(mSecondaryTitle, widthDecrement);
                        }
                    }
            );
        }
    }

    /**
     * Stores the decrement on the title's behavior and repositions the title, both in a task
     * posted to the title view.
     */
    private void updateWidthDecrementOfTitleViewInternal(@Nullable final TextView titleView,
                                                         final int widthDecrement) {

        if (titleView == null) {
            Log.w(TAG, "updateWidthDecrementOfTitleViewInternal, titleView is null !!!");
            return;
        }

        // A title that is not a child of the root layout has no behavior to update.
        int titleIndex = mRootCoordinatorLy.indexOfChild(titleView);
        if (titleIndex < 0) {
            Log.w(TAG, "updateWidthDecrementOfTitleViewInternal, titleIndex < 0 !!!");
            return;
        }

        // Here should post to main-thread queue, ensure behavior will take effect.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.d(TAG, "updateWidthDecrementOfTitleViewInternal, onDependentViewChanged.");
                }

                ViewGroup.LayoutParams temParams = titleView.getLayoutParams();
                if ((temParams != null) && (temParams instanceof CoordinatorLayout.LayoutParams)) {
                    CoordinatorLayout.LayoutParams pLayoutParams = (CoordinatorLayout.LayoutParams) temParams;
                    CoordinatorLayout.Behavior behavior = pLayoutParams.getBehavior();
                    // Only behaviors of type BaseSinkTitleBehavior accept a decrement; any other
                    // type is logged and skipped.
                    if ((behavior != null) && (behavior instanceof BaseSinkTitleBehavior)) {
                        ((BaseSinkTitleBehavior) behavior).setCollapsedTitleWidthDecrement(widthDecrement);

                        // Apply the new decrement to the title view right away.
                        behavior.onDependentViewChanged(mRootCoordinatorLy, titleView, mAppBarLy);

                    } else {
                        Log.w(TAG, "updateWidthDecrementOfTitleViewInternal, behavior is null or " +
                                "not BaseSinkTitleBehavior !!!");
                    }
                } else {
                    Log.w(TAG, "updateWidthDecrementOfTitleViewInternal, " +
                            "params is null or not CoordinatorLayout.LayoutParams !!!");
                }
            }
        });
    }

    /**
     * True when the bar's top edge is at 0, i.e. it has not been scrolled up at all.
     */
    public boolean isAppBarLyFullyExpanded() {
        boolean expanded = mAppBarLy.getTop() == 0;
        if (DEBUG) {
            Log.d(TAG, "isAppBarLyExpanded: " + expanded);
        }
        return expanded;
    }

    /**
     * Works from the bar's top offset and bottom edge. With a scroll range of 300 and toolbar
     * height 150, top 0 and bottom 500 gives EXPANDED_ACROSS_BOUNDARY; top 0 and bottom 450 gives
     * EXPANDED; top -300 gives COLLAPSED; top -120 gives IDLE.
     */
    public int getAppBarExpandState() {
        int state;

        int offset = mAppBarLy.getTop();

        if (offset == 0) {
            int totalRange = mAppBarLy.getTotalScrollRange();
            int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.mfvc_appbar_height);
            // A bottom edge past the range plus the toolbar height means the bar reaches further
            // down than a plain full expansion.
            if (mAppBarLy.getBottom() > totalRange + toolbarHeight) {
                state = APPBAR_STATE_EXPANDED_ACROSS_BOUNDARY;
            } else {
                state = APPBAR_STATE_EXPANDED;
            }
        } else if (Math.abs(offset) == mAppBarLy.getTotalScrollRange()) {
            state = APPBAR_STATE_COLLAPSED;
        } else {
            state = APPBAR_STATE_IDLE;
        }

        Log.d(TAG, "getAppBarExpandState-Spring, state = " + state);
        return state;
    }

    /**
     * Returns the state last accepted by disableSinkingExt, which may still be waiting to be
     * applied after layout.
     */
    public boolean getDisableSinkingStatus() {
        return mDisableSinkingStatus;
    }

    // ---------------------------------------------------------------------------------------------
    // Disable SinkingExt in one-hand mode, landscape or multi-window mode
    //-----Start: -----

    private void initOneHandStatusChangeObserver() {
        // Applies the current mode before the first change notification can arrive.
        judgeTheSystemModeThenUpdateSinkState();
        Uri uri = Settings.System.getUriFor(STRING_ONEHAND_STATE);

        // With notifyForDescendants set to true, changes to URIs under this one also trigger
        // onChange.
        getContentResolver().registerContentObserver(uri,
                true, mOneHandedStateMonitor);
    }

    private void judgeTheSystemModeThenUpdateSinkState() {
        // The -1 default covers devices where the setting does not exist, and it counts as not
        // one-handed.
        int oneHandStatus = Settings.System.getInt(getContentResolver(),
                STRING_ONEHAND_STATE, -1);

        boolean isLandscape = SinkUtils.isLandscape(getResources());
        boolean isInMultiWindowMode = false;
        // Activity.isInMultiWindowMode exists only from API 24; older devices are treated as
        // single-window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isInMultiWindowMode = isInMultiWindowMode();
        }

        // Disable sink in special system modes, collapsing the title bar first.
        if (ONEHAND_STATE_OPEN == oneHandStatus || isLandscape || isInMultiWindowMode) {
            // The 100 ms delay lets the current layout settle; the bar is collapsed without
            // animation before it is locked, so it does not stay locked in the expanded state.
            mAppBarLy.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initPageSinkStatus(false);
                    disableSinkingExt(true);
                }
            }, 100);
        } else {
            // Leaving every special mode unlocks the bar but leaves the bar's current expansion as
            // it is.
            disableSinkingExt(false);
        }

        if (DEBUG) {
            Log.d(TAG, "judgeTheSystemModeThenUpdateSinkState: oneHandStatus= " + oneHandStatus
                    + ", isInMultiWindowMode=" + isInMultiWindowMode);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation lands here and re-runs the full check, which catches landscape.
        judgeTheSystemModeThenUpdateSinkState();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Rechecks all three modes, not only the multi-window flag passed in.
        judgeTheSystemModeThenUpdateSinkState();
    }
    // -----End: -----
}
