/*
 * Turns touches on a view into swipe callbacks. onTouch forwards every event to a GestureDetector,
 * whose listener classifies each fling by distance and speed. A fling counts as vertical when it
 * moved more than SWIPE_MAX_OFF_PATH pixels up or down, and as horizontal otherwise. The matching
 * empty hook is then called.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Distances are in pixels, taken from MotionEvent coordinates; the velocity threshold is in
     * pixels per second, as GestureDetector reports flings.
     */
    static final int SWIPE_MAX_OFF_PATH = 250;
    static final int SWIPE_MIN_DISTANCE = 120;
    static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener (Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the view keep receiving the rest of the gesture, so
            // onFling can fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (e1 == null || e2 == null) return false;

            // Distances are start minus end, so a positive value means the finger moved left or
            // up; for example, x going from 400 to 100 gives distanceX 300 and calls onSwipeLeft.
            float distanceX = e1.getX() - e2.getX();
            float distanceY = e1.getY() - e2.getY();

            if ((Math.abs(distanceY) > SWIPE_MAX_OFF_PATH)) {

                // A vertical fling is rejected if it also drifted more than 250 px sideways or
                // moved slower than 200 px/s vertically. Because its vertical distance already
                // exceeds 250, top or down always fires once it passes.
                if ((Math.abs(distanceX) > SWIPE_MAX_OFF_PATH) || (Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY))
                    return false;

                if (distanceY > SWIPE_MIN_DISTANCE) onSwipeTop();
                else if (distanceY < SWIPE_MIN_DISTANCE * -1) onSwipeDown();
            }
            else {

                // Horizontal flings need at least 200 px/s. A move within 120 px either way calls
                // no hook but still returns true.
                if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) return false;

                if (distanceX > SWIPE_MIN_DISTANCE) onSwipeLeft();
                else if (distanceX < SWIPE_MIN_DISTANCE * -1) onSwipeRight();
            }

            return true;
        }
    }

    /**
     * The four swipe hooks are empty here; onFling calls them, so any behaviour comes from an
     * overriding subclass.
     */
    public void onSwipeLeft () {}
    public void onSwipeRight() {}
    public void onSwipeTop() { }
    public void onClick () { }
    public void onSwipeDown() {}

    }
