/*
 * Feeds each touch event of the view it is attached to into a gesture detector. The detector's
 * inner listener sorts each fling by its dominant axis and calls the matching onSwipe method. The
 * thresholds live in the inner listener, so subclasses only override the callbacks.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

/**
 * Turns horizontal and vertical flings into the four onSwipe callbacks, which subclasses override;
 * by default a left swipe pages to the next page and a right swipe to the previous one, and
 * the others do nothing.
 */
public class OnSwipeListener implements View.OnTouchListener {

    private GestureDetectorCompat gestureDetector;

    OnSwipeListener(Context ctx){
        gestureDetector = new GestureDetectorCompat(ctx, new SwipeGestureListener());
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

        /**
         * Distances are in pixels and velocities in pixels per second, as MotionEvent and onFling
         * report them. A vertical swipe needs three times this distance.
         */
        private int minDistance = 100;
        private int minVelocity = 100;

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
            try {
                float diffX = finish.getX() - start.getX();
                float diffY = finish.getY() - start.getY();
                // Example: diffX -150, diffY 40 and velocityX -800 give a left swipe. When both
                // distances are equal, neither branch matches and the fling is reported unhandled.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > minDistance && Math.abs(velocityX) > minVelocity) {
                        if (diffX > 0)
                            onSwipeRight();
                        else onSwipeLeft();

                        return true;
                    }
                } else if(Math.abs(diffY) > Math.abs(diffX) && Math.abs(diffY) > minDistance * 3){
                    if (Math.abs(velocityY) > minVelocity) {
                        if (diffY > 0)
                            onSwipeDown();
                        else onSwipeUp();

                        return true;
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
    }

    public void onSwipeLeft(){ onSwipeNext(); }

    public void onSwipeRight(){ onSwipePrevious(); }

    public void onSwipeNext(){}

    public void onSwipePrevious(){}

    public void onSwipeUp(){}

    public void onSwipeDown(){}

    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

}
