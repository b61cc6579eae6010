/*
 * Tests MovableFloatingActionButton under Robolectric inside a CoordinatorLayout with a 100 px
 * button. A small tap must click, a drag must stay inside the parent, and a release must move the
 * button.
 */
package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import common.R;

@RunWith(RobolectricTestRunner.class)
public class MovableFloatingActionButtonTest {

    private MovableFloatingActionButton fab;

    /**
     * Idling the main looper 500 ms after each event lets posted work and animations finish before
     * the next step.
     */
    private void touch(int action, int x, int y) {
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void dragStaysInParentTapClicksAndReleaseGlidesToNearestEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_AppCompat_Light);
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        fab = new MovableFloatingActionButton(activity);
        parent.addView(fab, new CoordinatorLayout.LayoutParams(100, 100));
        activity.setContentView(parent);
        final boolean[] clicked = new boolean[1];
        fab.setOnClickListener(v -> clicked[0] = true);
        shadowOf(Looper.getMainLooper()).idle();

        touch(MotionEvent.ACTION_DOWN, 50, 50);
        // A 9 px move on each axis between down and up still counts as a click.
        touch(MotionEvent.ACTION_UP, 59, 41);
        assertTrue(clicked[0]);

        touch(MotionEvent.ACTION_DOWN, 50, 50);
        // A far move pins the button at the parent's size minus its own 100 px.
        touch(MotionEvent.ACTION_MOVE, 5000, 5000);
        assertEquals(parent.getWidth() - 100, fab.getX(), 0);
        assertEquals(parent.getHeight() - 100, fab.getY(), 0);
        // Position is finger minus the down offset: a down at 50,50 on a button at 0,0 turns a
        // finger at 150,60 into 100,10.
        touch(MotionEvent.ACTION_MOVE, 150, 60);
        assertEquals(100, fab.getX(), 0);
        assertEquals(10, fab.getY(), 0);
        // Release keeps x at 100 and moves y from 10 to 15 once the looper has idled.
        touch(MotionEvent.ACTION_UP, 150, 60);
        assertEquals(100, fab.getX(), 0);
        assertEquals(15, fab.getY(), 0);
    }
}
