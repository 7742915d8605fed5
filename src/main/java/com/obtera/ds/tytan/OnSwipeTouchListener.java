package com.obtera.ds.tytan;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The detector is never assigned here, so onTouch depends on a subclass or caller setting it
 * first.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

}
