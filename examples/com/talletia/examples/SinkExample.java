/*
 * Drives SinkDemoActivity under Robolectric. start builds and shows the activity with the title
 * extras, and settle runs the paused main looper 500 ms forward so queued layout and animation
 * work finishes. The test prints both titles' text size, offset and layout while expanded and
 * again after collapsing, then the button's scale after a press and after a release. Every state
 * change is followed by settle before any value is read.
 */
package com.talletia.examples;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Runs the sinking-title page under Robolectric (its host) and prints the titles expanded and
 * collapsed, then a press on the button. README: mvn -q test -Dtest=SinkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SinkExample {

    public static void settle() {
        // idleFor moves the looper clock forward, so posts and animations due within 500 ms run
        // without any real waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static SinkDemoActivity start(String title, String secondary) {
        Intent intent = new Intent().putExtra("title", title).putExtra("secondary", secondary);
        SinkDemoActivity activity = Robolectric.buildActivity(SinkDemoActivity.class, intent)
                .setup().visible().get();
        settle();
        return activity;
    }

    public static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Both events land at (10,10) in the button's own coordinates, with no meta state.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    private static void print(String state, TextView title) {
        // A null title view is skipped so that the remaining prints still run.
        if (title == null) {
            return;
        }
        System.out.println(state + " \"" + title.getText() + "\": size=" + title.getTextSize()
                + "px translationY=" + title.getTranslationY() + " width=" + title.getLayoutParams().width
                + " height=" + title.getLayoutParams().height + " maxLines=" + title.getMaxLines());
    }

    @Test
    public void run() {
        // The secondary text comes from the system property, so without -Dsecondary it is null.
        SinkDemoActivity activity = start("Display and brightness", System.getProperty("secondary"));
        print("expanded", activity.primaryTitle());
        print("expanded", activity.secondaryTitle());
        // false collapses the app bar; settle then lets the change finish before the titles are
        // read.
        activity.setExpanded(false);
        settle();
        print("collapsed", activity.primaryTitle());
        print("collapsed", activity.secondaryTitle());
        System.out.println("app bar state=" + activity.getAppBarExpandState());
        activity.mButton.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        settle();
        System.out.println("pressed button scale=" + activity.mButton.getScaleX());
        activity.mButton.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        settle();
        System.out.println("released button scale=" + activity.mButton.getScaleX());
    }
}
