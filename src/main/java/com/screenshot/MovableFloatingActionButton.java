/*
 * Makes a floating action button draggable by listening to its own touches. A press records the
 * offset between the finger and the view. Each move places the view under the finger, kept inside
 * the parent, through zero-length animations. On release, travel under 10 px is treated as a
 * click. Any other release glides the button over 400 ms toward the nearest parent edge, with a 15
 * px inset.
 */
package com.screenshot;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class MovableFloatingActionButton extends FloatingActionButton
        implements View.OnTouchListener {

    /**
     * View position minus raw finger position at press, so adding the current raw coordinate
     * during a move keeps the same point of the button under the finger; e.g. view x 300 pressed
     * at raw x 340 gives -40, and a move to raw 500 puts the view at 460.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Raw screen coordinates of the press, compared on release to tell a tap from a drag.
     */
    private float downRawX, downRawY;

    private CoordinatorLayout.LayoutParams coordinatorLayoutParams;

    public MovableFloatingActionButton(Context context) {
        super(context);
        initTouchListener();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchListener();
    }

    /**
     * Every constructor routes here, so the button handles its own touch stream however it is
     * created or inflated.
     */
    private void initTouchListener() {
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("MovableFAB", "ACTION_DOWN");
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                offsetX = view.getX() - downRawX;
                offsetY = view.getY() - downRawY;

                return true;

            case MotionEvent.ACTION_UP:
                float upRawX = event.getRawX()
                        , upRawY = event.getRawY();
                float upDiffX = upRawX - downRawX
                        , upDiffY = upRawY - downRawY;

                // Under 10 px of travel on both axes counts as a tap; if performClick reports a
                // handled click the gesture ends here without snapping, otherwise it falls through
                // and snaps like a drag.
                if (Math.abs(upDiffX) < 10 && Math.abs(upDiffY) < 10) {
                    if (performClick()) {
                        return true;
                    }
                }

                View parentView = (View) view.getParent();
                // Determines which edge is closest to the FAB
                float newX = view.getX(), newY = view.getY();
                float diffY = Math.min(view.getY() - parentView.getTop(),
                        parentView.getBottom() - view.getY());
                // If the button is closer to the top or bottom than to either side it snaps
                // vertically, otherwise horizontally. Example with a parent at 0,0 sized 1080x1920
                // and a 150 px button at 500,1700: vertical distance min(1700,220)=220, horizontal
                // min(500,580)=500, so it goes Down to min(1770,1770)-15=1755, and x stays 500
                // because neither side is within 15 px.
                if (Math.min(view.getX() - parentView.getLeft(),
                        parentView.getRight() - view.getX()) > diffY) {
                    if (view.getY() > parentView.getHeight() / 2) {
                        // Down
                        newY = Math.min(parentView.getHeight() - view.getHeight(),
                                parentView.getBottom() - view.getHeight()) - 15;
                    } else {
                        // Up
                        newY = Math.max(0, parentView.getTop()) + 15;
                    }

                    // After a vertical snap, x is pulled in so the button keeps at least 15 px
                    // from either side edge.
                    if ((view.getX() + parentView.getLeft() < 15)) {
                        newX = parentView.getLeft() + 15;
                    }

                    if ((parentView.getRight() - view.getX() - view.getWidth() < 15)) {
                        newX = parentView.getRight() - view.getWidth() - 15;
                    }
                } else {
                    if (view.getX() > parentView.getWidth() / 2) {
                        // Right
                        newX = Math.max(0, parentView.getRight() - view.getWidth()) - 15;
                    } else {
                        // Left
                        newX = Math.min(parentView.getWidth() - view.getWidth(),
                                parentView.getLeft()) + 15;
                    }

                    // After a horizontal snap, y is pulled in so the button keeps at least 15 px
                    // from the top and bottom.
                    if ((view.getY() + parentView.getTop() < 15)) {
                        newY = parentView.getTop() + 15;
                    }

                    if ((parentView.getBottom() - view.getY() - view.getHeight() < 15)) {
                        newY = parentView.getBottom() - view.getHeight() - 15;
                    }
                }

                // Release returns false after starting the glide, while press and move return
                // true.
                view.animate().x(newX).y(newY).setDuration(400).start();

                Log.d("MovableFAB", "ACTION_UP");
                return false;

            case MotionEvent.ACTION_MOVE:
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();

                View viewParent = (View) view.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();

                // Clamping is max then min, so the right and bottom bounds win if the parent is
                // narrower or shorter than the button.
                float dragX = event.getRawX() + offsetX;
                dragX = Math.max(0, dragX); // Don't allow the FAB past the left hand side of the parent
                dragX = Math.min(parentWidth - viewWidth, dragX); // Don't allow the FAB past the right hand side of the parent

                float dragY = event.getRawY() + offsetY;
                dragY = Math.max(0, dragY); // Don't allow the FAB past the top of the parent
                dragY = Math.min(parentHeight - viewHeight, dragY); // Don't allow the FAB past the bottom of the parent

                // Zero duration makes the view jump straight to the clamped finger position on
                // each move event.
                view.animate()
                        .x(dragX)
                        .y(dragY)
                        .setDuration(0)
                        .start();
                return true;
            default:
                // Other actions, such as cancel, go to the button's normal touch handling.
                return super.onTouchEvent(event);
        }
    }

    public CoordinatorLayout.LayoutParams getCoordinatorLayout() {
        return coordinatorLayoutParams;
    }

    public void setCoordinatorLayout(CoordinatorLayout.LayoutParams coordinatorLayoutParams) {
        this.coordinatorLayoutParams = coordinatorLayoutParams;
    }
}
