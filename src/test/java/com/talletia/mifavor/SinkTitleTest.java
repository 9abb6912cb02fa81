/*
 * Tests the sinking title of BaseSinkActivity through SinkDemoActivity. A large expanded title
 * shrinks and moves up into the toolbar when the app bar collapses, and a secondary title keeps
 * its place below the primary one. Sinking on scroll is turned off by the one-handed setting and
 * by landscape, which the tests detect through the app bar behavior's nested-scroll answer. Native
 * graphics mode gives real text measurement, so the sizes, line heights and translations compared
 * here are meaningful.
 */
package com.talletia.mifavor;

import static com.talletia.examples.SinkExample.settle;
import static com.talletia.examples.SinkExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayoutSpringBehavior;
import com.talletia.examples.SinkDemoActivity;
import com.talletia.extres.R;
import com.talletia.mifavor.androidx.widget.sink.BaseSinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SinkTitleTest {

    /**
     * The collapsed title must fit within this height.
     */
    private static int toolbarHeight(SinkDemoActivity a) {
        return a.getResources().getDimensionPixelSize(R.dimen.mfvc_appbar_height);
    }

    @Test
    public void singleTitleSinksAndCollapsesIntoTheToolbar() {
        SinkDemoActivity a = start("Display", null);
        TextView title = a.primaryTitle();
        assertEquals(BaseSinkActivity.APPBAR_STATE_EXPANDED, a.getAppBarExpandState());
        float expandedSize = title.getTextSize();
        float expandedY = title.getTranslationY();

        // Collapses the app bar. settle lets the animation finish before the title is measured.
        a.setExpanded(false);
        settle();
        assertEquals(BaseSinkActivity.APPBAR_STATE_COLLAPSED, a.getAppBarExpandState());
        assertTrue(title.getTextSize() < expandedSize);
        assertTrue(title.getTranslationY() < expandedY);
        assertTrue(title.getTranslationY() < toolbarHeight(a));
        assertEquals(1, title.getMaxLines());
        // The app bar's Z must not be above the title's Z, so the title is drawn over the bar.
        assertTrue(a.appBar().getZ() <= title.getZ());
    }

    @Test
    public void primaryAndSecondaryTitlesMoveTogether() {
        SinkDemoActivity a = start("Notifications and do not disturb schedules", "Quiet hours");
        TextView primary = a.primaryTitle();
        TextView secondary = a.secondaryTitle();
        // When expanded, the secondary title starts at least one full primary-title height below
        // the primary title.
        assertTrue(secondary.getTranslationY() >= primary.getTranslationY() + primary.getLayoutParams().height);
        float primaryExpandedY = primary.getTranslationY();
        float secondaryExpandedY = secondary.getTranslationY();

        a.setExpanded(false);
        settle();
        assertTrue(primary.getTranslationY() < primaryExpandedY);
        assertTrue(secondary.getTranslationY() < secondaryExpandedY);
        assertEquals(1, primary.getMaxLines());
        // When collapsed, the gap shrinks to at least one primary line height, and the secondary
        // line still ends inside the toolbar.
        assertTrue(secondary.getTranslationY() >= primary.getTranslationY() + primary.getLineHeight());
        assertTrue(secondary.getTranslationY() + secondary.getLineHeight() <= toolbarHeight(a));
    }

    /**
     * Asks the app bar's spring behavior whether it would start a vertical touch scroll from the
     * scrolling child. A false answer means sinking on scroll is off.
     */
    private static boolean acceptsNestedScroll(SinkDemoActivity a) {
        CoordinatorLayout root = a.findViewById(R.id.base_sink_root_coordinator_layout);
        AppBarLayoutSpringBehavior behavior = (AppBarLayoutSpringBehavior)
                ((CoordinatorLayout.LayoutParams) a.appBar().getLayoutParams()).getBehavior();
        // Index 1 of the root coordinator is used as the scrolling content below the app bar.
        View scroller = root.getChildAt(1);
        return behavior.onStartNestedScroll(root, a.appBar(), scroller, scroller,
                ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
    }

    @Test
    public void oneHandedModeTurnsSinkingOffAndBackOn() {
        SinkDemoActivity a = start("Display", null);
        assertTrue(acceptsNestedScroll(a));

        Settings.System.putInt(a.getContentResolver(), "one_handed_state", 1);
        // The change is announced explicitly so that the activity's observer of this setting runs.
        a.getContentResolver().notifyChange(Settings.System.getUriFor("one_handed_state"), null);
        settle();
        assertTrue(a.getDisableSinkingStatus());
        // Turning one-handed mode on disables sinking and also collapses the app bar.
        assertEquals(BaseSinkActivity.APPBAR_STATE_COLLAPSED, a.getAppBarExpandState());
        assertFalse(acceptsNestedScroll(a));

        Settings.System.putInt(a.getContentResolver(), "one_handed_state", 0);
        a.getContentResolver().notifyChange(Settings.System.getUriFor("one_handed_state"), null);
        settle();
        assertFalse(a.getDisableSinkingStatus());
        // Setting it back to 0 accepts nested scrolls again. The test does not check whether the
        // bar expands again.
        assertTrue(acceptsNestedScroll(a));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeStartsWithSinkingOff() {
        SinkDemoActivity a = start("Display", null);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.getResources().getConfiguration().orientation);
        assertTrue(a.getDisableSinkingStatus());
        assertFalse(acceptsNestedScroll(a));
        // In landscape the primary title takes the landscape width from the dimension resources.
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen.mfvc_appbar_primary_title_width_landscape),
                a.primaryTitle().getLayoutParams().width);
    }

    @Test
    public void emptyTitleAddsNothing() {
        SinkDemoActivity a = start("", null);
        // An empty primary title creates no title view at all.
        assertNull(a.primaryTitle());
        assertNull(a.findViewById(R.id.base_sink_page_primary_title));
    }

    @Test
    public void updateTitleViewGoesFromOneTitleToTwo() {
        SinkDemoActivity a = start("Display", null);
        assertNull(a.secondaryTitle());
        // Going from one title to two adds a secondary view under the
        // base_sink_page_secondary_title id.
        a.retitle("Sound", "Volume");
        settle();
        assertEquals("Sound", a.primaryTitle().getText().toString());
        TextView secondary = a.findViewById(R.id.base_sink_page_secondary_title);
        assertEquals("Volume", secondary.getText().toString());
        assertTrue(secondary.getTranslationY() >= a.primaryTitle().getTranslationY());
    }

    @Test
    public void appBarStatesIdleAndAcrossBoundary() {
        SinkDemoActivity a = start("Display", null);
        // Moving the bar up 10 px leaves it neither expanded nor collapsed, so it reads IDLE and
        // not fully expanded.
        a.appBar().offsetTopAndBottom(-10);
        assertEquals(BaseSinkActivity.APPBAR_STATE_IDLE, a.getAppBarExpandState());
        assertFalse(a.isAppBarLyFullyExpanded());
        a.appBar().offsetTopAndBottom(10);
        // Stretching the bottom 50 px past the toolbar height gives EXPANDED_ACROSS_BOUNDARY,
        // which still counts as fully expanded.
        a.appBar().setBottom(a.appBar().getBottom() + toolbarHeight(a) + 50);
        assertEquals(BaseSinkActivity.APPBAR_STATE_EXPANDED_ACROSS_BOUNDARY, a.getAppBarExpandState());
        assertTrue(a.isAppBarLyFullyExpanded());
    }
}
