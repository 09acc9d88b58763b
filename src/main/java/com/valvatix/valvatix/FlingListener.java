/*
 * Forwards only the fling's vertical velocity to the LoopView and consumes the gesture; horizontal
 * velocity and both events are ignored.
 */
package com.valvatix.valvatix;

import android.view.MotionEvent;

final class FlingListener extends android.view.GestureDetector.SimpleOnGestureListener {
// LoopView的转动
    final LoopView view;
    FlingListener(LoopView flingListener) {
        view = flingListener;
    }
    @Override
    public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        view.startFling(velocityY);
        return true;
    }
}
