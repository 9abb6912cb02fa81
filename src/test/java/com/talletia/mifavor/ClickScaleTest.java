/*
 * Tests the press animation of ClickScaleAnimHelper: a touch down shrinks the view, a touch up
 * springs it back to 1.0, and settle runs the animations to their end before each check. One test
 * covers a size-based mode whose pressed scale depends on the measured view size and stays between
 * 0.9 and 0.97. Another shows that a down arriving while the release animation still runs is
 * dropped.
 */
package com.talletia.mifavor;

import static com.talletia.examples.SinkExample.settle;
import static com.talletia.examples.SinkExample.touch;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;


import com.talletia.examples.SinkDemoActivity;
import com.talletia.examples.SinkExample;
import com.talletia.mifavor.utils.ClickScaleAnimHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickScaleTest {

    @Test
    public void pressShrinksAndReleaseSpringsBack() {
        SinkDemoActivity a = SinkExample.start("Display", null);
        a.mButton.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        settle();
        // The demo button shrinks to 0.96 on both axes.
        assertEquals(0.96f, a.mButton.getScaleX(), 0.001f);
        assertEquals(0.96f, a.mButton.getScaleY(), 0.001f);
        a.mButton.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        settle();
        assertEquals(1.0f, a.mButton.getScaleX(), 0.001f);
        assertEquals(1.0f, a.mButton.getScaleY(), 0.001f);
    }

    private static float pressedScaleOfSize(int px) {
        View view = new View(RuntimeEnvironment.getApplication());
        // Measures the view at exactly px by px, so the size-based scale has a known size to work
        // from.
        view.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY));
        ClickScaleAnimHelper helper = new ClickScaleAnimHelper(view, "size", true);
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        settle();
        return view.getScaleX();
    }

    @Test
    public void sizeBasedScaleStaysBetweenBounds() {
        // 48 px gives the 0.9 floor and 400 px gives the 0.97 ceiling.
        assertEquals(0.9f, pressedScaleOfSize(48), 0.001f);
        assertEquals(0.97f, pressedScaleOfSize(400), 0.001f);
        // 200 x 200 dp: (282.8 / 44 + 87.88) / 100
        assertEquals(0.9431f, pressedScaleOfSize(200), 0.001f);
    }

    @Test
    public void downDuringAnimationIsIgnored() {
        View view = new View(RuntimeEnvironment.getApplication());
        ClickScaleAnimHelper helper = new ClickScaleAnimHelper(view, "fast");
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        settle();
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // This down arrives straight after the up while the release animation is still running.
        // Because it is ignored, the view ends at 1.0 instead of shrinking.
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        settle();
        assertEquals(1.0f, view.getScaleX(), 0.001f);
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        settle();
        assertEquals(1.0f, view.getScaleX(), 0.001f);
    }
}
